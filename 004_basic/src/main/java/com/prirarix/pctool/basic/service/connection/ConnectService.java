/*
 * Connects to a network device through a plugin's driver script, reads its model, versions, serial
 * number and vendor, and saves the result with a failure remark. The connect overloads all end in
 * the four-argument form, which optionally checks the device against the plugin library.
 * connectionTest tries the valid drivers one by one when the device has no plugin, and posts a
 * finished event. The static isCancel flag is shared by all instances. It stops the driver loop
 * and suppresses the dialogs, and every constructor resets it to false. The dispatchers wrap
 * devices in ConnectTestTask objects for the caller or for a ConnectTestManager.
 */
package com.prirarix.pctool.basic.service.connection;

import com.jcraft.jsch.JSchException;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.basic.exception.DeviceNotSupportException;
import com.prirarix.pctool.basic.exception.PasswordIncorrectException;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.connection.event.SingleTestFinishedEvent;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.basic.util.VoUtils;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.plugins.device.service.CollectService;
import com.prirarix.pctool.crt.template.plugin.domain.Driver;
import com.prirarix.pctool.crt.template.plugin.domain.Plugin;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class ConnectService {
    private final static Logger LOGGER = LoggerFactory.getLogger(ConnectService.class);
    /**
     * Default remark stored on the device, and the text shown by generatePrompt, for every login
     * failure except an SSH authentication failure.
     */
    private final static String ERROR_MSG = "设备连接失败：\n"
            + "1、"+ "确认设备型号是否支持巡检，可在首页->支持的设备列表查询;" + "\n"
            + "2、"+ "确认设备IP，端口号，用户名，密码是否正确，添加设备的时需要输入一致；" + "\n"
            + "3、"+ "使用SecureCRT等软件测试是否可以正常Telnet或者SSH到设备，可以的情况下才能添加设备巡检；" + "\n"
            + "4、"+ "防火墙设备请先使用SecureCRT登录后配置如下命令：" + "\n"
            + "  print cliovrd enabl4e " + "\n"
            + "  exit" + "\n"
            + "  然后使用命令：" + "\n"
            + "  exe oeminfo read" + "\n"
            + "  验证是否正确返回序列号。";
    @Inject
    private DeviceService deviceService;
    /**
     * Creating any ConnectService resets this to false, which clears a cancel set earlier by
     * another instance.
     */
    public static boolean isCancel = false;

    public ConnectService() {
        isCancel = false;
    }

    public ConnectService(DeviceService deviceService) {
        this.deviceService = deviceService;
        isCancel = false;
    }

    /**
     * Connect 设备连接
     *
     * @param pluginId 插件Id
     * @param device   设备信息
     * @return Device
     * @throws PctoolException             连接失败异常
     * @throws PasswordIncorrectException 密码错误异常
     * @throws Exception                  异常
     */
    public Device connect(String pluginId, Device device) throws PasswordIncorrectException, PctoolException, Exception {
        // Strict matching against the plugin library is on by default.
        return connect(pluginId, device, null, true);
    }

    /**
     * Connect 设备连接
     *
     * @param pluginId 插件Id
     * @param device   设备信息
     * @param stringReceivedListener 返回字符的监听接口
     * @return Device
     * @throws PctoolException             连接失败异常
     * @throws PasswordIncorrectException 密码错误异常
     * @throws Exception                  异常
     */
    public Device connect(String pluginId, Device device, StringReceivedListener stringReceivedListener)
            throws PasswordIncorrectException, PctoolException, Exception {
        return connect(pluginId, device, stringReceivedListener, true);
    }

    /**
     * Connect 设备连接
     *
     * @param pluginId 插件Id
     * @param deviceVo 设备信息
     * @param stringReceivedListener 返回字符的监听接口
     * @return DeviceVo
     * @throws PctoolException            连接失败异常
     * @throws PasswordIncorrectException 密码错误异常
     * @throws Exception                  异常
     */
    public DeviceVo connect(String pluginId, DeviceVo deviceVo, StringReceivedListener stringReceivedListener)
            throws PasswordIncorrectException, PctoolException, Exception {
        // Converts the VO to an entity and back around the strict connect, so the device is still
        // saved to the database.
        Device device = VoUtils.toDevice(deviceVo);
        device = connect(pluginId, device, stringReceivedListener, true);
        return VoUtils.toDeviceVo(device);
    }

    /**
     * Connect 设备连接
     *
     * @param pluginId 插件Id
     * @param device   设备信息
     * @param stringReceivedListener 返回字符的监听接口
     * @param strict   是否检查设备是否在设备库
     * @return Device
     * @throws PctoolException             连接失败异常
     * @throws PasswordIncorrectException 密码错误异常
     * @throws Exception                  异常
     */
    public Device connect(String pluginId, Device device, StringReceivedListener stringReceivedListener, boolean strict)
            throws PasswordIncorrectException, PctoolException, Exception {
        String defaultMsg = ERROR_MSG;
        //连接错误时，返回给用户的错误信息
        String errorMsg = "";
        CollectService collectService = null;
        boolean isLogined = false;
        try {
            String collectHeaderScript = PluginLoaderUtils.getPluginLoaderExt().getCollectHeaderScript(pluginId);
            String driverScript = PluginLoaderUtils.getPluginLoaderExt().getDriver(pluginId).getScript();

            collectService = new CollectService(new URI(device.getUri()));
            collectService.loadHeaderScript(collectHeaderScript);
            if(stringReceivedListener!=null){
                collectService.addStringReceviedListener(stringReceivedListener);
            }
            try {
                isLogined = collectService.login(driverScript);
            } catch (Exception e) {
                // Only an exception whose cause's cause is exactly JSchException and says "Auth
                // fail" counts as a wrong password; subclasses and other failures get the default
                // message.
                if (e.getCause() != null && e.getCause().getCause() != null
                        && e.getCause().getCause().getClass() == JSchException.class
                        && e.getCause().getCause().getMessage().contains("Auth fail")) {
                    errorMsg = "ssh连接密码不正确";
                    throw new PasswordIncorrectException(errorMsg);
                }
                errorMsg = defaultMsg;
                throw new PctoolException(errorMsg);
            }
            // A login that returns false without throwing is treated like a generic connection
            // failure.
            if (!isLogined) {
                errorMsg = defaultMsg;
                throw new PctoolException(errorMsg);
            }

            DeviceInfo deviceInfo = collectService.getDeviceInfo(driverScript);
            device.setModel(deviceInfo.getModel());
            device.setHardwareVersion(deviceInfo.getHardwareVersion());
            device.setSoftwareVersion(deviceInfo.getSoftwareVersion());
            String matchPlugin = pluginId;
            // In strict mode the plugin is chosen again from the model and versions just read, and
            // a device with no match is rejected; otherwise the given pluginId is used as it is.
            if (strict) {
                matchPlugin = PluginLoaderUtils.getPluginLoaderExt().findPlugin(device.getModel(),
                        device.getHardwareVersion(), device.getSoftwareVersion());
                if (matchPlugin == null) {
                    errorMsg = "暂不支持该型号，请使用质检表进行巡检！";
                    throw new DeviceNotSupportException(errorMsg);
                }
            }
            device.setName(deviceInfo.getName());
            device.setType(DeviceType.get(deviceInfo.getType()));
            // 重新获取序列号信息 这里只加了新一代防火墙的特例，其他暂无
            if("prirarix_NEW_NGFW".equals(matchPlugin) && (StringUtils.isBlank(deviceInfo.getSerialNumber()) || deviceInfo.getSerialNumber().contains(" "))){
                isLogined = collectService.login(driverScript);
                deviceInfo = collectService.getDeviceInfo(driverScript);
            }
            // May show a dialog when the serial number is still blank or contains a space.
            checkSerialNumber(device.getIp(), matchPlugin, deviceInfo.getSerialNumber());
            device.setSerialNumber(deviceInfo.getSerialNumber());
            device.setVendorId(deviceInfo.getVendorId());

            // Overrides the type set from the device info with the type the matched plugin
            // supports.
            int value = PluginLoaderUtils.getPluginLoaderExt().getPlugin(matchPlugin).getSupportedDeviceType()
                    .getValue();
            device.setType(DeviceType.get(value));
            device.setPluginId(matchPlugin);
            device.setLastState(DeviceState.ONLINE);
            // On success the session is logged out here; on the exception paths it is logged out in finally.
            if(collectService != null){
                // Clearing the flag after a successful logout stops the finally block from logging
                // out a second time.
                collectService.logout();
                isLogined = false;
            }
        } finally {
            // The device is saved on success and failure alike, with its remark; a logout here
            // happens only when login succeeded but a later step threw.
            device.setStateRemark(errorMsg);
            deviceService.updateByPrimaryKey(device);
            if (isLogined) {
                collectService.logout();
            }
        }
        return device;
    }

    public List<Driver> getValidDriverList() {
        // 过滤掉不支持的驱动
        Map<String, Driver> validDriverMap = new HashMap<>();
        List<Plugin> pluginList = PluginLoaderUtils.getPluginLoaderExt().getPluginList();
        for (Plugin plugin : pluginList) {
            // Plugins that list no supported devices are skipped; keying by plugin id leaves one
            // driver per plugin before the stream filter below.
            if (plugin.getSupportedDevices().size() > 0) {
                validDriverMap.put(plugin.getId(), PluginLoaderUtils.getPluginLoaderExt().getDriver(plugin.getId()));
            }
        }
        List<Driver> driverList = new ArrayList<>();
        for (Driver driver : validDriverMap.values()) {
            driverList.add(driver);
        }
        // Only drivers whose vendor is "prirarix" are kept, with duplicates removed and sorted by
        // Driver's natural ordering; drivers are first keyed by plugin id, so each plugin
        // contributes one.
        driverList = driverList.stream().filter(p -> p.getSupportedVendor().equals("prirarix")).distinct().sorted().collect(Collectors.toList());
        return driverList;
    }

    /**
     * connectionTest 当前连接的测试方法，只限于测试
     *
     * @param device
     * @return device
     */
    public Device connectionTest(Device device) {
        // With no plugin set, drivers are tried in sorted order: success marks the device ONLINE,
        // an unsupported model or a wrong password marks it OFFLINE and stops, and any other error
        // marks it OFFLINE and tries the next driver.
        if (!StringUtils.isNotBlank(device.getPluginId())) {
            List<Driver> driverList = getValidDriverList();
            for (Driver driver : driverList) {
                if (isCancel) {
                    break;
                }
                String pluginId = PluginLoaderUtils.getPluginLoaderExt().getPluginByDriver(driver.getId());
                try {
                    // Each failed attempt has already saved the device with its remark through
                    // connect's finally block.
                    device = connect(pluginId, device,null, true);
                    device.setLastState(DeviceState.ONLINE);
                    break;
                } catch (DeviceNotSupportException | PasswordIncorrectException e) {
                    LOGGER.error("型号不支持：IP:{}使用的插件{}", device.getIp(), pluginId, e.getMessage(), e);
                    device.setLastState(DeviceState.OFFLINE);
                    break;
                } catch (Exception e) {
                    LOGGER.error("自动匹配测试结果：IP:{}使用的插件{}", device.getIp(), pluginId, e.getMessage(), e);
                    device.setLastState(DeviceState.OFFLINE);
                }
            }
        } else {
            try {
                // A known plugin is used without library matching; connect sets ONLINE itself, so
                // only failure needs the OFFLINE state here.
                device = connect(device.getPluginId(), device, null, false);
            } catch (Exception e) {
                device.setLastState(DeviceState.OFFLINE);
            }
        }
        // Posted once per call whatever the outcome, including a cancelled loop or an empty driver
        // list.
        EventBusUtils.getEventBus().post(new SingleTestFinishedEvent(device));
        return device;
    }

    //序列号为空或含空格时弹框提示
    private void checkSerialNumber(String ip, String matchPlugin, String serialNumber) {
	    //手动关闭不显示
        if ((!isCancel) && (StringUtils.isBlank(serialNumber) || serialNumber.contains(" "))) {
            DialogUtils.infoWithMoreTextArea("防火墙设备请先在CRT中配置如下命令：\r\nprint\u00a0cliovrd\u00a0enabl4e\r\nexit\r\n然后使用命令：\r\nexe oeminfo read\r\n验证是否正确返回序列号\n若您不需要进行日志上传，则不影响使用！");
        }
    }

    public ConnectTestTask connectionTestDispatcher(DeviceService deviceService, DeviceVo deviceVo) {
        List<DeviceVo> deviceVoList = new ArrayList<>();
        deviceVoList.add(deviceVo);
        // Returns an unstarted task for the converted device; the caller decides when to run it.
        ConnectTestTask connectionTest = new ConnectTestTask(deviceService, VoUtils.toDevice(deviceVo));
        return connectionTest;
    }

    public ConnectTestManager connectionTestDispatcher(DeviceService deviceService, List<DeviceVo> deviceVoList,
                                                       ConnectTestManager connectionTestManager) {
        for (DeviceVo deviceVo : deviceVoList) {
            try {
                // A device that fails to convert or enqueue is logged and skipped, so the others
                // are still added before start is called once.
                ConnectTestTask connectionTest = new ConnectTestTask(deviceService, VoUtils.toDevice(deviceVo));
                connectionTestManager.addConnectionTest(connectionTest);
            } catch (Exception exp) {
                LOGGER.error("", exp);
            }
        }
        connectionTestManager.start();
        return connectionTestManager;
    }

    public void generatePrompt() {
        // The default connection-failure help is shown only while no cancel has been requested.
        if (!isCancel) {
            DialogUtils.infoWithMoreTextArea(ERROR_MSG);
        }
    }
}
