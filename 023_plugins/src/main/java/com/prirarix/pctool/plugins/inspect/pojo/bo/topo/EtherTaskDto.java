/*
 * Holds everything needed to draw an Ethernet diagnosis topology: the task's base info, plus lists
 * of device nodes, per-port relation nodes, edges and per-type port summaries. Lombok @Data
 * generates the accessors, equals, hashCode and toString for the outer class and for every nested
 * DTO. The list fields start as empty ArrayLists created through Hutool. Those defaults survive
 * only when the list is never set; the public constructor replaces each one with the argument it
 * receives.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.topo;

import cn.hutool.core.collection.CollUtil;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import lombok.Data;

import java.util.List;

/**
 * 以太网诊断，绘制拓扑需要的对象集合
 */
@Data
public class EtherTaskDto {

    /**
     * 任务基本信息
     */
    private EtherTaskBaseDto baseInfo;

    /**
     * 节点列表
     */
    private List<EtherTaskDeviceModelDto> nodeList = CollUtil.newArrayList();

    /**
     * 关系，nodes 信息
     */
    private List<EtherTaskTopoRelationNodesDto> relationList = CollUtil.newArrayList();

    /**
     * 关系，edges信息
     */
    private List<EtherTaskTopoRelationEdgesDto> edgeList = CollUtil.newArrayList();

    /**
     * 端口信息
     */
    private List<EtherTaskDevicePortDto> portList = CollUtil.newArrayList();

    /**
     * Stores each argument by reference, with no copy and no null check. Later changes the caller
     * makes to a passed list show up here, and a null argument leaves that list null instead of
     * empty.
     */
    public EtherTaskDto(EtherTaskBaseDto baseInfo, List<EtherTaskDeviceModelDto> nodeList, List<EtherTaskTopoRelationNodesDto> relationList, List<EtherTaskTopoRelationEdgesDto> edgeList, List<EtherTaskDevicePortDto> portList) {
        this.baseInfo = baseInfo;
        this.nodeList = nodeList;
        this.relationList = relationList;
        this.edgeList = edgeList;
        this.portList = portList;
    }

    /**
     * Being private, it cannot be called from other classes, which must use the full constructor.
     */
    private EtherTaskDto() { }

    @Data
    public static class EtherTaskBaseDto {
        private String taskId;
        private String taskName;
        private Integer taskSource;
        private String projectName;
        private String customerName;

        private EtherTaskBaseDto() { }

        public EtherTaskBaseDto(String taskId, String taskName, Integer taskSource, String projectName, String customerName) {
            this.taskId = taskId;
            this.taskName = taskName;
            this.taskSource = taskSource;
            this.projectName = projectName;
            this.customerName = customerName;
        }
    }

    @Data
    public static class EtherTaskDeviceModelDto {

        private String taskId;
        private String deviceModelId;
        private String deviceModel;

        /**
         * Both defaults come from localized message constants, so a device whose type or form is
         * never set still carries a readable label.
         */
        private String deviceType = InspectNLSMessage.inspect_unknown_exclamation;
        private String deviceForm = InspectNLSMessage.inspect_box;

        private Integer slotsNum;
        private String slots;
        private String deviceName;
        private String deviceLocation;
        private Integer supportType;
        /**
         * A new device counts as the main module until it is explicitly set to false.
         */
        private Boolean isMainModule = true;
        private Double x;
        private Double y;
        private String netArchitecture;

        private String deviceImg;
        private String vendor;
        private String deviceIp;
        private String deviceSn;

        /**
         * Starts every device with supportType 1 and slotsNum 1. The remaining boxed fields stay
         * null unless they have an inline default.
         */
        public EtherTaskDeviceModelDto() {
            this.supportType = 1;
            this.slotsNum = 1;
        }
    }

    @Data
    public static class EtherTaskTopoRelationNodesDto {

        private String taskId;

        private String edge;

        private String deviceModel;
        private String deviceModelId;
        // 当前端口名
        private String port;

        private String portDesc;
        // 端口速率
        private String exchangeRate;
        // 端口实时流量-流入
        private String realTimeTrafficIn;
        // 端口实时流量-流出
        private String realTimeTrafficOut;
        // 槽位
        private String slot;
        // 模块
        private String module;
        /**
         * The module name and its id are stored as separate strings.
         */
        private String moduleId;
        // remark信息
        private String remark;
    }

    @Data
    public static class EtherTaskTopoRelationEdgesDto {

        private String id;
        private String taskId;
        private String edge;
        private String edgeShapeAttr;
        private String edgeShapeLabel;
    }

    @Data
    public static class EtherTaskDevicePortDto {

        private String taskId;
        private String deviceModelId;
        private String deviceModel;
        // 端口类型信息
        private String portType;
        // 当前类型端口的总个数
        private Integer portNum;
        // 当前类型端口第一个端口的下标
        private Integer portStartIndex;
    }
}
