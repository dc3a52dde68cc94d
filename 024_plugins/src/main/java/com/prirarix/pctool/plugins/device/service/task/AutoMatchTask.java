/*
 * Tries each valid driver in turn against one device in the background, pushing progress messages
 * and a percentage to the web window, until a connect result carries a non-blank plugin id. The
 * outcome is then written to the device table, a delayed data sync and an audit record are
 * started, and a BusinessException is thrown when no driver matched and the task was not
 * cancelled. The JavaFX Task lifecycle then runs succeeded, cancelled or failed, each of which
 * closes the shared ConnectService, sends final events and sets the RiipSendCache stop flag.
 */
package com.prirarix.pctool.plugins.device.service.task;

import com.beust.jcommander.internal.Maps;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.device.common.constants.DeviceConstants;
import com.prirarix.pctool.plugins.device.common.util.PluginLoaderUtils;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceEventEnum;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.service.ConnectService;
import com.prirarix.pctool.plugins.device.service.DataRoamingService;
import com.prirarix.pctool.crt.misc.RiipSendCache;
import com.prirarix.pctool.crt.template.plugin.domain.Driver;

import java.text.MessageFormat;
import java.util.List;

import javafx.concurrent.Task;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoMatchTask extends Task<Void> {
  private static final Logger LOGGER = LoggerFactory.getLogger(AutoMatchTask.class);
  /**
   * 引擎webView的Window
   */
  private final CefWindow window;
  /**
   * 事件触发模块
   */
  private final String eventModule;
  /**
   * 事件触发的事件
   */
  private final String eventName;
  /**
   * 设备信息
   */
  private final Device device;
  /**
   * mach 数据操作类
   */
  private final MachineAgentDao machineAgentDao;
  /**
   * 设备数据操作类
   */
  private final DeviceDao deviceDao;

  /**
   * 同步
   */
  private final DataRoamingService dataRoamingService;
  /**
   * 连接测试operate
   */
  private final StatisticsService statisticsService;

  /**
   * One ConnectService per task, reused for every driver attempt and closed by each terminal
   * handler.
   */
  private final ConnectService connectService = new ConnectService();
  /**
   * 构造器
   *
   * @param window - 引擎webView的Window
   * @param eventModule - 事件触发模块
   * @param eventName - 事件触发的事件
   * @param device - 设备信息
   * @param machineAgentDao - mach 数据操作类
   * @param deviceDao - 设备数据操作类
   * @param dataRoamingService - 同步
   * @param statisticsService - 连接测试operate
   */
  public AutoMatchTask(CefWindow window, String eventModule, String eventName, Device device,
      MachineAgentDao machineAgentDao, DeviceDao deviceDao, DataRoamingService dataRoamingService,
      StatisticsService statisticsService) {
    this.window = window;
    this.eventModule = eventModule;
    this.eventName = eventName;
    this.device = device;
    this.machineAgentDao = machineAgentDao;
    this.deviceDao = deviceDao;
    this.dataRoamingService = dataRoamingService;
    this.statisticsService = statisticsService;
  }

  @Override
  public Void call() throws BusinessException {
    boolean isComplete = false;
    // 获取所有设备驱动
    List<Driver> driverList;
    // getPluginId repeats this restful check, so the driver list and the plugin lookup stay
    // paired.
    if ("restful".equals(device.getProtocol())) {
      driverList = connectService.getValidRestfulDriverList();
    } else {
      driverList = connectService.getValidDriverList();
    }
    // 驱动总数
    int total = driverList.size();

    // 通知崭新设备正在尝试连接
    JfxCefUtils.dispatchEvent(window.getEngine(),
        new CustomEvent().setModule(eventModule).setEvent(eventName).setDetail(Maps
            .<Object>newHashMap("type", "linkMsg", "msg", DeviceNLSMessage.device_connect_testing)));

    // 结果对象定义
    Device newDevice = null;
    // 准备遍历驱动
    for (int i = 0; i < total; i++) {
      // Cancellation is checked before each driver; it sets isComplete so no exception is thrown,
      // but the persistence, sync and audit after the loop still run.
      if (isCancelled()) {
        isComplete = true;
        break;
      }
      Driver driver = driverList.get(i);
      // 通知驱动尝试连接
      JfxCefUtils.dispatchEvent(window.getEngine(), new CustomEvent().setModule("device")
          .setEvent(eventName)
          .setDetail(Maps.<Object>newHashMap("type", "linkMsg", "msg",
                    DeviceNLSMessage.device_try_connect_with_driver + driver.getName())));
      LOGGER.info(DeviceNLSMessage.device_try_connect_with_driver + "{}", driver.getName());

      // 通知连接进度百分比
      JfxCefUtils.dispatchEvent(window.getEngine(),
          new CustomEvent().setModule("device").setEvent(eventName)
              .setDetail(Maps.<Object>newHashMap("type", "linkPercent", "percent",
                  Math.round((i * 100.0f) / total))));
      // The percentage is taken before the attempt, so four drivers report 0, 25, 50 and 75; 100
      // is only sent by succeeded. With no drivers the loop never runs and no division happens.
      LOGGER.info("percent：{}", Math.round((i * 100.0f) / total));
      try {
        // 通过驱动获取插件id
        String pluginId = getPluginId(driver);
        // 定义agent对象
        MachineAgent agent = null;
        // 如果设备具有agentid，则获取agent对象
        if (StringUtils.isNotBlank(device.getMachineAgentId())) {
          // Without a machine agent id the connect call receives a null agent.
          agent = machineAgentDao.getAgentById(device.getMachineAgentId());
        }
        // 对设备发起针对驱动的连接测试
        newDevice = connectService.connect(pluginId, device, agent, null);
        // 如果发现pluginId， 则是连接成功的标识，结束遍历
        if (StringUtils.isNotBlank(newDevice.getPluginId())) {
          // A result without a plugin id does not end the loop; newDevice keeps the latest
          // non-throwing result, so after the loop it may be a device without a plugin id, which
          // is still persisted.
          isComplete = true;
          break;
        }
      } catch (Exception e) {
        // 设置设备连接状态为离线
        device.setLastState(DeviceState.OFFLINE);
        // A failed attempt marks the original device offline with the error text but leaves
        // newDevice unchanged, so an earlier attempt's result survives.
        device.setStateRemark(e.getMessage());
        // 记录连接异常
        LOGGER.error("{}th match failed", i, e);
      }
    }
    // newDevice为空代表遍历结束，并未找到可用驱动
    if (newDevice == null) {
      // 依旧更新本地表格，更新设备状态为离线
      deviceDao.updateTemplateById(device);
    } else {
      // 其他情况，表示已成功获取到新的设备对象
      // 设置成员数据
      newDevice.setIsSync(0);
      // Reached when at least one connect call returned; if none did (every attempt threw, no
      // drivers, or cancelled before the first try) the original device, possibly marked offline,
      // was saved instead.
      newDevice.setVersion(System.currentTimeMillis());
      // 落地更新
      deviceDao.updateTemplateById(newDevice);
    }
    // 启动同步
    dataRoamingService.syncDataDelay(1000);
    // 审计组装
    String auditMsg = MessageFormat.format(DeviceNLSMessage.device_test_connect, device.getIp());
    // The audit uses the original device's IP and is recorded whatever the outcome, before the
    // failure exception below.
    String id = "pctool/com.prirarix.pctool.basic/device-manager/device-list/connect-test";
    // 审计
    statisticsService.func(id, auditMsg);

    // 如果模式为未完成，则抛错
    if (!isComplete) {
      LOGGER.info("Device: {} Connectivity test failed", device.getId());
      // Throwing makes the JavaFX Task end in the failed state, so failed runs instead of
      // succeeded.
      throw new BusinessException(DeviceNLSMessage.device_connect_test_failed);
    }
    return null;
  }

  /**
   * 获取插件构建id
   *
   * @param driver - 设备驱动
   * @return - 返回验证的插件id
   */
  private String getPluginId(Driver driver) {
    String pluginId;
    if ("restful".equals(device.getProtocol())) {
      // Looks up the plugin for the driver id in the restful or regular registry, matching the
      // list chosen in call.
      pluginId = PluginLoaderUtils.getPluginLoaderExt().getRestfulPluginByDriver(driver.getId());
    } else {
      pluginId = PluginLoaderUtils.getPluginLoaderExt().getPluginByDriver(driver.getId());
    }
    return pluginId;
  }

  /**
   * 任务全完成工作
   */
  @Override
  protected void succeeded() {
    // Sends the original device object, not newDevice, as the data event; the detail refresh uses
    // the dispatch overload without a window engine, and the percent 100 and status 0 events close
    // the progress display.
    super.succeeded();
    connectService.close();
    // 通知崭新页面更新最新设备信息
    JfxCefUtils.dispatchEvent(window.getEngine(),
      new CustomEvent().setModule("device").setEvent(eventName)
        .setDetail(Maps.<Object>newHashMap("type", "data", "data", device)));
    // 通知设备详情更新设备信息
    JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
    .setDetail(Maps.<Object>newHashMap("type", "deviceData")));
    // 通知100%完成
    JfxCefUtils.dispatchEvent(window.getEngine(), new CustomEvent().setModule("device").setEvent(eventName)
      .setDetail(Maps.<Object>newHashMap("type", "linkPercent", "percent", 100)));
    // 通过状态位
    JfxCefUtils.dispatchEvent(window.getEngine(), new CustomEvent().setModule("device").setEvent(eventName)
      .setDetail(Maps.<Object>newHashMap("type", "linkStatus", "status", 0)));
    // 判停
    RiipSendCache.setSTOP(true);
  }

    @Override
    protected void cancelled() {
      // No linkStatus event is sent on cancellation; super.cancelled runs after the refresh event.
      connectService.close();
      // 通知设备详情更新设备信息
      JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
        .setDetail(Maps.<Object>newHashMap("type", "deviceData")));
      super.cancelled();
      RiipSendCache.setSTOP(true);
    }

    @Override
    protected void failed() {
      super.failed();
      // Status 1 with the fixed failure message marks the error for the window; no data or percent
      // event is sent.
      connectService.close();
      // 通知错误状态
      JfxCefUtils.dispatchEvent(window.getEngine(), new CustomEvent().setModule("device").setEvent(eventName)
        .setDetail(Maps.<Object>newHashMap("type", "linkStatus", "status", 1, "msg",
          DeviceConstants.CONNECT_FAIL_MSG)));
      // 判停
      RiipSendCache.setSTOP(true);
    }
}
