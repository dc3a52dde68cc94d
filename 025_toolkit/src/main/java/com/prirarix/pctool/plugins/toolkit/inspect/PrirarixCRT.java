/*
 * Extends the CRT session with task context (device IP, task id and task type), a ping helper and
 * a list of progress callbacks. BaseLogCollector.createCrtParams fills the context fields from a
 * patch upgrade task. Code holding the session reports progress by calling notifyProgress, which
 * passes each message to every callback registered through addListener.
 */
package com.prirarix.pctool.plugins.toolkit.inspect;

import com.google.common.collect.Lists;
import com.prirarix.pctool.crt.connection.Connection;
import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.context.Dialog;
import com.prirarix.pctool.crt.context.Screen;
import com.prirarix.pctool.framework.util.net.PingUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrirarixCRT extends CRT {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrirarixCRT.class);
    public String deviceIp;
    public String taskId;
    public String taskType;

    public PrirarixCRT(Connection connection) {
        super(connection);
    }

    /**
     * The list is created on the first addListener call and is null until then. notifyProgress
     * checks isNotEmpty, so a session with no callbacks simply drops its messages.
     */
    private List<BiFunction<String,String,Void>> listener;

    public PrirarixCRT(Connection connection, Dialog dialog) {
        super(connection, dialog);
    }

    /**
     * Constructs the {@code CRT} object, using the given {@code Screen} and {@code Dialog}.
     *
     * @param screen a SSH {@code Screen} object.
     * @param dialog a SSH {@code Dialog} based on the {@code Screen}.
     */
    public PrirarixCRT(Screen screen, Dialog dialog) {
        super(screen, dialog);
    }


    public void addListener(BiFunction<String,String,Void> listener){
        if(this.listener == null){
            this.listener = Lists.newArrayList();
        }
        this.listener.add(listener);
    }
    /**
     * The timeout is passed in seconds, and the result is logged before it is returned.
     */
    public boolean ping(String host,int timeout) {
        boolean pingResult = PingUtils.pingProcess(host,timeout, TimeUnit.SECONDS);
        LOGGER.info("ping设备结果：{}", pingResult);
        return pingResult;
    }

    public void notifyProgress(String taskId,String message){
        if(CollectionUtils.isNotEmpty(listener)){
            // Callbacks run in registration order on the caller's thread and receive the taskId
            // argument, not the taskId field. Their Void result is ignored.
            listener.forEach(v->{
                v.apply(taskId,message);
            });
        }
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
