/*
 * Runs one SFTP transfer as a JavaFX Task. call() uploads from localPath to remotePath when the
 * type is UPLOAD and downloads the other way for any other type, using the channel given to the
 * constructor. The inner progress monitor turns JSch's callbacks into the Task's progress and into
 * the speed property. The type and both paths must be set before the task runs.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller.sftp.bean;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpProgressMonitor;

import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;

public class TaskBean extends Task<Void> {
    private SimpleObjectProperty<TaskType> taskType;
    private SimpleStringProperty name;
    private SimpleLongProperty length;
    /**
     * Bytes per second since the transfer began; stays 0 until some time has passed.
     */
    private SimpleLongProperty speed; //B/s
    private SimpleStringProperty localPath;
    private SimpleStringProperty remotePath;
    private ChannelSftp sftpChannel;

    public TaskBean(ChannelSftp sftpChannel) {
        this.sftpChannel = sftpChannel;
        this.taskType = new SimpleObjectProperty("");
        this.name = new SimpleStringProperty("");
        this.length = new SimpleLongProperty(0);
        this.speed = new SimpleLongProperty(0);
        this.localPath = new SimpleStringProperty("");
        this.remotePath = new SimpleStringProperty("");
    }

    public String getName() {
        return name.get();
    }

    public SimpleStringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public long getLength() {
        return length.get();
    }

    public SimpleLongProperty lengthProperty() {
        return length;
    }

    public TaskType getTaskType() {
        return taskType.get();
    }

    public SimpleObjectProperty<TaskType> taskTypeProperty() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType.set(taskType);
    }

    public void setLength(long length) {
        this.length.set(length);
    }

    public String getLocalPath() {
        return localPath.get();
    }

    public SimpleStringProperty localPathProperty() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath.set(localPath);
    }

    public String getRemotePath() {
        return remotePath.get();
    }

    public SimpleStringProperty remotePathProperty() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath.set(remotePath);
    }

    public long getSpeed() {
        return speed.get();
    }

    public SimpleLongProperty speedProperty() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed.set(speed);
    }

    /**
     * Passed to put/get so JSch reports the size once (init), each chunk (count) and completion
     * (end).
     */
    SftpProgressMonitor progressMonitor = new SftpProgressMonitor() {
        long totalBytes = 0;
        long countBytes = 0;
        long beginTime = 0;

        @Override
        public void init(int op, String src, String dest, long max) {
            totalBytes = max;
            countBytes = 0;
            beginTime = System.currentTimeMillis();

            // A zero-byte transfer is reported as 1 of 1 at once, so an empty file shows as
            // finished and a 0-of-0 progress is never sent.
            if (totalBytes == 0) {
                updateProgress(1, 1);
            } else {
                updateProgress(0, max);
            }
        }

        @Override
        public boolean count(long count) {
            // Returning false from count tells JSch to stop, which is how cancelling the task
            // halts a running transfer.
            if (isCancelled()) {
                return false;
            }

            countBytes += count;
            updateProgress(countBytes, totalBytes);

            long elapsedMiliSeconds = System.currentTimeMillis() - beginTime;
            // 同一毫秒内无法计算速度
            if (elapsedMiliSeconds > 0) {
                // Average speed with integer division: 2,048,000 bytes after 1,000 ms gives
                // 2,048,000 B/s, and 1,500 bytes after 2,000 ms gives 750.
                speed.set(countBytes * 1000 /elapsedMiliSeconds);
            }

            // count returns true while bytes remain and false once countBytes reaches totalBytes.
            if (countBytes < totalBytes) {
                return true;
            }
            return false;
        }

        @Override
        public void end() {
            done();
        }
    };

    @Override
    protected Void call() throws Exception {
        // Any task type other than UPLOAD downloads from remotePath to localPath.
        if (taskType.get() == TaskType.UPLOAD) {
            sftpChannel.put(localPath.get(), remotePath.get(), progressMonitor);
        } else {
            sftpChannel.get(remotePath.get(), localPath.get(), progressMonitor);
        }
        return null;
    }
}
