/*
 * Functional interface taking three differently typed arguments and returning one result.
 */
package com.prirarix.pctool.crt.template.misc.function;

/* 自定义三元多参数函数 */
@FunctionalInterface
public interface CustomerFunction<F, S, T, R> {
    R apply(F first, S second, T third);
}
