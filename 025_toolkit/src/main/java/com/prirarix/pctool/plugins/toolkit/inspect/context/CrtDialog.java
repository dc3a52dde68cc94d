/*
 * Shows modal browser-based dialogs for script-driven CRT sessions and blocks the caller until the
 * user closes them. messagebox, prompt and opens each open a CefDialog and record it with its
 * DialogInfo in the atomic references. They then wait on this object's monitor. The page calls the
 * @CefMethod methods to read that info and store results, and a window-destroy handler clears the
 * current dialog and calls notifyAll to release the waiter. Static constants and
 * bindMessageConstants give scripts the message-box flag values.
 */
package com.prirarix.pctool.plugins.toolkit.inspect.context;

import com.prirarix.pctool.crt.context.Dialog;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * t_description: 这个类用于处理crt对话框
 */
public class CrtDialog implements Dialog {

    //当前对话框
    private final AtomicReference<CefDialog> currentDialog = new AtomicReference<>();
    //当前对话框信息
    private final AtomicReference<DialogInfo> currentDialogInfo = new AtomicReference<>();
    //当前多个对话框信息
    private final AtomicReference<List<DialogInfo>> currentDialogInfos = new AtomicReference<>();
    //消息框
    private static final String PAGE_MESSAGE_BOX =
            "http://platform/plugin/com.prirarix.pctool.plugins.failurecollection/web/component/message-box.vue";
    //输入框
    private static final String PAGE_PROMPT_BOX =
            "http://platform/plugin/com.prirarix.pctool.plugins.failurecollection/web/component/prompt-box.vue";
    //多个对话框
    private static final String PAGE_MESSAGE_OPENS =
            "http://platform/plugin/com.prirarix.pctool.plugins.failurecollection/web/component/message-opens.vue";

    //顶层对话框标题
    private String primaryTitle;
    //父CEF窗口
    private CefDialog cefDialog;
    /**
     * When set, opens passes its result list through this function as JSON. When null, the list
     * itself is returned.
     */
    private Function<String, Object> jsonConvertor = null;

    //默认构造方法
    public CrtDialog() {
    }

    /**
     * cefDialog is the parent for every dialog opened here, and primaryTitle is the window title
     * for all of them.
     */
    public CrtDialog(String primaryTitle,
                     Function<String, Object> jsonConvertor, CefDialog cefDialog) {
        this.primaryTitle = primaryTitle;
        this.jsonConvertor = jsonConvertor;
        this.cefDialog = cefDialog;
    }

    /**
     * 创建对话框
     * @param message 消息
     * @return
     * @throws InterruptedException
     */
    @Override
    public int messagebox(String message) throws InterruptedException {
        // Delegates with an empty title and type 0.
        return messagebox(message, "", 0);
    }

    @Override
    public int messagebox(String message, String title) throws InterruptedException {
        return messagebox(message, title, 0);
    }

    /**
     * 创建对话框
     * @param message 消息内容
     * @param title 标题内容
     * @param type
     * @return
     * @throws InterruptedException
     */
    @Override
    public int messagebox(String message, String title, Integer type) throws InterruptedException {
        DialogInfo info = invoke(() -> {
            // Height starts at 230 and grows 10 pixels per full 40 message characters, capped at
            // 600. For example, 200 characters give 230+5*10=280, while 1800 characters would give
            // 680 and are capped to 600. The title is not counted.
            int height = 230 + (message.length() / 40) * 10;
            height = height > 600 ? 600 : height;
            CefDialog dlg = CefDialogUtils.openDialog(cefDialog,
                    true, Rect.of(580, height), primaryTitle, PAGE_MESSAGE_BOX);

            // The dialog is recorded inside the supplier, before invoke checks it, so invoke's
            // wait loop keeps waiting until the destroy handler clears it.
            currentDialog.set(dlg);
            dlg.bindJavaMethods(this);
            // A non-blank title is shown as the first line of the message text.
            String tlt = StringUtils.isBlank(title) ? "" : title + "\n";
            String msg = unicodeToNative(tlt + message);
            DialogInfo dialogInfo = new DialogInfo(msg, primaryTitle, type);

            // A command click stores the clicked value as the result and closes the window. If the
            // window is closed any other way, resultInt keeps its default 0.
            dlg.setOnCommandClicked((dialog, value) -> {
                dialogInfo.setResultInt(value);
                dlg.requestClose();
            });
            // notifyAll needs this object's monitor. The waiting invoke has released it inside
            // wait, so the handler can take it and wake that thread.
            dlg.addWindowDestroyEventHandler(event -> {
                currentDialog.set(null);
                synchronized (this) {
                    notifyAll();
                }
            });
            return dialogInfo;
        });
        return info.getResultInt();
    }

    /**
     * 用于输入处理
     * @param message
     * @return
     * @throws InterruptedException
     */
    @Override
    public String prompt(String message) throws InterruptedException {
        // Delegates with a fixed default title, empty default input and a plain, non-password
        // field.
        return prompt(message, "提示", "", false);
    }

    @Override
    public String prompt(String message, String title) throws InterruptedException {
        return prompt(message, title, "", false);
    }

    @Override
    public String prompt(String message, String title, String defaultInputText) throws InterruptedException {
        return prompt(message, title, defaultInputText, false);
    }

    /**
     * 输入处理
     * @param message 消息内容
     * @param title 标题
     * @param defaultInputText 默认输入内容
     * @param isPassword 是否是密码输入框
     * @return
     * @throws InterruptedException
     */
    @Override
    public String prompt(String message, String title, String defaultInputText, boolean isPassword) throws InterruptedException {
        DialogInfo info = invoke(() -> {
            // Height counts message plus title, adding 10 pixels per full 50 characters, capped at
            // 600. For example, 120+30=150 characters give 230+3*10=260.
            int height = 230 + ((message.length() + title.length()) / 50) * 10;
            height = Math.min(height, 600);
            CefDialog dlg = CefDialogUtils.openDialog(cefDialog,
                    true, Rect.of(550, height), primaryTitle, PAGE_PROMPT_BOX);
            //全局引用对话框
            currentDialog.set(dlg);
            dlg.bindJavaMethods(this);
            dlg.addWindowDestroyEventHandler(event -> {
                // 关闭窗口时，清除对话框引用并唤醒等待线程
                currentDialog.set(null);
                synchronized (this) {
                    notifyAll();
                }
            });

            // Unlike messagebox, the title is always prepended, so an empty title leaves the
            // message starting with a line break.
            String msg = unicodeToNative(title + "\n" + message);
            return new DialogInfo(msg, primaryTitle, isPassword, defaultInputText);
        });
        // resultText is set only by clickOk, so cancel and closing the window both come back as an
        // empty string.
        return info.getResultText() == null ? "" : info.getResultText();
    }

    /**
     * 弹出对话框通用方法，支持加锁和通知机制，方便阻塞和恢复用户交互
     * @param supplier
     * @return
     * @throws InterruptedException
     */
    private synchronized DialogInfo invoke(Supplier<DialogInfo> supplier) throws InterruptedException {
        // The supplier runs while the monitor is held, and its info is stored before wait releases
        // the monitor. The synchronized getDialogInfo called by the page therefore blocks until
        // the info is in place.
        DialogInfo info = supplier.get();
        currentDialogInfo.set(info);
        // Looping on the reference rather than waiting once guards against spurious wakeups and
        // notifications meant for other dialogs.
        while (currentDialog.get() != null) {
            wait();
        }
        return info;
    }

    /**
     * 弹出多个对话框
     * @param supplier
     * @return
     * @throws InterruptedException
     */
    private synchronized List<DialogInfo> invokes(Supplier<List<DialogInfo>> supplier) throws InterruptedException {
        // Same blocking protocol as invoke, but the whole list is stored for getDialogInfos and
        // clickOpensOk.
        List<DialogInfo> infos = supplier.get();
        currentDialogInfos.set(infos);
        while (currentDialog.get() != null) {
            wait();
        }
        return infos;
    }

    /**
     * 根据对话框数量弹出不同对话框
     * @param objs
     * @return
     * @throws InterruptedException
     */
    public Object opens(Object objs) throws InterruptedException {
        // Any non-List argument is treated as a map. A null objs reaches opens0(Map), which
        // returns an empty list. Each list element is turned into a DialogInfo by a JSON round
        // trip, and null elements are skipped.
        Function<String, Object> func = this.jsonConvertor;
        if (objs instanceof List) {
            List<?> list = (List<?>) objs;
            List<DialogInfo> dialogInfos = new ArrayList<>();
            for (Object o : list) {
                if (o == null) {
                    continue;
                }
                dialogInfos.add(JsonUtils.toBean(JsonUtils.toJson(o), DialogInfo.class));
            }
            if (func != null) {
                // With a convertor, the filled list is serialized and converted back, e.g. into a
                // script value by the convertor JsCrtLogCollector supplies.
                return func.apply(JsonUtils.toJson(opens0(dialogInfos)));
            }
            return opens0(dialogInfos);
        }

        Map<String, Object> map = (Map<String, Object>) objs;
        if (func != null) {
            return func.apply(JsonUtils.toJson(opens0(map)));
        }
        return opens0(map);
    }

    /**
     * Reads entries under the keys "0", "1", ... up to size-1, so keys must be contiguous from 0.
     * For example, {"0":a,"2":b} has size 2, reads "0" and "1", and never reaches b.
     */
    public List<DialogInfo> opens0(Map<String, Object> map) throws InterruptedException {
        if (MapUtils.isEmpty(map)) {
            return Collections.emptyList();
        }
        List<DialogInfo> dialogInfos = new ArrayList<>();
        for (int j = 0; j < map.size(); j++) {
            Object o = map.get(Integer.toString(j));
            if (o == null) {
                continue;
            }
            dialogInfos.add(JsonUtils.toBean(JsonUtils.toJson(o), DialogInfo.class));
        }
        return opens0(dialogInfos);
    }

    public List<DialogInfo> opens0(List<DialogInfo> infos) throws InterruptedException {
        // An empty or null list opens no dialog and returns an empty list at once.
        if (CollectionUtils.isEmpty(infos)) {
            return Collections.emptyList();
        }
        return invokes(() -> {
            for (DialogInfo info : infos) {
                // Escape sequences in every text field are decoded before the page shows them.
                info.setMessage(unicodeToNative(info.getMessage()));
                info.setTitle(unicodeToNative(info.getTitle()));
                info.setDefaultInputText(unicodeToNative(info.getDefaultInputText()));
            }
            CefDialog dlg = CefDialogUtils.openDialog(cefDialog,
                    true, Rect.of(600, 580), primaryTitle, PAGE_MESSAGE_OPENS, this, null, true);
            currentDialog.set(dlg);
            dlg.addWindowDestroyEventHandler(event -> {
                currentDialog.set(null);
                synchronized (this) {
                    notifyAll();
                }
            });
            // The same list instance is returned. clickOpensOk replaces its contents in place, so
            // after the window closes the list holds the user's entries.
            return infos;
        });
    }

    @CefMethod
    public void clickOpensOk(List<DialogInfo> infos) {
        // An empty submission is ignored and the dialog stays open.
        if (CollectionUtils.isEmpty(infos)) {
            return;
        }
        List<DialogInfo> dialogInfos = currentDialogInfos.get();
        dialogInfos.clear();
        dialogInfos.addAll(infos);
        CefDialog dialog = currentDialog.get();
        // OK is recorded before closing; the destroy handler then wakes the thread waiting in
        // invokes.
        dialog.setResult(CefDialog.Result.OK);
        dialog.requestClose();
    }

    @CefMethod
    public void clickOk(String inputText) {
        // The input is written into the info that invoke returns, which is how prompt gets its
        // text back.
        DialogInfo dialogInfo = currentDialogInfo.get();
        dialogInfo.setResultText(inputText);
        CefDialog dialog = currentDialog.get();
        dialog.setResult(CefDialog.Result.OK);
        dialog.requestClose();
    }

    @CefMethod
    public void clickCancel() {
        // Cancel writes no result, so prompt returns an empty string and messagebox keeps 0.
        CefDialog dialog = currentDialog.get();
        dialog.setResult(CefDialog.Result.CANCEL);
        dialog.requestClose();
    }

    /**
     * Unicode编码
     */
    private static final Pattern REGEX_UNICODE = Pattern.compile("\\\\u([a-f\\d]{4})", Pattern.CASE_INSENSITIVE);

    public static String unicodeToNative(String in) {
        if (in == null) {
            return null;
        }

        StringBuilder out = new StringBuilder(in.length());
        Matcher matcher = REGEX_UNICODE.matcher(in);
        int lastIndex = 0;
        while (matcher.find()) {
            int start = matcher.start();
            out.append(in, lastIndex, start);
            String value = matcher.group(1);
            byte[] data = new byte[2];
            for (int i = 0; i < value.length(); i += 2) {
                data[i / 2] = (byte) (
                        (Character.digit(value.charAt(i), 16) << 4)
                                + Character.digit(value.charAt(i + 1), 16));
            }
            // The low byte is masked because a byte such as 0xE9 sign-extends to -23. The high
            // byte's extra sign bits fall away when the sum is cast to char, which keeps only 16
            // bits.
            out.append((char) ((data[0] << 8) + (data[1] & 0xff)));
            lastIndex = matcher.end();
        }
        out.append(in, lastIndex, in.length());
        return out.toString();
    }

    @CefMethod
    public void requestClose() {
        CefDialog dialog = currentDialog.get();
        dialog.requestClose();
    }

    @CefMethod
    public synchronized void clickCommand(int index) {
        currentDialog.get().clickCommand(index);
    }

    @CefMethod
    public synchronized DialogInfo getDialogInfo() {
        return currentDialogInfo.get();
    }

    @CefMethod
    public synchronized List<DialogInfo> getDialogInfos() {
        return currentDialogInfos.get();
    }


    /**
     * Icon values use bits 4-6 and button values bits 0-2, so a script can combine them, e.g.
     * ICON_WARN | BUTTON_YES_NO = 0x30 | 0x04 = 0x34.
     */
    public static final int ICON_STOP = 0b00010000;
    public static final int ICON_QUESTION = 0b00100000;
    public static final int ICON_WARN = 0b00110000;
    public static final int ICON_INFO = 0b01000000;

    public static final int BUTTON_OK = 0b00000000;
    public static final int BUTTON_CANCEL = 0b00000001;
    public static final int BUTTON_ABORT_RETRY_IGNORE = 0b00000010;
    public static final int BUTTON_YES_NO_CANCEL = 0b00000011;
    public static final int BUTTON_YES_NO = 0b00000100;
    public static final int BUTTON_RETRY_CANCEL = 0b00000101;


    public static final int ID_OK = 1;
    public static final int ID_CANCEL = 2;
    public static final int ID_ABORT = 3;
    public static final int ID_RETRY = 4;
    public static final int ID_IGNORE = 5;
    public static final int ID_YES = 6;
    public static final int ID_NO = 7;

    //绑定消息类型常量
    public static void bindMessageConstants(Map<String, Object> bindings) {
        // Script-side names differ from the Java ones: the button and ID names lose underscores,
        // e.g. BUTTON_YES_NO is bound as BUTTON_YESNO and ID_OK as IDOK.
        bindings.put("ICON_STOP", ICON_STOP);
        bindings.put("ICON_QUESTION", ICON_QUESTION);
        bindings.put("ICON_WARN", ICON_WARN);
        bindings.put("ICON_INFO", ICON_INFO);

        bindings.put("BUTTON_OK", BUTTON_OK);
        bindings.put("BUTTON_CANCEL", BUTTON_CANCEL);
        bindings.put("BUTTON_ABORTRETRYIGNORE", BUTTON_ABORT_RETRY_IGNORE);
        bindings.put("BUTTON_YESNOCANCEL", BUTTON_YES_NO_CANCEL);
        bindings.put("BUTTON_YESNO", BUTTON_YES_NO);
        bindings.put("BUTTON_RETRYCANCEL", BUTTON_RETRY_CANCEL);

        bindings.put("IDOK", ID_OK);
        bindings.put("IDCANCEL", ID_CANCEL);
        bindings.put("IDABORT", ID_ABORT);
        bindings.put("IDRETRY", ID_RETRY);
        bindings.put("IDIGNORE", ID_IGNORE);
        bindings.put("IDYES", ID_YES);
        bindings.put("IDNO", ID_NO);

        // The default-button flags exist only as literals here, in bits 8-9, with no Java
        // constants.
        bindings.put("DEFBUTTON1", 0x00000000);
        bindings.put("DEFBUTTON2", 0x00000100);
        bindings.put("DEFBUTTON3", 0x00000200);
    }
}
