/*
 * Runs a user's own tool by looking up its stored record. A record of type EXE is launched as a
 * local program, and any other type is opened as a URL in the desktop browser. If the record or
 * the executable is missing, an error message is shown instead.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.Toolkit;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ToolType;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;

import java.io.File;

import javax.inject.Inject;

public class MyToolkitHandle implements ToolkitHandle {
    @Inject
    private ToolkitDao toolkitDao;
    @Override
    public boolean useful(ToolType source) {
        // This handler matches on tool type rather than tool id, so every MY_TOOL entry is routed
        // here.
        return ToolType.MY_TOOL == source;
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // Fetches the single row for the tool id, naming only the URL and REF_TYPE columns; a null
        // result is reported with the download-or-link message.
        Toolkit entity = toolkitDao.createLambdaQuery().andEq(Toolkit::getToolId, toolkitDto.getToolId()).single("URL", "REF_TYPE");
        if (entity == null) {
            CefDialogUtils.showInnerMessage("请先下载或关联当前程序后再进行使用", "error");
            return;
        }
        if ("EXE".equals(entity.getRefType())) {
            String url = entity.getUrl();
            // For EXE records the URL holds a file path, which is checked on disk before the
            // program is launched.
            File file = new File(url);
            if (!file.exists()) {
                CefDialogUtils.showInnerMessage("请先下载或关联当前程序后再进行使用", "error");
                return;
            }

            RuntimeUtils.startProgramV2(url);
        } else {
            DesktopUtils.browse(entity.getUrl());
        }
    }
}
