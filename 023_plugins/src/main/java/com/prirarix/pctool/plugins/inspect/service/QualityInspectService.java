/*
 * Fetches the quality inspection list from the cloud service, flags entries whose tool type is 1
 * as downloaded or needing update by scanning the user's download folder, and orders the result.
 * Entries are grouped as downloaded needing update, then downloaded and current, then not
 * downloaded, each group sorted by compareProductLine. Any failure while fetching or parsing is
 * logged and yields an empty list.
 */
package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.properties.PathUtils;
import com.prirarix.pctool.plugins.inspect.constants.InspectConstants;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.InspectMapDTO;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class QualityInspectService {

    private static final Logger LOGGER = LoggerFactory.getLogger(QualityInspectService.class);

    private static final Charset GB2312 = Charset.forName("GB2312");

    /**
     * 获取质量巡检列表
     */
    public List<InspectMapDTO> listQualityInspect() {

        try {

            // An empty form body is posted; the response body is parsed as a JSON list.
            HttpUtils.Response<String> json = PctoolCloudHttpUtils.postForm(InspectConstants.INS_BASE_URL + "/quality/list/v2", Collections.emptyMap());
            List<InspectMapDTO> inspectMapDTOList = JsonUtils.toList(json.body(), InspectMapDTO.class);
            for (InspectMapDTO inspectMapDTO : inspectMapDTOList) {
                String productTool = inspectMapDTO.getInspectionTool();
                int inspectionToolType = inspectMapDTO.getInspectionToolType();

                //此处需要判断 工具属于本地还是云端，再决定是否需要下载
                if (inspectionToolType == 1) {
                    inspectMapDTO.setDownloaded(this.isDownload(productTool));
                    // An update is needed when some file shares the name prefix but the exact file
                    // is missing: for tool "ToolV2.zip" with only "ToolV1.zip" on disk, both flags
                    // end up true.
                    inspectMapDTO.setNeedUpdate(inspectMapDTO.isDownloaded() && !this.existsCurrentVersion(productTool));
                }
            }
            return this.sortList(inspectMapDTOList);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_quality_map_list_download_failed);
        }

        return Collections.emptyList();

    }

    /**
     * 对象排序
     */
    private List<InspectMapDTO> sortList(List<InspectMapDTO> inspectMapDTOList) {
        List<InspectMapDTO> all = new ArrayList<>(inspectMapDTOList.size());
        List<InspectMapDTO> localNeedingUpdate = new LinkedList<>();
        List<InspectMapDTO> localUpToDate = new LinkedList<>();
        List<InspectMapDTO> onlineOnly = new LinkedList<>();
        for (InspectMapDTO dto : inspectMapDTOList) {

            if (dto.isDownloaded()) {
                // 本地存在
                if (dto.isNeedUpdate()) {
                    // 需要更新的, 放第一梯队
                    localNeedingUpdate.add(dto);
                } else {
                    // 不需要更新的, 放第二梯队
                    localUpToDate.add(dto);
                }
            } else {
                // 在线
                onlineOnly.add(dto);
            }
        }
        // List.sort is stable, so entries with equal first product-line bytes keep the server's
        // order within each group.
        localNeedingUpdate.sort(this::compareProductLine);
        localUpToDate.sort(this::compareProductLine);
        onlineOnly.sort(this::compareProductLine);

        all.addAll(localNeedingUpdate);
        all.addAll(localUpToDate);
        all.addAll(onlineOnly);

        return all;
    }

    /**
     * 按产品线首字符的 GB2312 编码倒序比较
     */
    private int compareProductLine(InspectMapDTO a, InspectMapDTO b) {
        try {
            // Compares the GB2312 bytes of the first character in descending order using signed
            // Java bytes: for 'A' (65) against a character whose first byte is -80, b1[i] - a1[i]
            // is -145, so 'A' sorts first. Any exception, such as from an empty product line,
            // makes the pair compare as equal.
            byte[] a1 = a.getProductLine().substring(0, 1).getBytes(GB2312);
            byte[] b1 = b.getProductLine().substring(0, 1).getBytes(GB2312);
            int len = Math.max(a1.length, b1.length);
            for (int i = 0; i < len; i++) {
                if (a1[i] != b1[i]) {
                    return b1[i] - a1[i];
                }
            }
            if (a1.length != b1.length) {
                return a1.length > b1.length ? -1 : 1;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * 判断本地是否已下载该工具
     */
    public boolean isDownload(String stringProperty) {
        File file = new File(this.downloadPath());
        // The match key is the part of the tool name before its first "V", so other versions of
        // the same tool also count as downloaded.
        String similarString = stringProperty.split("V")[0];
        boolean isExist = false;
        // listFiles returns null when the folder does not exist or cannot be read, which counts as
        // not downloaded.
        File[] files = file.listFiles();
        if (files == null) {
            return false;
        }
        if (files.length == 0) {
            return false;
        }
        // Only regular files count; subfolders with a matching name are ignored.
        for (File f : files) {
            if (f.isFile() && f.getName().contains(similarString)) {
                isExist = true;
            }
        }

        return isExist;
    }
    /**
     * 添加当前版本是否存在标志，若最新版本，则不需要更新
     */
    public boolean existsCurrentVersion(String fileName) {
        // Unlike isDownload, this requires the exact file name in the download folder.
        return new File(this.downloadPath(), fileName).exists();
    }

    /**
     * 质量巡检下载路径
     */
    public String downloadPath() {
        // A blank user id selects the guest path from the message constant; signed-in users get a
        // per-user folder built with backslash separators.
        UserDto user = UserUtils.get();
        String destDir = "";
        File workspaceDir = PathUtils.getWorkspaceDir();
        if (StringUtils.isBlank(user.getUserId())) {
            destDir = workspaceDir + InspectNLSMessage.inspect_guest_download_inspect_map;
        } else {
            destDir = workspaceDir + "\\" + user.getUserId() + "\\download\\inspect-map\\";
        }
        return destDir;
    }

}
