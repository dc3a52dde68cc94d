package com.prirarix.pctool.common.util.network;

/**
 * Callback contract that receives an argument of type A when notified.
 */
public interface NetworkObserver<O, A> {

    /**
     * 当被观察者调用 update() 时，由于这是一个回调方法，因此该方法在被观察者的代码里被执行！
     */
    void update(A arg);

}
