/*
 * Serves a diff dialog that compares two collected result files of one task. Once the page loads,
 * onHtmlLoaded runs a script that asks readConfigFileText for the "prev" file and then the "next"
 * file. The script writes them into the child window's original and edited fields and clicks the
 * diff control. getConfigFile maps a type to a file under the batch config directory, then the
 * bundle id, a tasks folder and the task index.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

public class BatchConfigDiffPageBinder extends DefaultCefWindowBinder<CefDialog> {

    private final String taskIndex;

    private final String bundleId;

    public BatchConfigDiffPageBinder(String bundleId, String taskIndex) {
        this.bundleId = bundleId;
        this.taskIndex = taskIndex;
    }

    /**
     * A blank type selects collect-result-next.txt; otherwise the type is put in the name, so
     * "prev" gives collect-result-prev.txt. An absent file raises the not-found business error
     * instead of returning a path.
     */
    public static Path getConfigFile(String bundleId, String taskIndex, String type) {
        String name = "collect-result-next.txt";
        if (StringUtils.isNotBlank(type)) {
            name = "collect-result-" + type + ".txt";
        }
        Path file = Paths.get(BatchConfigConstants.getBatchConfigDir(), bundleId, "tasks", taskIndex, name);
        if (!Files.exists(file)) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_file_not_found);
        }
        return file;
    }

    @CefMethod
    public String readConfigFileText(@CefParam("type") String type) {
        Path file = getConfigFile(bundleId, taskIndex, type);
        // Read failures are wrapped with the reading-failed message and keep the cause; a missing
        // file has already raised the not-found error before this point.
        try {
            return FileUtil.readUtf8String(file.toFile());
        } catch (Exception e) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_config_reading_failed, e);
        }
    }



    @CefMethod
    public void onHtmlLoaded() {
        // The second read starts only after the first resolves, so both texts are in hand before
        // the fields are filled and the diff click fires.
        String javascript = "invokeJava('readConfigFileText', {type: 'prev'})\n" +
                ".then(prev => {\n" +
                "    invokeJava('readConfigFileText', {type: 'next'})\n" +
                "        .then(next => {\n" +
                "             var doc = window.top.childWindow.document;\n" +
                "             doc.getElementById('original').value = prev;\n" +
                "             doc.getElementById('edited').value = next;\n" +
                "             doc.getElementById('diffuse').click();\n" +
                "         });\n" +
                "})";
        ((CefDialog) this.getCurrentWindow()).getEngine().executeScript(javascript);
    }

}
