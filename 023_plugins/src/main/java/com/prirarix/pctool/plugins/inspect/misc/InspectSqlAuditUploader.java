/*
 * Uploads SQL audit records from inspection tasks to a cloud endpoint, one bundle at a time on a
 * single background thread. upload first writes an empty marker file named after the bundle under
 * the user's sql-audits folder. It then walks the bundle's tasks folder and sends each task's
 * sql-audit.bin through uploadSingle. The marker is deleted only when no task rethrew a failure.
 * restartUploadTasks turns leftover markers back into queued bundles from the task-package folder,
 * and audit files that were already sent are deleted, so a retry skips them.
 */
package com.prirarix.pctool.plugins.inspect.misc;

import cn.hutool.core.codec.Base64Encoder;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.io.InvertByteInputStream;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectSqlAuditUploader {

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectSqlAuditUploader.class);
    /**
     * One core thread, one maximum thread and an unbounded deque, so bundles upload strictly in
     * submission order and never in parallel.
     */
    private static final ThreadPoolExecutor THREAD_POOL = new ThreadPoolExecutor(1, 1,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(),
            new ThreadUtils.SimpleThreadFactory("inspect-sql-upload-")
    );

    static {
        // Without this the single core thread would never time out; with it the worker exits after
        // 30 idle seconds and is recreated on the next execute.
        THREAD_POOL.allowCoreThreadTimeOut(true);
    }

    private InspectSqlAuditUploader() {
    }

    /**
     * Relative path, resolved against the process working directory, with one record folder per
     * user id.
     */
    public static Path getRecordPath() {
        return Paths.get("workspace", UserUtils.getUserId(), "sql-audits");
    }

    public static void restartUploadTasks() {
        Path recordPath = getRecordPath();
        if (!Files.exists(recordPath)) {
            return;
        }
        try (Stream<Path> stream = Files.list(recordPath)) {
            // Marker names equal bundle directory names, so marker X maps back to
            // workspace/<user>/task-package/X.
            File workspace = Paths.get("workspace", UserUtils.getUserId(), "task-package").toFile();
            // Each plain file in the record folder is queued as its own bundle upload.
            stream.filter(it -> !Files.isDirectory(it) && Files.isRegularFile(it))
                    .forEach(it -> upload(new File(workspace, it.getFileName().toString())));
        } catch (Exception e) {
            LOGGER.error("restartUploadTasks", e);
        }
    }

    public static void upload(File bundleDir) {
        THREAD_POOL.execute(() -> {
            Path path;
            try {
                Path workspace = getRecordPath();
                if (!Files.exists(workspace)) {
                    Files.createDirectories(workspace);
                }
                // The marker is written before any upload so that a failure mid-bundle leaves it
                // for restartUploadTasks; on a restart the existing marker is simply reused.
                path = Paths.get(workspace.toString(), bundleDir.getName());
                if (!Files.exists(path)) {
                    Files.createFile(path);
                }
            } catch (IOException e) {
                LOGGER.error(InspectNLSMessage.inspect_audit_log_mark_creation_failed, e);
                return;
            }

            // listFiles returns null when the tasks folder is missing or not a directory; the
            // marker is then kept.
            File[] files = new File(bundleDir, "tasks").listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                // Plain files inside tasks are ignored; only task directories are uploaded.
                if (file.isDirectory()) {
                    try {
                        uploadSingle(bundleDir.getName(), file);
                    } catch (Exception e) {
                        // Stop the whole bundle on the first rethrown failure (non-200 status or
                        // upload error) so the marker file stays and restartUploadTasks
                        // retries the bundle later; tasks already sent had their sql-audit.bin
                        // deleted and are skipped then.
                        return;
                    }
                }
            }
            // Reached only after every task directory returned normally, including tasks that
            // returned early on a log or parse error.
            FileUtils.deleteQuietly(path.toFile());
        });
    }

    private static void uploadSingle(String bundleId, File taskDir) throws BusinessException, HttpHostConnectException, ConnectTimeoutException {
        File auditFile = new File(taskDir, "sql-audit.bin");
        // A missing or empty audit file means there is nothing to send, including when an earlier
        // successful upload already deleted it.
        if (!auditFile.exists() || auditFile.length() == 0) {
            return;
        }
        String taskId = taskDir.getName();

        String createdBy;
        File logFile = new File(taskDir, "collect.bin");
        // The creator id from the task's collect.bin log map becomes the userId of every record in
        // the task; if the map can't be read, the task is skipped without stopping the bundle.
        try (LogMap logMap = LogMapFactory.loadMap(logFile)) {
            createdBy = logMap.getExtended("string.createdByUserId");
        } catch (IOException e) {
            LOGGER.error(InspectNLSMessage.inspect_read_log_map_failed, e);
            return;
        }

        List<SqlAuditData> sqlAuditDataList = new ArrayList<>();
        // The stored bytes pass through InvertByteInputStream before UTF-8 decoding, and each
        // resulting line must be one JSON record; any failure drops this task without rethrowing
        // and leaves its file in place.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new InvertByteInputStream(Files.newInputStream(auditFile.toPath())),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                SqlAuditData bean = JsonUtils.toBean(line, SqlAuditData.class);
                // SQL is sent Base64-encoded behind a "[base64]" prefix, e.g. "select 1" becomes
                // "[base64]c2VsZWN0IDE=".
                bean.sql = "[base64]" + Base64Encoder.encode(bean.sql);
                bean.bundleId = bundleId;
                bean.taskId = taskId;
                bean.userId = createdBy;
                sqlAuditDataList.add(bean);
            }
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_upload0_sqlauditdata_failed, e);
            return;
        }
        // No request is made for a file with no lines, and that file is kept.
        if (sqlAuditDataList.isEmpty()) {
            return;
        }

        try {
            String json = JsonUtils.toJson(sqlAuditDataList);
            String url = Constants.BASE_URL + "/anno/api/ins/uploadSqlAuditData";
            // All records of one task go in one JSON array per POST.
            HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(url, json, true);
            if (response.statusCode() != 200) {
                throw new BusinessException(InspectNLSMessage.inspect_upload_failed_interface_return_value + response.statusCode());
            }

            // Deletion only after a 200 response is what marks the task as done for later retries.
            FileUtils.deleteQuietly(auditFile);
        } catch (BusinessException | HttpHostConnectException | ConnectTimeoutException e) {
            // Status and connection failures propagate unchanged; any other error is logged and
            // wrapped below, and either way upload stops the bundle.
            throw e;
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_upload_tracking_data_failed, auditFile.getName(), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * One uploaded record; uploadSingle fills bundleId, taskId and userId and replaces sql, while
     * the other fields come as parsed from an audit line.
     */
    static class SqlAuditData {
        private String bundleId;
        private String taskId;
        private String sql;
        private Collection<Object> params;
        private String userId;
        private Integer cmdId;
        private Integer cmdVersion;
        private long timestamp;

        public String getBundleId() {
            return bundleId;
        }

        public String getTaskId() {
            return taskId;
        }

        public String getSql() {
            return sql;
        }

        public Collection<Object> getParams() {
            return params;
        }

        public String getUserId() {
            return userId;
        }

        public Integer getCmdId() {
            return cmdId;
        }

        public Integer getCmdVersion() {
            return cmdVersion;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setBundleId(String bundleId) {
            this.bundleId = bundleId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public void setParams(Collection<Object> params) {
            this.params = params;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setCmdId(Integer cmdId) {
            this.cmdId = cmdId;
        }

        public void setCmdVersion(Integer cmdVersion) {
            this.cmdVersion = cmdVersion;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
