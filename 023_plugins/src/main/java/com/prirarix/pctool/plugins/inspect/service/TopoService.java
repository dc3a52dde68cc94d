/*
 * Builds an LLDP network topology for an inspection task package and turns it into task DTOs.
 * Topology comes from a cached BSON file in the package's reports directory. When that file is
 * missing or unreadable, it is rebuilt from the LLDP statistics Excel sheet: rows are
 * deduplicated, turned into nodes and edges, and written back as BSON.
 * loadLLDPDataFromReport4TaskDto then walks the edges and builds edge, relation and port DTOs for
 * each one. It adds a device-model DTO only for nodes not yet in the static DEVICE_MODEL_ID_MAP,
 * which persists across calls until clearDeviceModelIdMap empties it.
 */
package com.prirarix.pctool.plugins.inspect.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.file.PathUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.poi.excel.ExcelUtil;

import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.topo.EtherTaskDto;
import com.prirarix.pctool.plugins.inspect.pojo.vo.LldpReportVo;
import com.prirarix.pctool.plugins.inspect.pojo.vo.TopoGraphVo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class TopoService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TopoService.class);

    /**
     * Matches names such as "GigabitEthernet 0/1" case-insensitively: group 1 is at least two
     * non-space characters before "Ethernet", then optional spaces, and group 2 is the rest of the
     * name.
     */
    private static final Pattern REG_ETHERNET = Pattern.compile("^(\\S{2,})Ethernet *(\\S+)$", Pattern.CASE_INSENSITIVE);

    private static final String LLDP_EXCEL_FILE_NAME = InspectNLSMessage.inspect_switch_LLDP_info_statistics_xlsx;

    /**
     * Static, so every caller shares it across tasks; a node id present here means its
     * device-model DTO was already emitted, and later edges will not add it to the node list
     * again.
     */
    private static final Map<String, EtherTaskDto.EtherTaskDeviceModelDto> DEVICE_MODEL_ID_MAP = new HashMap<>();

    @Inject
    private TaskPackageHistoryDao taskPackageHistoryDao;

    /**
     * 清空缓存的DEVICE_MODEL_ID_MAP数据
     */
    public void clearDeviceModelIdMap() {
        DEVICE_MODEL_ID_MAP.clear();
    }

    /**
     * Fails with a BusinessException before touching any report file when no history row exists
     * for packageId; otherwise it converts the loaded graph into one EtherTaskDto.
     */
    public EtherTaskDto loadLLDPDataFromReport4TaskDto(String packageId) {
        TaskPackageHistory history = taskPackageHistoryDao.getById(packageId);
        if (history == null) {
            throw new BusinessException(InspectNLSMessage.inspect_inspection_task_not_found);
        }
        TopoGraphVo topoGraphVo = loadTopoDataFromLLDP(packageId);

        EtherTaskDto.EtherTaskBaseDto etherTaskBaseDto = new EtherTaskDto.EtherTaskBaseDto(packageId, history.getTaskName(), 2,
                history.getTaskName(), history.getCustomerName());

        // Collectors.toMap throws IllegalStateException on duplicate keys, so node ids must be
        // unique; buildTopoData gives each node a fresh snowflake id.
        Map<String, TopoGraphVo.Node> nodeIdsMap = topoGraphVo.getNodes().stream()
                .collect(Collectors.toMap(TopoGraphVo.Node::getId, v -> v));
        List<EtherTaskDto.EtherTaskDeviceModelDto> nodeList = new ArrayList<>();
        List<EtherTaskDto.EtherTaskTopoRelationNodesDto> relationList = new ArrayList<>();
        List<EtherTaskDto.EtherTaskTopoRelationEdgesDto> edgeList = new ArrayList<>();
        List<EtherTaskDto.EtherTaskDevicePortDto> portList = CollUtil.newArrayList();
        // Per edge: one edge DTO, two relation DTOs and two port DTOs. For example, edges A-B, B-C
        // and A-C with an empty cache give 3 edge DTOs, 6 relations, 6 ports and 3 device models.
        topoGraphVo.getEdges().forEach(edge -> {

            // 拓扑边
            EtherTaskDto.EtherTaskTopoRelationEdgesDto edgeDto = new EtherTaskDto.EtherTaskTopoRelationEdgesDto();
            // The DTO gets its own snowflake id, while setEdge stores the graph edge id; the
            // relation DTOs below use that same edge id, which links them to this edge.
            edgeDto.setId(IdUtil.getSnowflakeNextIdStr());
            edgeDto.setTaskId(packageId);
            edgeDto.setEdge(edge.getId());
            edgeDto.setEdgeShapeAttr(JSONUtil.toJsonStr(edge.getStyle()));
            edgeDto.setEdgeShapeLabel(InspectNLSMessage.inspect_default);
            edgeList.add(edgeDto);

            // 关联数据-源点
            TopoGraphVo.Node sourceNode = nodeIdsMap.get(edge.getSource());
            // Endpoints are looked up by id in nodeIdsMap, so every edge source and target id must
            // appear in the graph's node list.
            if (!DEVICE_MODEL_ID_MAP.containsKey(sourceNode.getId())) {
                nodeList.add(fillDeviceModelDto(packageId, sourceNode));
            }
            relationList.add(fillNodesDto(packageId, edge.getId(), sourceNode, edge.getSourcePort()));
            // Added for every edge endpoint, so a device on three edges yields three port DTOs,
            // while its device-model DTO is added once.
            portList.add(fillDevicePortDto(packageId, sourceNode));

            // 关联数据-目标点
            TopoGraphVo.Node targetNode = nodeIdsMap.get(edge.getTarget());
            if (!DEVICE_MODEL_ID_MAP.containsKey(targetNode.getId())) {
                nodeList.add(fillDeviceModelDto(packageId, targetNode));
            }
            relationList.add(fillNodesDto(packageId, edge.getId(), targetNode, edge.getTargetPort()));
            portList.add(fillDevicePortDto(packageId, targetNode));

        });

        return new EtherTaskDto(etherTaskBaseDto, nodeList, relationList, edgeList, portList);
    }

    /**
     * Builds a port record that identifies the device by node id and model, with a port count
     * fixed at 1.
     */
    private EtherTaskDto.EtherTaskDevicePortDto fillDevicePortDto(String taskId,
                                                                  TopoGraphVo.Node node) {
        EtherTaskDto.EtherTaskDevicePortDto devicePortDto = new EtherTaskDto.EtherTaskDevicePortDto();
        devicePortDto.setTaskId(taskId);
        devicePortDto.setDeviceModelId(node.getId());
        devicePortDto.setDeviceModel(node.getDeviceModel());
        devicePortDto.setPortNum(1);
        return devicePortDto;
    }

    /**
     * Ties one endpoint to an edge through the edge id and records the port label used on that
     * side of the link.
     */
    private EtherTaskDto.EtherTaskTopoRelationNodesDto fillNodesDto(String taskId, String edgeId,
                                                                    TopoGraphVo.Node node, String port) {
        EtherTaskDto.EtherTaskTopoRelationNodesDto nodeDto = new EtherTaskDto.EtherTaskTopoRelationNodesDto();
        nodeDto.setTaskId(taskId);
        nodeDto.setEdge(edgeId);
        nodeDto.setDeviceModelId(node.getId());
        nodeDto.setDeviceModel(node.getDeviceModel());
        nodeDto.setPort(port);
        return nodeDto;
    }

    /**
     * 根据节点构建设备模型数据, 并记录到缓存中
     */
    private EtherTaskDto.EtherTaskDeviceModelDto fillDeviceModelDto(String taskId, TopoGraphVo.Node node) {
        EtherTaskDto.EtherTaskDeviceModelDto etherTaskDeviceModelDto = new EtherTaskDto.EtherTaskDeviceModelDto();
        etherTaskDeviceModelDto.setTaskId(taskId);
        etherTaskDeviceModelDto.setDeviceModel(node.getDeviceModel());

        // 节点id
        etherTaskDeviceModelDto.setDeviceModelId(node.getId());

        // 设备型号
        etherTaskDeviceModelDto.setDeviceModel(node.getDeviceModel());

        // 设备类型
        etherTaskDeviceModelDto.setDeviceType(node.getNodeType());

        // 设备形态
        etherTaskDeviceModelDto.setDeviceForm(node.getDeviceForm());

        // 设备名称
        etherTaskDeviceModelDto.setDeviceName(node.getDeviceName());

        // 设备位置
        etherTaskDeviceModelDto.setDeviceLocation(node.getDeviceLocation());

        // 设备IP
        etherTaskDeviceModelDto.setDeviceIp(node.getDeviceIp());

        // 拓扑布局
        etherTaskDeviceModelDto.setX(node.getX());
        etherTaskDeviceModelDto.setY(node.getY());

        // 按节点id记录设备模型
        DEVICE_MODEL_ID_MAP.put(node.getId(), etherTaskDeviceModelDto);

        // The returned object is the same instance just stored in DEVICE_MODEL_ID_MAP, so the
        // caller's list and the cache share it.
        return etherTaskDeviceModelDto;
    }

    /**
     * Uses the cached BSON file when it can be read and marks it "bson". If reading fails, the
     * file is logged, deleted and rebuilt from the Excel report, then saved again.
     */
    private TopoGraphVo loadTopoDataFromLLDP(String packageId) {
        File taskPackagesDir = InspectPathUtilsExt.getTaskPackagesDir();
        Path report = Paths.get(taskPackagesDir.getPath(), packageId, "reports", InspectNLSMessage.inspect_lldp_info_v2);
        // Serialises the existence check, read and deletion on this instance; the Excel parsing
        // and the save below run outside the lock.
        synchronized (this) {
            if (Files.exists(report)) {
                try {
                    TopoGraphVo vo = BsonUtils.readFormBsonFile(report.toFile(), TopoGraphVo.class);
                    vo.setDataFrom("bson");
                    return vo;
                } catch (IOException e) {
                    LOGGER.error(InspectNLSMessage.inspect_read_topology_failed, e);
                    PathUtil.del(report);
                }
            }
        }

        List<LldpReportVo> vos = loadLLDPDataFromReport(packageId);
        if (vos.isEmpty()) {
            // 未解析到数据时抛出异常
            throw new BusinessException(InspectNLSMessage.inspect_no_topology_data);
        }
        TopoGraphVo vo = buildTopoData(vos);
        // Either count above 5000 rejects the graph, for example 5001 nodes with only 10 edges.
        // The exception comes before saveToBsonFile, so nothing is cached and every later call
        // parses the Excel file again.
        if (vo.getNodes().size() > 5000 || vo.getEdges().size() > 5000) {
            // 如果节点过多, 则不保存到文件中
            throw new BusinessException(InspectNLSMessage.inspect_topology_nodes_exceeded);
        }
        vo.setDataFrom("excel");
        saveToBsonFile(packageId, vo);
        return vo;
    }

    /**
     * Reads the LLDP statistics sheet by SAX, takes the first row as headers and finds the five
     * needed columns by header text. It returns one LldpReportVo per distinct row, in sheet order.
     */
    public List<LldpReportVo> loadLLDPDataFromReport(String packageId) {
        File taskPackagesDir = InspectPathUtilsExt.getTaskPackagesDir();
        Path report = Paths.get(taskPackagesDir.getPath(), packageId, "reports", LLDP_EXCEL_FILE_NAME);

        // 读取excel文件
        List<String> headers = new ArrayList<>();
        List<String[]> rows = new ArrayList<>();
        ExcelUtil.readBySax(report.toFile(), InspectNLSMessage.inspect_LLDP_info_statistics, (sheet, rowIndex, cells) -> {
            // Null cells become "" and every value is trimmed, so a header matches even with stray
            // spaces around it; the isEmpty check lets only the first row 0 become the header.
            if (rowIndex == 0 && headers.isEmpty()) {
                List<String> strings = cells.stream().map(it -> it == null ? "" : it.toString().trim())
                        .collect(Collectors.toList());
                headers.addAll(strings);
                return;
            }
            rows.add(cells.stream().map(it -> it == null ? "" : it.toString().trim()).toArray(String[]::new));
        });

        // 字段查找映射
        int sourceDeviceNameIndex = headers.indexOf(InspectNLSMessage.inspect_device_name_exclamation);
        int sourceDeviceIpIndex = headers.indexOf(InspectNLSMessage.inspect_ip_address);
        int sourcePortIndex = headers.indexOf(InspectNLSMessage.inspect_local_port);
        int targetDeviceNameIndex = headers.indexOf("System name");
        int targetPortIndex = headers.indexOf("Port ID");
        // Any of the five headers missing means the sheet cannot be mapped, so the whole read
        // fails instead of returning partial data.
        if (sourceDeviceNameIndex == -1 || sourceDeviceIpIndex == -1 || sourcePortIndex == -1
                || targetDeviceNameIndex == -1 || targetPortIndex == -1) {
            throw new BusinessException(
                    InspectNLSMessage.inspect_switch_LLDP_info_statistics_xlsx_backslash + "table format error!");
        }

        // 解析excel数据
        Set<LldpReportVo> dup = new HashSet<>();
        List<LldpReportVo> voList = new ArrayList<>(rows.size());
        for (String[] row : rows) {
            LldpReportVo vo = new LldpReportVo();
            vo.setSourceDeviceName(row[sourceDeviceNameIndex]);
            vo.setSourceDeviceIp(row[sourceDeviceIpIndex]);
            vo.setSourcePort(row[sourcePortIndex]);
            vo.setTargetDeviceName(row[targetDeviceNameIndex]);
            vo.setTargetPort(row[targetPortIndex]);
            // Uniqueness depends on LldpReportVo's equals and hashCode; the first occurrence is
            // kept and repeats are skipped.
            if (dup.contains(vo)) {
                continue;
            }
            dup.add(vo);
            voList.add(vo);
        }

        return voList;
    }

    /**
     * Makes two passes over the rows. The first creates one node per distinct source device name,
     * with that row's IP. The second reuses those nodes for targets, adds nodes for targets never
     * seen as sources, and adds edges, dropping links already present in either direction.
     */
    public TopoGraphVo buildTopoData(List<LldpReportVo> lldpReportVos) {
        TopoGraphVo topoGraphVo = new TopoGraphVo();
        topoGraphVo.setZoom(1D);
        topoGraphVo.setEdges(new ArrayList<>());
        topoGraphVo.setNodes(new ArrayList<>());

        List<TopoGraphVo.Node> nodes = topoGraphVo.getNodes();
        List<TopoGraphVo.Edge> edges = topoGraphVo.getEdges();

        Map<String, TopoGraphVo.Node> nodeMap = new HashMap<>();
        Map<String, TopoGraphVo.Edge> edgeMap = new HashMap<>();

        int id = 0;
        for (LldpReportVo lldpReportVo : lldpReportVos) {
            // 设置源点
            String leftKey = lldpReportVo.getSourceDeviceName();
            TopoGraphVo.Node leftNode = nodeMap.get(leftKey);
            if (leftNode == null) {

                leftNode = new TopoGraphVo.Node();
                leftNode.setId(IdUtil.getSnowflakeNextIdStr());
                leftNode.setLabel(lldpReportVo.getSourceDeviceName());
                leftNode.setDeviceName(lldpReportVo.getSourceDeviceName());
                leftNode.setDeviceIp(lldpReportVo.getSourceDeviceIp());
                nodes.add(leftNode);
                nodeMap.put(leftKey, leftNode);
            }
        }

        // Runs after all source nodes exist, so a device listed as a target before its own source
        // row still maps to the node that carries its IP.
        for (LldpReportVo lldpReportVo : lldpReportVos) {
            // 设置源点
            String leftKey = lldpReportVo.getSourceDeviceName();
            TopoGraphVo.Node leftNode = nodeMap.get(leftKey);

            // 设置目标点
            String rightKey = lldpReportVo.getTargetDeviceName();
            TopoGraphVo.Node rightNode = nodeMap.get(rightKey);
            if (rightNode == null) {
                rightNode = new TopoGraphVo.Node();
                rightNode.setId(IdUtil.getSnowflakeNextIdStr());
                rightNode.setLabel(lldpReportVo.getTargetDeviceName());
                rightNode.setDeviceName(lldpReportVo.getTargetDeviceName());
                rightNode.setDeviceIp(lldpReportVo.getTargetDeviceIp());
                nodes.add(rightNode);
                nodeMap.put(rightKey, rightNode);
            }

            TopoGraphVo.Edge edge = new TopoGraphVo.Edge();
            edge.setId(IdUtil.getSnowflakeNextIdStr());
            edge.setSource(leftNode.getId());
            edge.setTarget(rightNode.getId());
            edge.setSourcePort(getPortLabel(lldpReportVo.getSourcePort()));
            edge.setTargetPort(getPortLabel(lldpReportVo.getTargetPort()));
            // The map stores the reversed key, which covers both duplicate cases. A port x to B
            // port y stores "B#y#A#x". A later row B y to A x matches on its forward key, and a
            // repeat of A x to B y matches on its reversed key, so both are skipped.
            String edgeKey = edge.getSource() + "#" + edge.getSourcePort() + "#" + edge.getTarget() + "#" + edge.getTargetPort();
            if (!edgeMap.containsKey(edgeKey)) {
                edgeKey = edge.getTarget() + "#" + edge.getTargetPort() + "#" + edge.getSource() + "#" + edge.getSourcePort();
                if (!edgeMap.containsKey(edgeKey)) {
                    edges.add(edge);
                    edgeMap.put(edgeKey, edge);
                }
            }
        }
        // 默认边样式
        TopoGraphVo.bindEdgeShapeStyle(TopoGraphVo.getDefaultShape(), edges);
        // Every edge now has the default shape style; loadLLDPDataFromReport4TaskDto later
        // serialises that style to JSON for each edge DTO.
        return topoGraphVo;
    }

    /**
     * Shortens Ethernet port names to the first letter in upper case plus the second character
     * plus the number. "GigabitEthernet0/1" becomes "Gi0/1" and "XGigabitEthernet0/0/1" becomes
     * "XG0/0/1". Names without at least two characters before "Ethernet", such as "Ethernet0/1",
     * are returned unchanged.
     */
    private static String getPortLabel(String port) {
        if (port == null) return null;

        Matcher matcher = REG_ETHERNET.matcher(port);
        if (matcher.matches()) {
            String h = matcher.group(1);
            String p = matcher.group(2);
            return Character.toString(h.charAt(0)).toUpperCase() + port.charAt(1) + p;
        }
        return port;
    }

    /**
     * A write failure is only logged, and the file is deleted so that whatever the failed write
     * left is not read back as cache; the caller still returns the in-memory graph.
     */
    private void saveToBsonFile(String packageId, TopoGraphVo vo) {
        if (vo == null) return;
        File taskPackagesDir = InspectPathUtilsExt.getTaskPackagesDir();
        Path report = Paths.get(taskPackagesDir.getPath(), packageId, "reports", InspectNLSMessage.inspect_lldp_info_v2);
        try {
            BsonUtils.saveToBsonFile(report.toFile(), vo);
        } catch (IOException e) {
            LOGGER.error(InspectNLSMessage.inspect_export_topology_data_failed, e);
            PathUtil.del(report);
        }
    }

}
