/*
 * Reads and updates tool descriptions in toolkit_desc. Lookups return rows grouped by type code or
 * one description turned into a ToolkitDto.Toolkit, whose download-for-update flag comes from the
 * first matching handler in ToolkitService.HANDLES. Each update method runs one SQL statement
 * keyed by tool_id inside its own DSTransactionManager transaction. If the statement fails, the
 * transaction is rolled back and the error is logged rather than passed to the caller.
 */
package com.prirarix.pctool.plugins.toolkit.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.ToolkitDesc;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ToolType;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class ToolkitDescDao extends BaseDao<ToolkitDesc> {

    private final static Logger LOGGER = LoggerFactory.getLogger(ToolkitDescDao.class);

    /**
     * Rows are read in ascending sort order, and groupingBy keeps that order inside each type
     * code's list. Every row needs a non-null type code, since groupingBy rejects null keys.
     */
    public Map<String, List<ToolkitDesc>> getKitDescGroupByTypeCode() {
        List<ToolkitDesc> kitDescs = createLambdaQuery()
                .asc(ToolkitDesc::getSort).
                select(ToolkitDesc.class);
        return kitDescs.stream().collect(Collectors.groupingBy(ToolkitDesc::getToolkitTypeCode));
    }

    /**
     * Clears the is_new flag on every row with this tool id.
     */
    public void setNewByToolId(String toolId) {
        try {
            DSTransactionManager.start();
            executeUpdate("UPDATE toolkit_desc SET is_new = 0 WHERE tool_id = ?", toolId);
            DSTransactionManager.commit();
        } catch (Exception e) {
            try {
                DSTransactionManager.rollback();
                LOGGER.error("ToolkitDescDao--将new字段置为false方法出现错误", e);
            } catch (SQLException throwables) {
            }
        }
    }

    /**
     * The returned entity has only id, is_new and icon_path filled; its other fields stay unset.
     */
    public ToolkitDesc getIdByToolId(String toolId) {
        return createLambdaQuery().andEq(ToolkitDesc::getToolId, toolId).single("id", "is_new", "icon_path");
    }

    public ToolkitDto.Toolkit getToolkitByToolId(String toolId) {
        ToolkitDesc kitDesc = createLambdaQuery().andEq(ToolkitDesc::getToolId, toolId).singleSimple();
        // A blank stored icon path falls back to the plugin's built-in icon location followed by
        // the toolIcon file name, so toolIcon "a.png" yields that base path ending in "a.png".
        String iconPath = StringUtils.isBlank(kitDesc.getIconPath())
                ? "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/image/toolIconV2/" + kitDesc.getToolIcon()
                : kitDesc.getIconPath();
        ToolkitDto.Toolkit toolkitBuild = ToolkitDto.Toolkit.builder()
                .toolId(kitDesc.getToolId())
                .description(kitDesc.getDescription())
                .downloadUrl(kitDesc.getDownloadUrl())
                .fileMd5(kitDesc.getFileMd5())
                .exeLaunchName(kitDesc.getExeLaunchName())
                .showClassified(kitDesc.getToolkitTypeCode())
                .sort(kitDesc.getSort())
                .toolTitle(kitDesc.getToolTitle())
                .toolIcon(kitDesc.getToolIcon())
                .toolName(kitDesc.getToolName())
                .toolType(kitDesc.getToolType())
                .version(String.valueOf(kitDesc.getVersion()))
                .webUrl(kitDesc.getWebUrl())
                .isNew(kitDesc.getIsNew())
                .iconPath(iconPath)
                .build();
        // anyMatch is used only to stop at the first handler that accepts either the tool id or
        // its ToolType, so the order of HANDLES decides which handler sets the flag. If none
        // match, the flag keeps the builder's value.
        ToolkitService.HANDLES.stream().anyMatch(it -> {
            if (it.useful(toolkitBuild.getToolId()) || it.useful(ToolType.get(Integer.valueOf(toolkitBuild.getToolType())))) {
                toolkitBuild.setNeedDownloadForUpdate(it.isNeedDownloadForUpdate());
                return true;
            }
            return false;
        });

        return toolkitBuild;
    }

    /**
     * Writes the version held in ToolkitService.toolkitsVersionMap, or 0 when the tool id is
     * absent. afterDone runs only after the commit, and an exception it throws reaches the same
     * catch and is logged as an update error.
     */
    public void updateToolVersionByToolId(String toolId, Runnable afterDone) {
        try {
            DSTransactionManager.start();
            executeUpdate("UPDATE toolkit_desc SET version = ? WHERE tool_id = ?", ToolkitService.toolkitsVersionMap.getOrDefault(toolId, 0), toolId);
            DSTransactionManager.commit();
            afterDone.run();
        } catch (Exception e) {
            try {
                DSTransactionManager.rollback();
                LOGGER.error("ToolkitDescDao--根据toolId更新工具版本方法出现错误", e);
            } catch (SQLException throwables) {
            }
        }
    }

    /**
     * Sets icon_path for every row with this tool id.
     */
    public void updateIconPathByToolId(String toolId, String iconPath) {
        try {
            DSTransactionManager.start();
            executeUpdate("UPDATE toolkit_desc SET icon_path = ? WHERE tool_id = ?", iconPath, toolId);
            DSTransactionManager.commit();
        } catch (Exception e) {
            try {
                DSTransactionManager.rollback();
                LOGGER.error("ToolkitDescDao--根据toolId更新工具图标路径出现错误", e);
            } catch (SQLException throwables) {
            }
        }
    }

    /**
     * Sets version and icon_path together in one statement, so both change or neither does.
     */
    public void updateIconPathAndVersionByToolId(String toolId, String iconPath, Integer version) {
        try {
            DSTransactionManager.start();
            executeUpdate("UPDATE toolkit_desc SET version = ?, icon_path = ? WHERE tool_id = ?", version, iconPath, toolId);
            DSTransactionManager.commit();
        } catch (Exception e) {
            try {
                DSTransactionManager.rollback();
                LOGGER.error("ToolkitDescDao--根据toolId更新工具图标路径和版本出现错误", e);
            } catch (SQLException throwables) {
            }
        }
    }
}
