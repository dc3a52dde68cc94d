/*
 * Collects device logs through a RESTful collector. It connects, logs in with the driver script
 * and reports the device info to an optional listener. It then runs the state-check scripts, any
 * of which can abort collection by throwing, and runs each sorted command rule in turn, driving
 * the collector's interval queue after each one. State-check features come from
 * setStateCheckFeatures and are read during collection.
 */
package com.prirarix.pctool.crt.extension.inspect.feature.rssp;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;

import com.prirarix.pctool.crt.extension.inspect.RestfulLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.common.CollectJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.feature.RestfulOnlineTask;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.CharSeqUtils;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import javax.script.Bindings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RsspRestfulOnlineTask<T extends BaseTaskInfo> extends RestfulOnlineTask<T> {

    private static final Logger logger = LoggerFactory.getLogger(RsspRestfulOnlineTask.class);

    protected List<CmdFeature> stateCheckFeatures;

    public RsspRestfulOnlineTask(T info, URI uri, URI agentUri, File logPath, boolean invertFileByte) {
        super(info, uri, agentUri, logPath, invertFileByte);
    }

    public RsspRestfulOnlineTask(T info, URI uri, URI agentUri, File logPath, boolean invertFileByte, boolean enableScreenSimulate) {
        super(info, uri, agentUri, logPath, invertFileByte, enableScreenSimulate);
    }

    @Override
    protected void doLogCollectImpl() throws Exception {
        // The try-with-resources closes the collector on every exit path, while the collector
        // field exposes the live collector to other members only until the inner finally clears
        // it.
        try (RestfulLogCollector collector = new RestfulLogCollector(uri, agentUri, logFile, enableScreenSimulate)) {
            this.collector = collector;
            collector.setConsole(getConsole());
            collector.connect();
            collector.login(driverScript);
            deviceInfo = collector.getDeviceInfo();

            // Raw BiConsumer that receives this task and the device info right after login, before
            // any command runs.
            BiConsumer deviceFetchCompletedEvent = this.deviceFetchCompletedEvent;
            if (deviceFetchCompletedEvent != null) {
                deviceFetchCompletedEvent.accept(this, deviceInfo);
            }

            // The interval-collect header is evaluated and log writing resumed before the splitter
            // line is written, so that the command output following the splitter is recorded.
            collector.eval(CollectJSHeaders.getIntervalCollectHeader());
            collector.resumeLogWriting();
            collector.writeLog("splitter:!---cmd\r\n");

            // 状态检查
            checkStateFeatures(collector);

            try {
                // When there are no rules, collection ends after the state checks; the return is
                // inside the try, so the finally still clears the collector field.
                int size = countCollects();
                if (size == 0) {
                    return;
                }

                int num = 0;
                // Cancellation is checked before each rule, and the CancellationException
                // propagates out and closes the collector; num is a running counter, returned by
                // each doLogSingleCmdCollect call and passed into the next.
                for (CmdFeature.CmdRule collect : buildSortedCollects(algorithms)) {
                    if (canceled) {
                        throw new CancellationException();
                    }
                    num = doLogSingleCmdCollect(collector, size, num, collect);
                    collector.eval("checkAndRunIntervalQueue();\n");
                }
                // One final queue pass after the last rule.
                collector.eval("finalCheckAndRunIntervalQueue();\n");
            } finally {
                this.collector = null;
            }

        }
    }

    /**
     * Evaluates each feature's script and expects Bindings holding a numeric "result". A result of
     * 0 passes, and a null or empty list, or a blank script, is skipped. Any exception during
     * evaluation, including the "no result" exception thrown inside the try and a missing "result"
     * entry, is rewrapped with the rule-code message and the feature id. For a nonzero result, the
     * message comes from the script's data.faultRemark, then the feature's faultRemark, then a
     * generic message plus the id. For example, result 2 with data.faultRemark "disk full" throws
     * "disk full".
     */
    private void checkStateFeatures(RestfulLogCollector collector) {
        String checkFailedMessagePrefix = I18nUtils.getMessage("pctool_riip_ext_check_state_exception");
        if (CollUtil.isEmpty(stateCheckFeatures)) {
            return;
        }
        for (CmdFeature feature : stateCheckFeatures) {
            if (CharSeqUtils.isBlank(feature.getJs())) {
                continue;
            }
            Bindings closures;
            try {
                closures = (Bindings) collector.eval(buildMainClosuresFunction(feature.getJs()));
                if (MapUtil.isEmpty(closures)) {
                    throw new IllegalStateException(checkFailedMessagePrefix + I18nUtils.getMessage("pctool_riip_ext_rule_no_result") + feature.getId());
                }
                int result = ((Number) closures.get("result")).intValue();
                if (result == 0) {
                    continue;
                }
            } catch (Exception e) {
                throw new IllegalStateException(checkFailedMessagePrefix + I18nUtils.getMessage("pctool_riip_ext_rule_code") + feature.getId(), e);
            }
            Bindings data = (Bindings) closures.get("data");
            String faultMessage;
            if (MapUtil.isNotEmpty(data) && CharSeqUtils.isNotBlank(faultMessage = (String) data.get("faultRemark"))) {
                throw new IllegalStateException(faultMessage);
            } else if (CharSeqUtils.isNotBlank(feature.getFaultRemark())) {
                throw new IllegalStateException(feature.getFaultRemark());
            } else {
                throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_check_state_failed") + feature.getId());
            }
        }
    }

    public List<CmdFeature> getStateCheckFeatures() {
        return stateCheckFeatures;
    }

    public void setStateCheckFeatures(List<CmdFeature> stateCheckFeatures) {
        this.stateCheckFeatures = stateCheckFeatures;
    }
}
