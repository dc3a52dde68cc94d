/*
 * Opens a single MD5 check dialog and serves its one page call, which lets the user pick a file
 * and returns its MD5 digest and path. The singleton binder's current window also serves as the
 * guard against opening a second dialog.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.framework.util.file.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * md5校验工具
 */
@Creatable
@Singleton
public class Md5VerifyToolkitHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(Md5VerifyToolkitHandle.class);
    @Override
    public boolean useful(String toolId) {
        return "Prirarix_MD5_Verify".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // While a dialog is registered as current, repeated launches return without opening
        // another.
        CefDialog dialog = getCurrentWindow();
        if (dialog != null) {
            return;
        }

        dialog = CefDialogUtils.openDialog(null,
                false,
                Rect.of(650, 350),
                "MD5校验",
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/md5_verify/index.vue",
                this,
                CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);

        setCurrentWindow(dialog);
    }

    /**
     * 获取文件MD5
     */
    @CefMethod
    public Map<String, Object> getFileMd5() {
        // This map is returned empty if the user cancels or the chosen file no longer exists, so
        // the page must treat missing keys as no selection.
        Map<String, Object> result = new HashMap<>(4);
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.*"}, "待加密文件");
        File file = FileDialogUtils.openFileDialog("", "选择加密文件", typeMap, getCurrentWindow());
        if (file != null && file.exists()) {
            // The digest is computed by the framework's own FileUtils, not by Commons IO.
            String md5Encrypt = FileUtils.getMd5(file);
            String filePath = file.getAbsolutePath();
            result.put("md5Encrypt",md5Encrypt);
            result.put("filePath",filePath);
            return result;
        }
        return result;
    }
}
