/*
 * Records each SQL statement issued by a JdbcOnlineTask as one JSON line in an audit file in the
 * task's workspace. beginLogCollect creates a fresh sql-audit.bin.tmp, opens a writer on it, keeps
 * the writer in a map keyed by task and registers writeSqlAudit as the task's SQL auditor.
 * beforeEndLogCollect closes that writer and renames the temporary file to sql-audit.bin,
 * replacing any earlier one. Tasks of other types are ignored by both callbacks.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.SqlAuditData;
import com.prirarix.pctool.crt.extension.inspect.event.InspectPointEvent;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.FileLockWriter;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC任务监控采集器，记录SQL执行情况
 */
public class JdbcTaskAuditCollector implements InspectPointEvent {

    private static final Logger logger = LoggerFactory.getLogger(JdbcTaskAuditCollector.class);

    /**
     * Weak keys let a discarded task drop out of the map; the synchronized wrapper makes each get,
     * put and remove atomic.
     */
    private final Map<BaseTask, Writer> writers = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public void beginLogCollect(BaseTask propsTask) {
        if (!(propsTask instanceof JdbcOnlineTask)) return;
        JdbcOnlineTask task = (JdbcOnlineTask) propsTask;
        // If preparing the file or opening the writer fails, the error is logged, no auditor is
        // set and beforeEndLogCollect later finds no writer.
        try {
            File auditFile = new File(task.workspace, JdbcOnlineTask.STR_SQL_AUDIT_FILENAME + ".tmp");
            prepareAuditFile(auditFile);
            @SuppressWarnings("resource")
            BufferedWriter writer = new BufferedWriter(new FileLockWriter(auditFile, StandardCharsets.UTF_8, propsTask.isInvertFileByte()));
            // The auditor is set before the writer is stored, so SQL arriving in between finds no
            // writer and is dropped.
            task.setSqlAuditor(this::writeSqlAudit);

            writers.put(propsTask, writer);
        } catch (Exception e) {
            logger.error(I18nUtils.getMessage("pctool_riip_ext_set_error_file_failed"), e);
        }
    }

    /**
     * A task with no writer, never begun or already finished, silently loses the record; write
     * errors are only logged, so auditing never fails the collection.
     */
    private void writeSqlAudit(BaseTask task, CmdFeature.CmdRule cmd, String sql, Collection<Object> params) {
        Optional.ofNullable(writers.get(task)).ifPresent(writer -> {
            try {
                SqlAuditData sqlAuditData = new SqlAuditData();
                sqlAuditData.setCmdId(cmd.getId());
                sqlAuditData.setCmdVersion(cmd.getVer());
                sqlAuditData.setSql(sql);
                sqlAuditData.setParams(params);
                sqlAuditData.setTimestamp(System.currentTimeMillis());
                
                // Each record is one JSON object followed by CRLF: command id, version, SQL,
                // parameters and timestamp.
                GsonUtils.toJson(sqlAuditData, writer);
                writer.write("\r\n");
            } catch (Exception e) {
                logger.error("Failed to write error log", e);
            }
        });
    }


    @Override
    public void beforeEndLogCollect(BaseTask task) {
        if (!(task instanceof JdbcOnlineTask)) return;
        // The containsKey guard means a second call finds no writer and renames nothing.
        if (writers.containsKey(task))
            finishSqlAudit(task);
    }

    private void finishSqlAudit(BaseTask task) {
        JdbcOnlineTask jdbcTask = (JdbcOnlineTask)task;
        // Removing and closing in one step flushes the buffer; if close fails, the temporary file
        // stays and is not renamed.
        try (Writer ignored = writers.remove(task)) {
            // 关闭写入器，确保审计内容写入临时文件
            logger.debug("Processing SQL audit logs: {}", task);
        } catch (Exception e) {
            logger.error("Failed to process SQL audit logs", e);
            return;
        }

        try {
            // REPLACE_EXISTING overwrites the audit file of an earlier run.
            Files.move(Paths.get(jdbcTask.workspace.getPath(), JdbcOnlineTask.STR_SQL_AUDIT_FILENAME + ".tmp"), 
                    Paths.get(jdbcTask.workspace.getPath(), JdbcOnlineTask.STR_SQL_AUDIT_FILENAME), 
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            logger.error("Failed to process SQL audit logs", e);
        }
    }

    private void prepareAuditFile(File auditFile) throws IOException {
        File outputDir = auditFile.getParentFile();
        // mkdirs returns false when the directory already exists, so the existence check below
        // decides.
        boolean mkret = outputDir.mkdirs();
        logger.debug("mkdir: {}", mkret);
        if (!outputDir.exists()) {
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_can_not_mkdir_dist"));
        }
        Path p = auditFile.toPath();
        // The stale temporary file is deleted so each collection starts empty.
        if (auditFile.exists()) Files.delete(p);
        Files.createFile(p);
    }

}
