package com.prirarix.pctool.elearning.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirarix.pctool.basic.service.AppHttpClientService;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.elearning.dto.ElearingCourseDto;
import com.prirarix.pctool.elearning.dto.ElearingMapDetailDto;
import com.prirarix.pctool.elearning.dto.ElearingMapDto;
import com.prirarix.pctool.elearning.dto.ElearingMapStepDetailDto;
import com.prirarix.pctool.elearning.dto.ElearingRequestVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 学习平台的平台接口（AppHttpClientService，带登录用户信息）：课程列表、学习地图、地图关卡及关卡明细
 */
@Creatable
public class ElearingService {

    /**
     * 课程列表每页条数
     */
    public static final Integer PAGE_SIZE = 20;

    @Inject
    private AppHttpClientService httpClientService;

    /**
     * 最近一次课程列表查询的课程总数
     */
    private Integer courseListTotal = 0;

    /**
     * 按条件查询一页课程，同时记下课程总数（getCourseListTotal）
     *
     * @throws PctoolException 请求失败
     */
    public List<ElearingCourseDto> getCourseList(ElearingRequestVo requestVo) {
        requestVo.setPageSize(PAGE_SIZE);
        Map<String, String> paramMap = new HashMap<>();
        // 未设置的条件不发送
        for (Map.Entry<String, JsonElement> entry : GsonUtils.getGson().toJsonTree(requestVo).getAsJsonObject()
                .entrySet()) {
            paramMap.put(entry.getKey(), entry.getValue().getAsString());
        }
        JsonObject data = GsonUtils.fromJsonObject(post("/elearning/getCourseList", paramMap), JsonObject.class);
        courseListTotal = data.get("total").getAsInt();
        return GsonUtils.fromJsonArray(data.get("list").toString(), ElearingCourseDto.class);
    }

    public Integer getCourseListTotal() {
        return courseListTotal;
    }

    /**
     * 查询一页学习地图
     *
     * @param mapName 地图名称，null为不限
     */
    public List<ElearingMapDto> getMapList(Integer pageIndex, String mapName) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("pageIndex", String.valueOf(pageIndex));
        paramMap.put("pageSize", String.valueOf(PAGE_SIZE));
        if (mapName != null) {
            paramMap.put("mapName", mapName);
        }
        return GsonUtils.fromJsonArray(post("/elearning/getMapList", paramMap), ElearingMapDto.class);
    }

    /**
     * 学习地图的关卡
     */
    public List<ElearingMapDetailDto> getMapStepList(String mapId) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("mapId", mapId);
        return GsonUtils.fromJsonArray(post("/elearning/getMapStepList", paramMap), ElearingMapDetailDto.class);
    }

    /**
     * 关卡的学习明细
     */
    public List<ElearingMapStepDetailDto> getMapStepDetailList(String mileStoneId) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("mileStoneId", mileStoneId);
        return GsonUtils.fromJsonArray(post("/elearning/getMapStepDetailList", paramMap),
                ElearingMapStepDetailDto.class);
    }

    private String post(String api, Map<String, String> paramMap) {
        try {
            return httpClientService.appPost(api, paramMap);
        } catch (Exception e) {
            throw new PctoolException("学习平台请求失败：" + api, e);
        }
    }
}
