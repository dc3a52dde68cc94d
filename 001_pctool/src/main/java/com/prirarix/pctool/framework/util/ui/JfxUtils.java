/*
 * Helpers for the JavaFX application thread, Win32 window handles and the image clipboard.
 * runLater and runAndWait create a marker exception on the calling thread. If the task later fails
 * on the FX thread, that marker is attached as a suppressed exception, so the failure's trace
 * shows where the task was scheduled.
 */
package com.prirarix.pctool.framework.util.ui;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.jna.LibWindow;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * JavaFx 工具类
 *
 */
public class JfxUtils {

    /**
     * 通过临时设置唯一标题查找窗体句柄
     *
     * @param stage 需要获取句柄的 UI 窗体对象
     * @return 返回窗体句柄对象 {@linkplain WinDef.HWND}
     */
    public static WinDef.HWND getWindowPointer(Stage stage) {
        // A random UUID is a title no other window shares, so FindWindow by exact title locates
        // this stage's native window. The original title is then put back.
        String uuid = UUID.randomUUID().toString();
        String title = stage.getTitle();

        stage.setTitle(uuid);

        WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, uuid);

        stage.setTitle(title);

        return hWnd;
    }

    /**
     * 将操作排入 UI 线程队列稍后执行，异常时附带调用链标记
     *
     * @param runnable {@linkplain Runnable}
     */
    public static void runLater(final Runnable runnable) {
        // Created on the calling thread, so its stack trace records the caller rather than the FX
        // thread.
        Exception exp = new Exception("Call Chain tag");
        Platform.runLater(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                e.addSuppressed(exp);
                // Rethrown so the FX thread's normal exception handling still sees the failure.
                throw e;
            }
        });
    }

    /**
     * 如果当前线程为 UI 线程立即执行 异步线程执行需要等待 UI 事务执行
     *
     * @param runnable {@linkplain Runnable}
     */
    public static void runAndWait(final Runnable runnable) {
        // Running directly avoids a deadlock: waiting on the latch from the FX thread would block
        // the very thread that must run the task.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
            return;
        }

        CountDownLatch countDownLatch = new CountDownLatch(1);
        Exception exp = new Exception("Call Chain tag");
        Platform.runLater(() -> {
            try {
                runnable.run();
            } catch (Exception e1) {
                e1.addSuppressed(exp);
                throw e1;
            } finally {
                // Counting down in finally releases the waiter even when the task throws; the
                // exception itself is not passed back to the waiting caller.
                countDownLatch.countDown();
            }
        });

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the method returns without knowing whether the
            // task has run.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 检测是否是UI线程
     */
    public static void checkFxUserThread() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(FrameworkNLSMessage.framework_error_no_fx_thread + Thread.currentThread().getName());
        }
    }

    /**
     * 复制图片到剪贴板
     * @param imagePath  图片路径
     * @return true 成功，否则失败
     */
    public static boolean copyImageToClipboard(String imagePath) {
        // A missing file returns false without calling the native library.
        if (!new File(imagePath).exists()) {
            return false;
        }

        return LibWindow.copyImageToClipboard(new WString(imagePath));
    }

    /**
     * 复制图片到剪贴板
     * @param imagePath  图片路径
     * @return true 成功，否则失败
     */
    public static boolean copyImageToClipboard(File imagePath) {
        if (!imagePath.exists()) {
            return false;
        }

        // The absolute path is passed so the native call does not depend on the working directory.
        return LibWindow.copyImageToClipboard(new WString(imagePath.getAbsolutePath()));
    }

    private JfxUtils() {
    }

}
