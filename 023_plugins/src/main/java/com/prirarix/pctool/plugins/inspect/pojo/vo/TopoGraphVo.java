/*
 * Holds a topology graph for display: view settings, a node list and an edge list, with nested
 * node, edge and edge-style types. getDefaultShape builds a style map keyed by two-letter port
 * prefixes plus "Default". bindEdgeShapeStyle takes such a map and sets each edge's style from the
 * prefixes of its two port names. Because the map is passed in, callers can change entries before
 * binding.
 */
package com.prirarix.pctool.plugins.inspect.pojo.vo;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
public class TopoGraphVo {
    private Double zoom;
    private Double dx;
    private Double dy;
    private String dataFrom;
    private Integer parallelEdgeWidth;
    private List<Node> nodes;
    private List<Edge> edges;

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Node {
        private String id;
        private Double x;
        private Double y;
        private String label;
        private String nodeType;//设备类型(核心、汇聚、接入)
        private String deviceName;
        private String deviceModel;
        private String deviceLocation;
        private String deviceForm;
        private String deviceIp;
    }

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Edge {
        private String id;
        private String source;
        private String target;
        private String label;
        private String sourcePort;
        private String targetPort;
        /**
         * Unset unless given to the builder or setter; bindEdgeShapeStyle overwrites it for every
         * edge it processes.
         */
        private EdgeShapeStyle style;
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class EdgeShapeStyle {
        private String label;
        private String stroke;// 线段颜色
        private String dashed; // 线类型
        private Integer lineWidth; // 线宽度
        private Integer[] lineDash;
    }

    /**
     * Returns a new mutable HashMap on every call, so one caller's changes don't reach another.
     * Every entry is solid, with a null line width and lineDash {-1}; only the label and colour
     * differ.
     */
    public static Map<String, EdgeShapeStyle> getDefaultShape() {
        Map<String, EdgeShapeStyle> map = new HashMap<>();
        map.put("Hu", new EdgeShapeStyle(InspectNLSMessage.inspect_100g_cable, "#ff0000", "solid", null, new Integer[]{-1}));
        map.put("Fo", new EdgeShapeStyle(InspectNLSMessage.inspect_40g_cable, "#ff8a26", "solid", null, new Integer[]{-1}));
        map.put("TF", new EdgeShapeStyle(InspectNLSMessage.inspect_25g_cable, "#0300b9", "solid", null, new Integer[]{-1}));
        map.put("Te", new EdgeShapeStyle(InspectNLSMessage.inspect_10g_cable, "#497700", "solid", null, new Integer[]{-1}));
        map.put("Gi", new EdgeShapeStyle(InspectNLSMessage.inspect_1000m_cable, "#5589ff", "solid", null, new Integer[]{-1}));
        map.put("Fa", new EdgeShapeStyle(InspectNLSMessage.inspect_100m_cable, "#14cb22", "solid", null, new Integer[]{-1}));
        map.put("Et", new EdgeShapeStyle(InspectNLSMessage.inspect_10m_cable, "#005907", "solid", null, new Integer[]{-1}));
        map.put("Default", new EdgeShapeStyle(InspectNLSMessage.inspect_default, "#3f85ed", "solid", null, new Integer[]{-1}));
        return map;
    }

    /**
     * 对顺序表列表中的边进行样式绑定,如果两边的接口顺序相同，则取值该顺序，否则，取速率低的，取不到时，取默认值
     */
    public static void bindEdgeShapeStyle(Map<String, EdgeShapeStyle> shapeMap, Collection<Edge> edges) {
        // Position in this list is the ranking: the port whose prefix has the larger index decides
        // the style, so for any pair the later-listed prefix wins.
        List<String> speed = Arrays.asList("Hu", "Fo", "TF", "Te", "Gi", "Fa", "Et");
        // Fallback used when the map has no "Default" entry; it has the same values as the
        // "Default" entry from getDefaultShape.
        EdgeShapeStyle defaultStyle = shapeMap.getOrDefault("Default", new EdgeShapeStyle(InspectNLSMessage.inspect_default, "#3f85ed", "solid", null, new Integer[]{-1}));
        for (Edge edge : edges) {
            String sourcePort = edge.getSourcePort();
            String targetPort = edge.getTargetPort();
            // Only the first two characters are compared, and a name of two or fewer characters is
            // used whole. Example: "Te1/0/1" gives "Te" (index 3) and "Gi0/1" gives "Gi" (index
            // 4).
            String source = sourcePort.length() > 2 ? sourcePort.substring(0, 2) : sourcePort;
            String target = targetPort.length() > 2 ? targetPort.substring(0, 2) : targetPort;
            int sourceIndex = speed.indexOf(source);
            int targetIndex = speed.indexOf(target);
            // If either prefix is not in the list, such as "Vl" from "Vl10", the edge gets the
            // default style even when the other side is known.
            if (sourceIndex != -1 && targetIndex != -1) {
                // Equal indexes also take this branch and get the shared prefix's style; in the
                // example above, 3 <= 4 picks "Gi".
                if (sourceIndex <= targetIndex) {
                    edge.setStyle(shapeMap.get(target));
                } else {
                    edge.setStyle(shapeMap.get(source));
                }
            } else {
                edge.setStyle(defaultStyle);
            }
        }
    }
}
