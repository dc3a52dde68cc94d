package com.prirarix.pctool.titlebox.service;

import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.setting.utils.AppHttpClientService;
import com.prirarix.pctool.titlebox.constant.ErrorCode;
import com.prirarix.pctool.titlebox.dto.UserCertificateAdd;
import com.prirarix.pctool.titlebox.i18n.TitleboxNLSMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户资质（证书）绑定
 */
@Creatable
@Singleton
public class UserCertificateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserCertificateService.class);

    @Inject
    private AppHttpClientService httpClientService;

    /**
     * 绑定证书：证书编号、类别、所属（1-官方，2-其他）及证书图片一并上传
     *
     * @return code（见 {@link ErrorCode}），失败时 msg 为提示
     */
    public Map<String, Object> addCertificate(UserCertificateAdd userCertificate) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("code", userCertificate.getCertificateId());
        paramMap.put("classCode", userCertificate.getCertificateType());
        paramMap.put("belongType", userCertificate.getBelongType());
        paramMap.put("certificateImg", userCertificate.getImage() != null ? userCertificate.getImage()
                : new File(userCertificate.getFilePath()));
        Map<String, Object> result = new HashMap<>();
        try {
            httpClientService.appPostIncludeFile("/bindCertificate", paramMap);
            result.put("code", ErrorCode.SUCCESS);
        } catch (Exception e) {
            LOGGER.error("bind certificate failed", e);
            result.put("code", ErrorCode.FAILURE);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * 选择证书图片
     *
     * @return 图片路径，取消时为 null
     */
    public String getCertificateFilePath() {
        File file = FileDialogUtils.openFileDialog("", TitleboxNLSMessage.titlebox_bind_new_certificate,
                FileDialogUtils.getFileTypeMap(new String[] {"*.jpg", "*.jpeg", "*.png"}, TitleboxNLSMessage.titlebox_image),
                JfxCefUtils.getMainWindow());
        return file == null ? null : file.getAbsolutePath();
    }
}
