/*
 * Records one row of remote-connection history and chooses the path of that session's log file.
 * saveRemoteHistory names the file from the current time, protocol and agent host under the bridge
 * log directory. It then stores a RemoteHistory with a random id, a display protocol name, the
 * agent id and the current user through the DAO, and returns the File for the caller to open.
 */
package com.prirarix.pctool.toolkit.bridge.service;

import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.dao.RemoteHistoryDao;
import com.prirarix.pctool.toolkit.bridge.entity.RemoteHistory;
import com.prirarix.pctool.toolkit.bridge.util.BridgePathUtils;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class RemoteHistoryService {
    @Inject
    private RemoteHistoryDao remoteHistoryDao;

    @Inject
    private UserService userService;

    /**
     * 保存历史记录
     */
    public File saveRemoteHistory(ConnectBean connectBean) {
        // The timestamp has second precision, so the name looks like
        // <yyyyMMddHHmmss>-shell-<agentHost>.log for a SHELL connection.
        String date = DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
        File logFile = new File(BridgePathUtils.getBridgeLogDir() + File.separator + date + "-" + connectBean.getProtocol().toString().toLowerCase() + "-" + connectBean.getAgentLocalHost() + ".log");

        //保存了mbsAgent的连接日志
        RemoteHistory remoteHistory = new RemoteHistory();
        remoteHistory.setId(UUID.randomUUID().toString());
        remoteHistory.setIp(connectBean.getAgentLocalHost());
        // The stored protocol is the display name from getProtocolName, not the lower-case enum
        // text used in the file name.
        String protocol = getProtocolName(connectBean.getProtocol().toString());
        remoteHistory.setProtocol(protocol);
        remoteHistory.setRemoteId(connectBean.getAgentId());
        remoteHistory.setLogName(logFile.getName());
        // getLoginUserOrDefault means a user id is recorded even when nobody is logged in.
        remoteHistory.setUserId(userService.getLoginUserOrDefault().getId());
        remoteHistoryDao.insert(remoteHistory);
        return logFile;
    }

    private String getProtocolName(String protocolStr) {
        // Enum.valueOf throws IllegalArgumentException for text that names no ProtocolEnum
        // constant; protocols without a case here are stored in lower case.
        switch (ProtocolEnum.valueOf(protocolStr.toUpperCase())) {
            case WDSP:
                return "远程桌面";
            case SHELL:
                return "cmd";
            case SFTP:
                return "文件传输";
            default:
                return protocolStr.toLowerCase();
        }
    }

}
