/*
 * Injectable singleton whose handler ends the JVM with exit code 0, calling System.exit through
 * ThreadUtils.run rather than directly.
 */
package com.prirarix.pctool.mainapp.controller;

import com.prirarix.pctool.framework.util.thread.ThreadUtils;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 退出程序处理handler
 */
@Creatable
@Singleton
public class ExitHandler {

    public void handler() {
        ThreadUtils.run(() -> System.exit(0));
    }
}
