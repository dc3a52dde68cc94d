/*
 * Runs an online task over a RESTful connection. It logs in, records device info, and then
 * evaluates each collect rule's command through RestfulLogCollector while the output is written to
 * the log file. A successful, uncancelled collection is then converted to the XLog format, and
 * analysis is done by the superclass. The collector is stored in a field only while collection
 * runs, so cancel and the screen-simulation accessors can reach it from other calls. Collection
 * drives progress from 0 to 80.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import com.prirarix.pctool.crt.extension.inspect.RestfulLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.common.CollectJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful 在线任务
 *
 * @param <T> TaskInfo
 */
public class RestfulOnlineTask<T extends BaseTaskInfo>
        extends AbstractOnlineTask<RestfulOnlineTask<T>, T> {

    private static final Logger logger = LoggerFactory.getLogger(RestfulOnlineTask.class);

    protected final URI uri;
    /**
     * Passed together with uri to RestfulLogCollector when collection starts.
     */
    protected final URI agentUri;
    /**
     * Fixed at construction and handed to the collector, since the collector is created anew for
     * each collection.
     */
    protected final boolean enableScreenSimulate;

    /**
     * Non-null only while doLogCollectImpl runs; it is cleared in its finally block.
     */
    protected RestfulLogCollector collector;

    /**
     * Screen simulation defaults to off.
     */
    public RestfulOnlineTask(T taskInfo, URI uri, URI agentUri,
                             File logFile, boolean enableRiip) {
        this(taskInfo, uri, agentUri, logFile, false, enableRiip);
    }

    public RestfulOnlineTask(T taskInfo, URI uri, URI agentUri,
                             File logFile, boolean enableScreenSimulate, boolean enableRiip) {
        super(taskInfo, logFile, enableRiip);
        this.uri = uri;
        this.agentUri = agentUri;
        this.enableScreenSimulate = enableScreenSimulate;
    }

    @Override
    public ScreenSimulate getScreenSimulate() {
        // Reads the field once so that a concurrent clear at the end of collection cannot null it
        // between the check and the call; outside collection this returns null.
        RestfulLogCollector collector = this.collector;
        if (collector != null) {
            return collector.getScreenSimulate();
        }
        return null;
    }

    @Override
    public void setScreenSimulate(ScreenSimulate screenSimulate) {
        // Outside a running collection there is no collector, and the value is silently dropped.
        RestfulLogCollector collector = this.collector;
        if (collector != null) {
            collector.setScreenSimulate(screenSimulate);
        }
    }

    @Override
    protected void doLogCollect0() throws Exception {
        // 如果algorithm字段为空数组，不进行日志采集
        if (algorithms == null || algorithms.isEmpty()) { return; }

        if (!this.canceled) {
            doLogCollectImpl();
        }
        // Conversion only runs when nothing recorded an exception and no cancel arrived, so a
        // partial log is never converted.
        if (!this.canceled && getException() == null) {
            covertCrtLogToXLog();
        }
    }

    @Override
    protected void doLogAnalysis0() throws IOException {
        // 如果features字段为空数组，不进行日志分析
        if (this.features == null || this.features.isEmpty()) { return; }
        super.doLogAnalysis0();
    }

    protected void doLogCollectImpl() throws Exception {
        // Try-with-resources closes the collector even on failure. The order connect, login,
        // device info, header, then log writing must hold, because only output after
        // resumeLogWriting and the splitter line belongs to the collected commands.
        try (RestfulLogCollector collector = new RestfulLogCollector(uri, agentUri, logFile, enableScreenSimulate)) {
            try {
                this.collector = collector;
                collector.setConsole(getConsole());
                // prepare
                collector.connect();
                collector.login(driverScript);

                // collect device fingerprint firstly
                deviceInfo = collector.getDeviceInfo();
                Optional.ofNullable(deviceFetchCompletedEvent).ifPresent(
                        event -> event.accept(this, deviceInfo));

                collector.eval(CollectJSHeaders.getIntervalCollectHeader());

                // split log
                collector.resumeLogWriting();
                collector.writeLog("splitter:!---cmd\r\n");

                // do collect
                int allTaskNum = countCollects();
                // With no collect rules the method returns before the final interval check,
                // leaving the log with only the splitter.
                if (allTaskNum == 0) { return; }
                int doTaskNum = 0;
                for (CmdFeature.CmdRule cmdRule : buildSortedCollects(this.algorithms)) {
                    if (canceled) {
                        throw new CancellationException();
                    }
                    doTaskNum = doLogSingleCmdCollect(collector, allTaskNum, doTaskNum, cmdRule);
                    // Pending interval work queued by the header is checked after every command,
                    // and finalCheckAndRunIntervalQueue drains it once the loop ends.
                    collector.eval("checkAndRunIntervalQueue();\n");
                }
                collector.eval("finalCheckAndRunIntervalQueue();\n");
            } finally {
                this.collector = null;
            }
        }
    }

    /**
     * Only rules of type 2 are supported; others throw InvalidParameterException, which is wrapped
     * below. Progress counts failed commands as done: with 4 commands and the 3rd finished,
     * round(80 * 3 / 4) = 60. Cancellation propagates unchanged, while any other error becomes an
     * IOException naming the command ID and ends the collection loop.
     */
    protected int doLogSingleCmdCollect(RestfulLogCollector collector, int allTaskNum, int doTaskNum, CmdFeature.CmdRule information) throws Exception {
        long start = System.currentTimeMillis();
        long s = 0;
        try {
            fireBeginCollectItem(information);
            if (information.getType() != 2) {
                throw new InvalidParameterException(I18nUtils.getMessage("pctool_riip_ext_restful_collector_un_support_other_algorithm")
                        + information.getId());
            }
            collector.eval(buildClosuresFunction(information.getCmd()));
            ++doTaskNum;
            setProgress((int) Math.round(80D * doTaskNum / allTaskNum));
            // Elapsed time is measured from before fireBeginCollectItem, and it is recorded in
            // both paths so the finally log line always reports it.
            s = System.currentTimeMillis() - start;
            fireEndCollectItem(information, s, null);
        } catch (Exception e) {
            ++doTaskNum;
            setProgress((int) Math.round(80D * doTaskNum / allTaskNum));
            s = System.currentTimeMillis() - start;
            fireEndCollectItem(information, s, e);
            if (e instanceof CancellationException) { throw e; }
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_collect_failed_cmd_id") + information.getId(), e);
        } finally {
            logger.info("[restful online task]exec collect cmd finished, collect cmd id: {}, time: {}ms"
                    , information.getId(), s);
        }
        return doTaskNum;
    }

    @Override
    public boolean hasCollection() {
        return true;
    }

    @Override
    public void cancel() {
        // Stops the active collector first so a blocking command can be interrupted, then sets the
        // flag that the collect loop checks before each command.
        Optional.ofNullable(collector).ifPresent(RestfulLogCollector::stop);
        this.canceled = true;
    }

    public URI getUri() {
        return uri;
    }

    public URI getAgentUri() {
        return agentUri;
    }
}
