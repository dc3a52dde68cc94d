package com.prirarix.pctool.plugins.toolkit.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.Data;

/**
 * 执行命令并返回结果
 */
public abstract class CmdShell {
    private CmdShell() {
    }

    /**
     * 命令结果
     */
    @Data
    public static class CmdResult {
        /**
         * 是否执行成功（退出值为 0）
         */
        boolean execResult = false;

        /**
         * 命令输出，失败时为错误流内容
         */
        String message;
    }

    /**
     * 执行命令并等待 进程退出
     *
     * @param cmd 命令
     * @return 返回结果，命令的结果在 {@link CmdResult#getMessage()} 中
     * @throws IOException          IO异常
     * @throws InterruptedException 中断异常
     */
    public static CmdResult exec(String cmd) throws IOException, InterruptedException {
        return exec(cmd, true);
    }

    /**
     * 执行命令
     *
     * @param cmd           命令
     * @param waitForResult 是否要等待命令完毕，false 时不等待，直接返回 null
     * @return 返回结果，命令的结果在 {@link CmdResult#getMessage()} 中
     * @throws IOException          IO异常
     * @throws InterruptedException 中断异常
     */
    public static CmdResult exec(String cmd, boolean waitForResult) throws IOException, InterruptedException {
        CmdResult result = new CmdResult();
        byte[] data = new byte[1024];

        // The command string is split on whitespace by Runtime.exec, with no shell, so quoted
        // arguments and pipes are not interpreted.
        Process ps = Runtime.getRuntime().exec(cmd);
        if (!waitForResult) {
            // When not waiting, the process keeps running and null is returned, so callers must
            // not use the result.
            return null;
        }
        //命令流信息
        InputStream inputStream = ps.getInputStream();
        //错误流信息
        InputStream errStream = ps.getErrorStream();

        // Both streams are read while the process runs, so it never blocks on a full pipe.
        ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> {
            byte[] errData = new byte[1024];
            int count;
            try {
                while ((count = errStream.read(errData)) != -1) {
                    errBuffer.write(errData, 0, count);
                }
            } catch (IOException ignored) {
                // stream closed
            }
        });
        errReader.setDaemon(true);
        errReader.start();

        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        int readCount;
        while ((readCount = inputStream.read(data)) != -1) {
            outBuffer.write(data, 0, readCount);
        }
        int exitValue = ps.waitFor();
        errReader.join();

        StringBuilder stringBuilder = new StringBuilder();
        //退出值不为0 证明有错误信息
        if (exitValue != 0) {
            stringBuilder.append(errBuffer.toString("GBK"));
        } else {
            stringBuilder.append(outBuffer.toString("GBK"));
        }

        ps.destroy();
        result.setMessage(stringBuilder.toString());
        result.setExecResult(exitValue == 0);
        return result;
    }
}
