/*
 * Supplies a Chromium-embedded dialog with the topology graph of one task package and keeps the
 * dialog's edits to it. loadTopoData first tries a BSON file in the package's reports folder; if
 * that file is absent or unreadable, it builds the graph from the package's LLDP report rows. A
 * graph read from BSON, or one handed over through updateModel, is held in topoGraphVo. The node
 * position and edge width calls edit that held graph, and saveTopoFile writes it back to the same
 * BSON path. Methods that touch the field lock on this instance, so worker threads cannot
 * interleave reads and writes.
 */
package com.prirarix.pctool.plugins.inspect.controller.binder;

import cn.hutool.core.io.file.PathUtil;

import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.vo.LldpReportVo;
import com.prirarix.pctool.plugins.inspect.pojo.vo.TopoGraphVo;
import com.prirarix.pctool.plugins.inspect.service.TopoService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拓扑图对话框交互类
 */
public class TopoDialogBinder extends DefaultCefWindowBinder<CefDialog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TopoDialogBinder.class);

    /**
     * Names this package's folder under the task packages directory and is also the key used to
     * look up its history record.
     */
    private final String packageId;

    @Inject
    private TopoService topoService;

    @Inject
    private TaskPackageHistoryDao historyDao;

    /**
     * Stays null until a BSON load or updateModel sets it; while it is null, the update and save
     * methods return without doing anything.
     */
    private TopoGraphVo topoGraphVo;

    public TopoDialogBinder(String packageId) {
        this.packageId = packageId;
    }

    @CefMethod
    public TopoGraphVo loadTopoData() {
        File taskPackagesDir = InspectPathUtilsExt.getTaskPackagesDir();
        // Resolves to taskPackagesDir/packageId/reports/topo file name, the same path that
        // saveTopoFile writes.
        Path report = Paths.get(taskPackagesDir.getPath(), packageId, "reports", InspectNLSMessage.inspect_switch_LLDP_info_statistics_topo_file);
        // 这里加锁避免工作线程同时操作
        synchronized (this) {
            if (Files.exists(report)) {
                try {
                    TopoGraphVo vo = BsonUtils.readFormBsonFile(report.toFile(), TopoGraphVo.class);
                    vo.setDataFrom("bson");
                    // Keeps the loaded graph so later position and width updates, and
                    // saveTopoFile, act on the object the dialog received.
                    topoGraphVo = vo;
                    return vo;
                } catch (IOException e) {
                    LOGGER.error(InspectNLSMessage.inspect_read_topology_failed, e);
                    // The unreadable file is deleted, so this call and later ones fall through to
                    // rebuilding the graph from report data.
                    PathUtil.del(report);
                }
            }
        }

        List<LldpReportVo> vos = topoService.loadLLDPDataFromReport(packageId);
        if (vos.isEmpty()) {
            throw new BusinessException(InspectNLSMessage.inspect_no_topology_data);
        }
        TopoGraphVo vo = topoService.buildTopoData(vos);
        // A graph with more than 3000 nodes or more than 3000 edges is rejected; exactly 3000 of
        // each passes.
        if (vo.getNodes().size() > 3000 || vo.getEdges().size() > 3000) {
            throw new BusinessException(InspectNLSMessage.inspect_topology_nodes_exceeded);
        }
        // A graph built here is returned without being stored in topoGraphVo.
        vo.setDataFrom("excel");
        return vo;
    }

    @CefMethod
    public String getFilename() {
        TaskPackageHistory packageHistory = historyDao.getById(packageId);
        // Joins the customer name, the localized topology label and today's date in yyyy-MM-dd
        // form, then replaces characters not allowed in file names with underscores.
        String filename = packageHistory.getCustomerName() + InspectNLSMessage.inspect_topology + LocalDate.now();
        return FileUtils.replaceIllegalChars(filename, "_");
    }

    @CefMethod
    public synchronized void updateNodePosition(@CefParam("nodeId") String nodeId, @CefParam("x") double x, @CefParam("y") double y) {
        if (topoGraphVo == null) {
            return;
        }
        List<TopoGraphVo.Node> nodes = topoGraphVo.getNodes();
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        // Only the first node whose id matches is moved; an unknown id changes nothing.
        Optional<TopoGraphVo.Node> first = nodes.stream().filter(it -> Objects.equals(it.getId(), nodeId)).findFirst();
        first.ifPresent(node -> {
            node.setX(x);
            node.setY(y);
        });
    }

    @CefMethod
    public synchronized void updateParallelEdgeWidth(int parallelEdgeWidth) {
        if (topoGraphVo == null) {
            return;
        }
        topoGraphVo.setParallelEdgeWidth(parallelEdgeWidth);
    }

    @CefMethod
    public synchronized void updateModel(TopoGraphVo topoGraphVo) {
        this.topoGraphVo = topoGraphVo;
    }

    public synchronized void saveTopoFile() {
        if (topoGraphVo == null) {
            return;
        }
        File taskPackagesDir = InspectPathUtilsExt.getTaskPackagesDir();
        Path report = Paths.get(taskPackagesDir.getPath(), packageId, "reports", InspectNLSMessage.inspect_switch_LLDP_info_statistics_topo_file);
        try {
            // If writing fails, the file at this path is deleted so the next loadTopoData rebuilds
            // from report data.
            BsonUtils.saveToBsonFile(report.toFile(), topoGraphVo);
        } catch (IOException e) {
            LOGGER.error(InspectNLSMessage.inspect_export_topology_data_failed, e);
            PathUtil.del(report);
        }
    }
}
