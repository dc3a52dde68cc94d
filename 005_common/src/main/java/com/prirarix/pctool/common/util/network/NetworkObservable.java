package com.prirarix.pctool.common.util.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * NetUtils tells its observers here when the network comes or goes.
 */
public class NetworkObservable {

    private static final NetworkObservable INSTANCE = new NetworkObservable();

    private final List<NetworkObserver<NetworkObservable, Boolean>> observers = new CopyOnWriteArrayList<>();

    private NetworkObservable() {
    }

    public static NetworkObservable getInstance() {
        return INSTANCE;
    }

    public void addObserver(NetworkObserver<NetworkObservable, Boolean> observer) {
        observers.add(observer);
    }

    public void notifyObservers(boolean isConnect) {
        observers.forEach(observer -> observer.update(isConnect));
    }
}
