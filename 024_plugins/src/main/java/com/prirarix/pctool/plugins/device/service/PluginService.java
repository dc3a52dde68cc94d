/*
 * Runs a manual test connection for a device through a new ConnectService, loading the device's
 * machine agent first when the device names one. The current ConnectService is kept in a field
 * shared by both methods, so cancelManualTestConnection closes the connection that the most recent
 * test started and clears the field.
 */
package com.prirarix.pctool.plugins.device.service;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.crt.event.StringReceivedListener;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class PluginService {
    private static final Logger LOGGER =  LoggerFactory.getLogger(PluginService.class);

    @Inject
    private MachineAgentDao machineAgentDao;
    @Inject
    private StatisticsService statisticsService;

    private ConnectService manConnectService;

    public Device manualTestConnection(String pluginId, Device device, StringReceivedListener stringReceivedListener) throws Exception {
        manConnectService = new ConnectService();
        MachineAgent agent = null;
        // A blank machineAgentId leaves the agent null when it is passed to connect.
        if (StringUtils.isNotBlank(device.getMachineAgentId())) {
            agent = machineAgentDao.getAgentById(device.getMachineAgentId());
        }

        return manConnectService.connect(pluginId, device, agent, stringReceivedListener, false);
    }

    public void cancelManualTestConnection() {
        // Calling cancel with no test started, or calling it twice, does nothing, because the
        // field is cleared after close.
        if (manConnectService != null) {
            manConnectService.close();
            manConnectService = null;
        }
    }
}
