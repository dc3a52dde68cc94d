package com.prirarix.pctool.titlebox.service;

import com.prirarix.pctool.framework.context.SoftwareContext;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 标题栏显示的软件信息
 */
@Creatable
@Singleton
public class SoftwareContextService {

    /**
     * @return 软件名称及版本
     */
    public String getTitle() {
        return SoftwareContext.APPLICATION_NAME + " " + SoftwareContext.VERSION;
    }
}
