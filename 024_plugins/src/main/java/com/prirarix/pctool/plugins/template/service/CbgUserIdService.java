/*
 * Decides whether two template features apply to the user returned by UserUtils.get(). It uses a
 * list of user IDs read once from the cbguser.json classpath resource when the class loads. Each
 * check first reads a system property that can force the answer for everyone, then falls back to
 * the user. A user counts as listed only if they are an ORIGINAL_ENGINEER whose ID is in the list.
 * The list is static, so every instance shares it.
 */
package com.prirarix.pctool.plugins.template.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.UserUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class CbgUserIdService {


    private static final Logger LOGGER = LoggerFactory.getLogger(CbgUserIdService.class);
    static List<String> cbgUserIdList = new ArrayList<>();

    static {
        if (CollUtil.isEmpty(cbgUserIdList)) {
            File file = null;
            try {
                // FileLocator.toFileURL turns the bundle resource URL into a file URL, so the JSON
                // can be read through a File and converted to a list of strings.
                file = new File(FileLocator.toFileURL(CbgUserIdService.class.getClassLoader().getResource("/cbguser.json")).getPath());
                JSONArray jsonArray = JSONUtil.readJSONArray(file, StandardCharsets.UTF_8);
                List<String> cbgUserList = JSONUtil.toList(jsonArray, String.class);
                cbgUserIdList = cbgUserList;
            } catch (IOException e) {
                // If loading throws IOException, the list stays the empty ArrayList. Every user
                // who reaches the list check is then treated as unlisted.
                LOGGER.error("init cbg user list error", e);
            }
        }
    }

    /**
     * 是否可以使用模板升级/修改记录功能
     */
    public boolean isCanUseTemplateUpgradeRecord() {
        // Setting the property to true, in any case, grants access to everyone without looking at
        // the user. Any other value, or no value, falls through to the user checks.
        String property = System.getProperty("enable.template.upgrade.record", "false");
        if (property.equalsIgnoreCase("true")) {
            return true;
        }
        UserDto userDto = UserUtils.get();
        if (userDto == null) {
            return false;
        }
        String userId = userDto.getUserId();
        UserType userType = userDto.getUserType();
        if (StrUtil.isBlankIfStr(userId)) {
            return false;
        } else {
            if (UserType.ORIGINAL_ENGINEER.equals(userType)) {
                return cbgUserIdList.contains(userId);
            }
            return false;
        }
    }

    /**
     * 是否需要填写项目代码,CBG用户列表中的原厂工程师 false=不需要，其他 true=需要
     */
    public boolean isNeedFillProjectCode() {
        // The default runs the other way here: only the value false, in any case, turns the
        // requirement off for everyone. A null user, a blank ID or a non-engineer still needs a
        // project code.
        String property = System.getProperty("enable.need.fill", "true");
        if (property.equalsIgnoreCase("false")) {
            return false;
        }
        UserDto userDto = UserUtils.get();
        if (userDto == null) {
            return true;
        }
        String userId = userDto.getUserId();
        UserType userType = userDto.getUserType();
        if (StrUtil.isBlankIfStr(userId)) {
            return true;
        } else {
            if (UserType.ORIGINAL_ENGINEER.equals(userType)) {
                // For example, an ORIGINAL_ENGINEER whose ID is listed gets false, so no project
                // code is asked for. The same engineer with an unlisted ID gets true.
                return !cbgUserIdList.contains(userId);
            }
            return true;
        }
    }
}
