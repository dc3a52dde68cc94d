/*
 * Fetches the quality-inspection map list from the server. It sends a multipart request with no
 * parts to INS_BASE_URL plus "/quality/list/v2" and parses the JSON reply with Gson into a list of
 * InspectMapDto.
 */
package com.prirarix.pctool.inspect.service;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.inspect.dto.InspectMapDto;
import com.prirarix.pctool.inspect.util.InspectProperties;
import com.prirarix.pctool.crt.utils.MultipartRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.Charsets;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从服务器获取质检地图列表的服务
 */
@Creatable
public class QualityInspectService {

    private static final Logger LOGGER = LoggerFactory.getLogger(QualityInspectService.class);

    public List<InspectMapDto> getQualityInspectList() throws PctoolException {
        // Any failure, whether in the request or in parsing, is only logged without the exception,
        // and this empty list is returned. Callers therefore see the same result as for a server
        // that has no maps.
        List<InspectMapDto> qualityList = new ArrayList<>();
        try {
            MultipartRequest multipart = new MultipartRequest(InspectProperties.INS_BASE_URL + "/quality/list/v2", Charsets.UTF_8.name());
            String respons = multipart.finish();
            Gson gson = new Gson();
            qualityList = gson.fromJson(respons, new TypeToken<List<InspectMapDto>>() {
            }.getType());

        } catch (Exception e) {
            LOGGER.error("从服务器下载质检地图列表失败！！\n");
        }
        return qualityList;
    }
}
