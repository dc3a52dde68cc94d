/*
 * Stores locally installed tools in the toolkit table and looks them up by tool id. saveSoftInfo
 * turns a tool description and its file on disk into a Toolkit row, then inserts it or overwrites
 * the existing row that has the same tool id.
 */
package com.prirarix.pctool.plugins.toolkit.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.Toolkit;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ToolType;

import java.io.File;

import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class ToolkitDao extends BaseDao<Toolkit> {

    /**
     * 保存或者更新文件路径
     *
     * @param file       文件
     * @param toolkitDto 工具信息
     */
    public void saveSoftInfo(File file, ToolkitDto.Toolkit toolkitDto) {
        Toolkit toolkit = new Toolkit();
        toolkit.setToolId(toolkitDto.getToolId());
        String toolName = toolkitDto.getToolTitle();
        // A blank title falls back to the file name, for example "tool.exe".
        if (StringUtils.isBlank(toolName)) {
            toolName = file.getName();
        }
        String exePath = file.getAbsolutePath();
        toolkit.setName(toolName);
        // The numeric toolType text is parsed and mapped through ToolType, and the enum constant's
        // name is what gets stored; text that is not a number throws NumberFormatException.
        String text = ToolType.get(Integer.valueOf(toolkitDto.getToolType())).name();
        toolkit.setType(text);
        toolkit.setUrl(exePath);
        toolkit.setVersion(toolkitDto.getVersion());
        toolkit.setIconUrl(toolkitDto.getToolIcon());
        // Only the id column is fetched, because the lookup decides between insert and update and
        // nothing more.
        Toolkit dbData = createLambdaQuery().andEq(Toolkit::getToolId, toolkitDto.getToolId()).single("id");
        if (dbData == null) {
            this.insert(toolkit);
        } else {
            // Reusing the stored id makes updateById overwrite that row instead of adding a second
            // row for the same tool id.
            toolkit.setId(dbData.getId());
            this.updateById(toolkit);
        }
    }

    /**
     * Returns the full row whose tool id matches.
     */
    public Toolkit getByToolId(String toolId) {
        return createLambdaQuery().andEq(Toolkit::getToolId, toolId).single();
    }
}
