/*
 * Forwards page statistics calls to StatisticsService, one method for func events and one for pv
 * events.
 */
package com.prirarix.pctool.framework.jshandler;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.CefJavaController;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 统计相关的js调java方法
 */
@Creatable
@Singleton
public class StatisticsJsHandler implements CefJavaController {

    @Inject
    private StatisticsService statisticsService;

    @CefMethod
    public void func(@CefParam("statId") String statId, @CefParam("statName") String statName) {
        // A blank statId drops the call without reaching the service; statName is passed on as
        // given, even if blank.
        if (StringUtils.isBlank(statId)){
            return;
        }
        statisticsService.func(statId, statName);
    }

    @CefMethod
    public void pv(@CefParam("statId") String statId, @CefParam("statName") String statName) {
        // Same guard as func: for example, a statId of " " returns here.
        if (StringUtils.isBlank(statId)){
            return;
        }
        statisticsService.pv(statId, statName);
    }
}
