/*
 * Sends user feedback to the server as one multipart POST. It takes the first logged-in user from
 * UserDao and packs contact, content and that user's identity into a FeedbackDto. The DTO goes out
 * as a single JSON form field, and each file follows as a file part. The method returns true only
 * for an exact "success" response; failures are logged and reported as false, not thrown.
 */
package com.prirarix.pctool.help.service;

import com.google.gson.Gson;
import com.prirarix.pctool.basic.dao.UserDao;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.help.dto.FeedbackDto;
import com.prirarix.pctool.crt.utils.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.codec.Charsets;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 意见反馈service
 **/
@Creatable
public class FeedbackService {

    private Logger LOGGER = LoggerFactory.getLogger(FeedbackService.class);
    @Inject
    private UserDao userDao;

    public boolean postFeedBackData(String contactWay, String content, List<File> listFile) {
        boolean suc;
        List<User> list = userDao.getLoginUser();
        User user = new User();
        // With no logged-in user, a freshly built User supplies the id, name and type fields.
        if (list.size() > 0) {
            user = list.get(0);
        }
        FeedbackDto feedbackDto = new FeedbackDto();
        feedbackDto.setContactWay(contactWay);
        feedbackDto.setContent(content);
        feedbackDto.setUserId(user.getUserId());
        feedbackDto.setUserName(user.getUserName());
        // The user type is sent as the decimal string of its numeric value.
        feedbackDto.setUserType(String.valueOf(user.getUserType().getValue()));

        // The endpoint is BASE_URL, then the API prefix, then "feedback/upload", joined with no
        // separator added.
        String url =
                new StringBuilder(String.valueOf(CommonProperties.BASE_URL)).append(CommonProperties.PCTOOL_API_PREFIX).append("feedback/upload").toString();
        try {
            MultipartRequest multipartRequest = new MultipartRequest(url, Charsets.UTF_8.toString());
            Gson gson = new Gson();
            multipartRequest.addFormField("feedbackData", gson.toJson(feedbackDto));
            // Every file uses the same part name "feedbackFile"; an empty list sends only the JSON
            // field.
            for (File file : listFile) {
                multipartRequest.addFilePart("feedbackFile", file);
            }
            String retStr = multipartRequest.finish();
            // Any other returned text, including a different letter case, is logged and counts as
            // failure.
            if ("success".equals(retStr)) {
                suc = true;
            } else {
                LOGGER.error("上传意见反馈失败：" + retStr);
                suc = false;

            }
        } catch (IOException e) {
            LOGGER.error("上传意见反馈失败", e);
            suc = false;
        }
        return suc;
    }


}
