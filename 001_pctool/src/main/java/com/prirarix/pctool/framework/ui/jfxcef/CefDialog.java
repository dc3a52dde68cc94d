package com.prirarix.pctool.framework.ui.jfxcef;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.CefFieldFinder;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.jna.User32Ex;
import com.sun.jna.platform.win32.WinDef.HWND;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 对话框：以另一个窗口为父窗口的 CefWindow。模态对话框显示时禁用父窗口，隐藏或关闭时恢复。
 * 页面通过对话框自身的 CefMethod（clickCommand、clickOk、clickCancel、clickClose、setUserData、requestClose）
 * 通知按钮操作，对应的回调由 setOnCommandClicked、setOnOkClicked、setOnCloseClicked 设置；未设置回调时关闭对话框。
 */
public class CefDialog extends CefWindow implements CefJavaController {

    /**
     * 对话框的窗口类名
     */
    public static final String DIALOG_CLASS_NAME = "RSSPDialog";

    /**
     * 是否模态
     */
    private volatile boolean modal;

    /**
     * 父窗口是否被本对话框禁用
     */
    private boolean parentDisabled;

    private CefFieldFinder fieldFinder;

    private volatile BiConsumer<CefDialog, Integer> onCommandClicked;

    private volatile Consumer<CefDialog> onOkClicked;

    private volatile Consumer<CefDialog> onCloseClicked;

    /**
     * 页面传回的数据
     */
    private volatile Object userData;

    /**
     * 对话框结果
     */
    private volatile Result result;

    public CefDialog(HWND parent, String title) {
        super(parent, DIALOG_CLASS_NAME, title);
    }

    public CefDialog(CefWindow parent, String title) {
        super(parent == null ? null : parent.getWindowHandle(), DIALOG_CLASS_NAME, title);
    }

    /**
     * 显示对话框
     *
     * @param visible false 时只创建不显示，之后可由 exec() 或 showWindow() 显示
     */
    public void exec(boolean visible) {
        if (visible) {
            exec();
        }
    }

    @Override
    public synchronized void showWindow() {
        HWND parent = getParentWindowHandle();
        if (this.modal && !this.parentDisabled && parent != null) {
            User32Ex.EnableWindow(parent, false);
            this.parentDisabled = true;
        }
        super.showWindow();
    }

    @Override
    public synchronized void hideWindow() {
        enableParent();
        super.hideWindow();
    }

    @Override
    protected synchronized void close() {
        // 父窗口须在对话框销毁前恢复，系统才会把焦点交还给它
        enableParent();
        super.close();
    }

    private void enableParent() {
        if (this.parentDisabled) {
            this.parentDisabled = false;
            User32Ex.EnableWindow(getParentWindowHandle(), true);
        }
    }

    /**
     * 请求关闭对话框
     */
    @CefMethod
    @Override
    public void requestClose() {
        super.requestClose();
    }

    /**
     * 页面点击了第 index 个按钮（按钮数组的下标）
     */
    @CefMethod
    public void clickCommand(int index) {
        BiConsumer<CefDialog, Integer> handler = this.onCommandClicked;
        if (handler != null) {
            handler.accept(this, index);
        } else {
            requestClose();
        }
    }

    /**
     * 页面点击了确定
     */
    @CefMethod
    public void clickOk() {
        this.result = Result.OK;
        Consumer<CefDialog> handler = this.onOkClicked;
        if (handler != null) {
            handler.accept(this);
        } else {
            requestClose();
        }
    }

    /**
     * 页面点击了取消
     */
    @CefMethod
    public void clickCancel() {
        this.result = Result.CANCEL;
        requestClose();
    }

    /**
     * 页面点击了标题栏的关闭按钮
     */
    @CefMethod
    public void clickClose() {
        Consumer<CefDialog> handler = this.onCloseClicked;
        if (handler != null) {
            handler.accept(this);
        } else {
            requestClose();
        }
    }

    /**
     * 页面传回数据（例如选中的项目）
     */
    @CefMethod
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getUserData() {
        return this.userData;
    }

    @Override
    public Object getCefJavaField(String fieldName) {
        CefFieldFinder finder = this.fieldFinder;
        return finder != null ? finder.getCefJavaField(fieldName) : null;
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public CefFieldFinder getFieldFinder() {
        return fieldFinder;
    }

    public void setFieldFinder(CefFieldFinder fieldFinder) {
        this.fieldFinder = fieldFinder;
    }

    public void setOnCommandClicked(BiConsumer<CefDialog, Integer> onCommandClicked) {
        this.onCommandClicked = onCommandClicked;
    }

    public void setOnOkClicked(Consumer<CefDialog> onOkClicked) {
        this.onOkClicked = onOkClicked;
    }

    public void setOnCloseClicked(Consumer<CefDialog> onCloseClicked) {
        this.onCloseClicked = onCloseClicked;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * 对话框按钮，按 JSON 传给页面：{"text":"...","type":"primary"}
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Button {
        private String text;
        private ButtonType type;
    }

    /**
     * 按钮样式
     */
    @JsonAdapter(EnumLowerCaseSerializer.class)
    public enum ButtonType {
        DEFAULT,
        PRIMARY
    }

    /**
     * 对话框结果
     */
    public enum Result {
        OK,
        CANCEL
    }

    /**
     * 枚举按小写名称读写 JSON，读入时不区分大小写
     */
    public static class EnumLowerCaseSerializer implements JsonSerializer<Enum<?>>, JsonDeserializer<Enum<?>> {

        @Override
        public JsonElement serialize(Enum<?> src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.name().toLowerCase(Locale.ROOT));
        }

        @Override
        public Enum<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String name = json.getAsString();
            for (Object constant : TypeToken.get(typeOfT).getRawType().getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(name)) {
                    return (Enum<?>) constant;
                }
            }
            throw new JsonParseException("Unknown constant " + name + " of " + typeOfT);
        }
    }
}
