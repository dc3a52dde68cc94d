/*
 * Runs an online inspection over JDBC: a JdbcCollector is opened against uri and agentUri, logs in
 * with the driver script, writes device info and a command header into the log, then evaluates
 * each sorted dynamic command as script while reporting progress up to 80. The collector field is
 * set only while doLogCollectImpl runs, so getScreenSimulate, setScreenSimulate and cancel reach
 * it only during collection and otherwise do nothing. Cancel stops the collector and sets
 * canceled, which the loop checks before each command. An optional SqlAuditConsumer receives every
 * SQL statement together with the command that issued it.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import com.prirarix.pctool.crt.extension.inspect.JdbcCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.common.CollectJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.handle.SqlAuditConsumer;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC在线巡检，通过JDBC实现在线登录和日志采集
 */
public class JdbcOnlineTask<T extends BaseTaskInfo> extends AbstractOnlineTask<JdbcOnlineTask<T>, T> {

    private static final Logger logger = LoggerFactory.getLogger(JdbcOnlineTask.class);
    /**
     * JdbcTaskAuditCollector writes to this name plus ".tmp" and renames it to this name when
     * collection ends.
     */
    public static final String STR_SQL_AUDIT_FILENAME = "sql-audit.bin";

    protected final URI uri;
    protected final URI agentUri;
    protected final boolean enableScreenSimulate;

    /**
     * Non-null only inside doLogCollectImpl; its finally block resets it to null.
     */
    protected JdbcCollector collector;
    
    /**
     * Checked once per command; JdbcTaskAuditCollector installs its writer here through
     * setSqlAuditor.
     */
    private SqlAuditConsumer sqlAuditConsumer;

    /**
     * Screen simulation defaults to off.
     */
    public JdbcOnlineTask(T info, URI uri, URI agentUri, File workspace, boolean invertFileByte) {
        this(info, uri, agentUri, workspace, false, invertFileByte);
    }

    public JdbcOnlineTask(T info, URI uri, URI agentUri, File workspace, boolean enableScreenSimulate, boolean invertFileByte) {
        super(info, workspace, invertFileByte);
        this.uri = uri;
        this.agentUri = agentUri;
        this.enableScreenSimulate = enableScreenSimulate;
    }

    @Override
    public ScreenSimulate getScreenSimulate() {
        // Read into a local once so the null check and the call use the same reference even if the
        // finally block clears the field in between.
        JdbcCollector collector = this.collector;
        return collector != null ? collector.getScreenSimulate() : null;
    }

    @Override
    public void setScreenSimulate(ScreenSimulate screenSimulate) {
        JdbcCollector collector = this.collector;
        if (collector != null) {
            collector.setScreenSimulate(screenSimulate);
        }
    }

    @Override
    public void cancel() {
        // Stops an active collector, if any; the command loop then throws CancellationException at
        // the next rule.
        Optional.ofNullable(collector).ifPresent(JdbcCollector::stop);
        canceled = true;
    }

    @Override
    protected void doLogCollect0() throws Exception {
        // With no algorithms nothing is collected and the log conversion is skipped too.
        if (algorithms == null || algorithms.isEmpty()) {
            return;
        }
        if (!canceled) {
            doLogCollectImpl();
        }
        // Conversion runs only when collection was neither canceled nor recorded an exception
        // through getException.
        if (!canceled && getException() == null) {
            covertCrtLogToXLog();
        }
    }

    protected void doLogCollectImpl() throws Exception {
        // Try-with-resources closes the collector on every path; publishing it to the field lets
        // cancel and the screen methods reach it meanwhile.
        try (JdbcCollector collector = new JdbcCollector(uri, agentUri, logFile, enableScreenSimulate)) {
            this.collector = collector;
            collector.setConsole(getConsole());

            // Connect must come before login, which runs the driver script over the open
            // connection.
            collector.connect();
            collector.login(driverScript);

            // Device info goes to the listener before any command runs.
            deviceInfo = collector.getDeviceInfo();
            BiConsumer deviceFetchCompletedEvent = this.deviceFetchCompletedEvent;
            if (deviceFetchCompletedEvent != null) {
                deviceFetchCompletedEvent.accept(this, deviceInfo);
            }

            collector.eval(CollectJSHeaders.getIntervalCollectHeader());
            collector.eval(CollectJSHeaders.getJdbcHeader());
            collector.resumeLogWriting();
            // Log layout: a splitter line, then a "!---cmd deviceInfo" section holding the device
            // info as JSON.
            collector.writeLog("splitter:!---cmd\r\n");
            collector.writeLog("!---cmd deviceInfo\r\n");
            collector.writeLog(GsonUtils.toJson(deviceInfo));
            collector.writeLog("\r\n");
            // With zero commands the method returns after the device info, without the finished
            // marker; the finally block still clears the field.
            final int collectCnt = countCollects();
            if (collectCnt == 0) {
                return;
            }
            int collectProgress = 0;
            
            // Per rule: cancel check, auditor install, command run, then an interval queue check.
            for (CmdFeature.CmdRule rule : buildSortedCollects(algorithms)) {
                if (canceled) throw new CancellationException();
                if (sqlAuditConsumer != null) {
                    // The lambda re-reads the field on every call, so clearing the consumer mutes
                    // auditing; it captures rule so each SQL is tied to its command.
                    collector.setSqlAuditor((sql, params) -> {
                        final SqlAuditConsumer currentConsumer = sqlAuditConsumer;
                        if (currentConsumer == null) return;
                        currentConsumer.accept(JdbcOnlineTask.this, rule, sql, params);
                    });
                }
                collectProgress = doLogSingleCmdCollect(collector, collectCnt, collectProgress, rule);
                collector.eval("checkAndRunIntervalQueue();\n");
            }

            // After all rules, a final queue run, then the finished marker and a timestamp mark.
            collector.eval("finalCheckAndRunIntervalQueue();\n");
            collector.writeLog("!---cmd collection finished\r\n");
            collector.writeLog("!---mark " + LocalDateTime.now());
        } finally {
            this.collector = null;
        }
    }

    /**
     * Returns the updated progress count; one failed command aborts the loop because every
     * exception is rethrown, wrapped in an IOException with the command id unless it is a
     * CancellationException.
     */
    protected int doLogSingleCmdCollect(JdbcCollector collector, int collectCnt, int collectProgress, CmdFeature.CmdRule cmd) throws Exception {
        long st = System.currentTimeMillis();
        long cost = 0;
        try {
            fireBeginCollectItem(cmd);
            // 仅支持动态命令（类型4）
            if (cmd.getType().intValue() == 4) {
                collector.eval(buildClosuresFunction(cmd.getCmd()));
                collectProgress++;
                // Progress scales to 80; with collectCnt 4, the second command gives round(2 *
                // 80.0 / 4) = 40.
                setProgress((int) Math.round(collectProgress * 80.0 / collectCnt));
                cost = System.currentTimeMillis() - st;
                fireEndCollectItem(cmd, System.currentTimeMillis() - st, null);
            } else {
                throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_jdbc_only_dynamic_cmd"));
            }
        } catch (Exception e) {
            // Progress advances on failure too, so the bar stays consistent with the number of
            // commands tried.
            collectProgress++;
            setProgress((int) Math.round(collectProgress * 80.0 / collectCnt));
            cost = System.currentTimeMillis() - st;
            fireEndCollectItem(cmd, System.currentTimeMillis() - st, e);
            // Cancellation passes through unwrapped so callers can tell it apart from a command
            // failure.
            if (e instanceof CancellationException) {
                throw e;
            }
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_collect_failed_cmd_id") + cmd.getId(), e);
        } finally {
            logger.info("[jdbc online task]exec collect cmd finished, collect cmd id: {}, time: {}ms", cmd.getId(), cost);
        }
        return collectProgress;
    }

    @Override
    protected void doLogAnalysis0() throws IOException {
        // Without features the analysis step is skipped.
        if (features == null || features.isEmpty()) {
            return;
        }
        super.doLogAnalysis0();
    }

    @Override
    public boolean hasCollection() {
        return true;
    }

    public URI getUri() {
        return uri;
    }

    public URI getAgentUri() {
        return agentUri;
    }

    /**
     * Takes effect from the next command's check onward.
     */
    public void setSqlAuditor(SqlAuditConsumer sqlAuditConsumer) {
        this.sqlAuditConsumer = sqlAuditConsumer;
    }

    public SqlAuditConsumer getSqlAuditor() {
        return sqlAuditConsumer;
    }
}
