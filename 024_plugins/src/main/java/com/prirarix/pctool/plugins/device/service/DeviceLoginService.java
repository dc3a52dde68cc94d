package com.prirarix.pctool.plugins.device.service;

import com.prirarix.pctool.crt.extension.inspect.CliLogCollector;
import com.prirarix.pctool.crt.extension.inspect.JdbcCollector;
import com.prirarix.pctool.crt.extension.inspect.RestfulLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseLogCollector;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.BaseEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.DriverTypeEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.crt.template.parser.TemplateParser;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import com.prirarix.pctool.crt.utils.URIUtil;
import com.prirarix.pctool.plugins.device.common.constants.DeviceConstants;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.IUriDevice;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.enums.RestfulDeviceModelEnum;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.misc.EventListener;
import com.prirarix.pctool.plugins.device.misc.ProgressEvent;
import com.prirarix.pctool.plugins.device.pojo.bo.DriverGroupCollect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.NoSuchFileException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备登录：用模板驱动（driver 脚本）登录设备、读取设备信息并匹配模板。
 * <p>
 * 自动匹配时先试标准模板的驱动，再试其他模板的驱动；同一驱动 id 只登录一次，登录成功后在该驱动所属的模板中按型号与软件版本找模板。
 * 结果写回设备的 pluginId（模板 id）、lastState 和 stateRemark。
 */
@Creatable
@Singleton
public class DeviceLoginService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceLoginService.class);

    private static final String TELNET = "telnet";
    private static final String SSH = "ssh";
    private static final String SERIAL = "serial";
    private static final int SOCKET_TIMEOUT = 3000;

    /**
     * 取消标志对所有登录生效，每次登录前由调用方清除
     */
    private static volatile boolean cancelLogin = false;

    /**
     * 正在进行的会话，取消时关闭
     */
    private static final Set<BaseLogCollector> SESSIONS = ConcurrentHashMap.newKeySet();

    @Inject
    private MachineAgentDao machineAgentDao;

    /**
     * 登录设备
     *
     * @param device             设备，结果（模板 id、状态、备注）写回它
     * @param msgListener        会话回显，可为 null
     * @param progressListener   尝试驱动的进度，可为 null
     * @param currentFirst       设备已有模板时先用该模板的驱动登录
     * @param currentOnly        只用设备已有模板的驱动登录（手动匹配）
     * @param driverGroupCollect 分组好的驱动
     * @param executor           批量登录线程池，关闭后不再尝试，可为 null
     * @return 设备信息，登录失败为 null
     */
    public DeviceInfo login(Device device, EventListener<String> msgListener, EventListener<ProgressEvent> progressListener,
                            boolean currentFirst, boolean currentOnly, DriverGroupCollect driverGroupCollect,
                            ThreadPoolExecutor executor) throws Exception {
        device.setLastState(DeviceState.TESTING);
        URI uri = new URI(buildUriAuto(device));
        URI agentUri = null;
        if (StringUtils.isNotBlank(device.getMachineAgentId())) {
            MachineAgent agent = machineAgentDao.getAgentById(device.getMachineAgentId());
            if (agent != null && SSH.equals(agent.getProtocol())) {
                agentUri = new URI(buildAgentUri(agent, device.getEncoding()));
            }
        }
        List<List<DriverEntry>> groups = getDriverGroups(device, currentFirst, currentOnly, driverGroupCollect);
        DeviceInfo loginInfo = null;
        String remark = currentOnly ? MessageFormat.format(DeviceConstants.CONNECT_FAIL_TEMPLATE, device.getPluginId())
                : DeviceConstants.CONNECT_FAIL_MSG;
        for (int i = 0; i < groups.size(); i++) {
            if (cancelLogin || (executor != null && executor.isShutdown())) {
                LOGGER.info("{}:{} login cancelled", device.getIp(), device.getPort());
                return null;
            }
            List<DriverEntry> drivers = groups.get(i);
            DriverEntry driver = drivers.get(0);
            if (progressListener != null) {
                progressListener.handle(new ProgressEvent(driver.getName(), Math.round(i * 100f / groups.size()), i, groups.size()));
            }
            DeviceInfo deviceInfo;
            try {
                deviceInfo = loginWithDriver(uri, agentUri, driver, msgListener);
            } catch (IOException e) {
                LOGGER.error("{}:{} login with driver {} failed", device.getIp(), device.getPort(), driver.getName(), e);
                remark = remark + "\n" + e.getMessage();
                if (isConnectFailure(e)) {
                    break;
                }
                continue;
            }
            if (deviceInfo == null) {
                continue;
            }
            if (currentOnly) {
                deviceInfo.setTemplateId(device.getPluginId());
                return online(device, deviceInfo);
            }
            loginInfo = deviceInfo;
            for (DriverEntry entry : drivers) {
                TemplateEntry templateEntry = getTemplateEntry(entry.getTemplateId());
                if (templateEntry != null && matchTemplate(deviceInfo, templateEntry)) {
                    deviceInfo.setTemplateId(templateEntry.getId());
                    device.setPluginId(templateEntry.getId());
                    return online(device, deviceInfo);
                }
            }
        }
        if (loginInfo != null) {
            // 能登录但没有适用的模板
            device.setLastState(DeviceState.NOT_SUPPORT);
            device.setStateRemark(DeviceNLSMessage.device_unsupport_model + ":" + loginInfo.getModel());
            return loginInfo;
        }
        device.setLastState(DeviceState.OFFLINE);
        device.setStateRemark(remark);
        return null;
    }

    private static DeviceInfo online(Device device, DeviceInfo deviceInfo) {
        device.setLastState(DeviceState.ONLINE);
        device.setStateRemark("");
        return deviceInfo;
    }

    /**
     * 连不上设备（拒绝、超时、认证失败）时换驱动也无用
     */
    private static boolean isConnectFailure(Throwable e) {
        return e.getClass().getSimpleName().equals("RiipConnectionException");
    }

    /**
     * 按尝试顺序分好组的驱动，每组是同一驱动 id 的各个模板
     */
    private List<List<DriverEntry>> getDriverGroups(Device device, boolean currentFirst, boolean currentOnly,
                                                    DriverGroupCollect driverGroupCollect) throws IOException {
        List<List<DriverEntry>> groups = new ArrayList<>();
        if ((currentFirst || currentOnly) && StringUtils.isNotBlank(device.getPluginId())) {
            Optional<TemplateDto> templateDto = TemplateBsonDataLoader.getInstance().getTemplateById(device.getPluginId());
            if (templateDto.isPresent() && templateDto.get().getDriverEntry() != null) {
                DriverEntry driverEntry = templateDto.get().getDriverEntry();
                driverEntry.setTemplateId(device.getPluginId());
                groups.add(Collections.singletonList(driverEntry));
            }
        }
        if (currentOnly || driverGroupCollect == null) {
            return groups;
        }
        Integer driverType = getDriverType(device.getProtocol());
        for (Map<String, List<DriverEntry>> collect : new ArrayList<Map<String, List<DriverEntry>>>() {
            {
                add(driverGroupCollect.getStandardCollect());
                add(driverGroupCollect.getOtherCollect());
            }
        }) {
            if (collect == null) {
                continue;
            }
            collect.values().stream()
                    .map(list -> list.stream().filter(d -> Objects.equals(driverTypeOf(d), driverType)).collect(Collectors.toList()))
                    .filter(list -> !list.isEmpty())
                    .sorted((o1, o2) -> o1.get(0).getName().compareToIgnoreCase(o2.get(0).getName()))
                    .forEach(groups::add);
        }
        return groups;
    }

    private static Integer getDriverType(String protocol) {
        if (DeviceConstants.RESTFUL.equals(protocol)) {
            return DriverTypeEnum.RESTFUL.getValue();
        }
        if (DeviceConstants.SQL_SERVER.equals(protocol)) {
            return DriverTypeEnum.JDBC.getValue();
        }
        return DriverTypeEnum.CLI.getValue();
    }

    private static Integer driverTypeOf(DriverEntry driverEntry) {
        return driverEntry.getType() == null ? DriverTypeEnum.CLI.getValue() : driverEntry.getType();
    }

    /**
     * 用一个驱动登录一次，返回设备信息；登录脚本返回失败时为 null
     */
    private DeviceInfo loginWithDriver(URI uri, URI agentUri, DriverEntry driver, EventListener<String> msgListener) throws IOException {
        BaseLogCollector collector = null;
        try {
            String scheme = uri.getScheme();
            if (DeviceConstants.RESTFUL_PROTOCOL.contains(scheme)) {
                collector = new RestfulLogCollector(uri, agentUri, null);
            } else if (scheme.startsWith("jdbc")) {
                collector = new JdbcCollector(uri, agentUri, null, false);
            } else {
                collector = new CliLogCollector(uri, agentUri, null);
            }
            SESSIONS.add(collector);
            collector.connect();
            if (msgListener != null && collector instanceof CliLogCollector) {
                ((CliLogCollector) collector).getCrt().getScreen()
                        .addStringReceivedListener(event -> msgListener.handle(event.getResult()));
            }
            try {
                collector.login(driver.getScript());
            } catch (IOException e) {
                if (isConnectFailure(e)) {
                    throw e;
                }
                LOGGER.info("login script of driver {} failed: {}", driver.getName(), e.getMessage());
                return null;
            }
            return getDeviceInfo(collector);
        } finally {
            if (collector != null) {
                SESSIONS.remove(collector);
                collector.close();
            }
        }
    }

    private static DeviceInfo getDeviceInfo(BaseLogCollector collector) {
        if (collector instanceof CliLogCollector) {
            return ((CliLogCollector) collector).getDeviceInfo();
        }
        if (collector instanceof RestfulLogCollector) {
            return ((RestfulLogCollector) collector).getDeviceInfo();
        }
        return ((JdbcCollector) collector).getDeviceInfo();
    }

    /**
     * 型号（忽略大小写与 "rg-" 前缀）相同且软件版本符合模板的平台版本，模板即适用于设备
     */
    private static boolean matchTemplate(DeviceInfo deviceInfo, TemplateEntry templateEntry) {
        if (deviceInfo.getModel() == null || deviceInfo.getSoftwareVersion() == null || templateEntry.getProductInfo() == null) {
            return false;
        }
        String deviceModel = deviceInfo.getModel().toLowerCase().replace("rg-", "");
        return templateEntry.getProductInfo().stream().anyMatch(productInfo ->
                productInfo.getProductModel() != null
                        && productInfo.getProductModel().toLowerCase().replace("rg-", "").equals(deviceModel)
                        && deviceInfo.getSoftwareVersion().matches(TemplateUtil.getVersionRegex(productInfo.getProductPlatform())));
    }

    /**
     * 取消正在进行的登录：置取消标志并关闭所有会话
     */
    public void cancelLogin() {
        cancelLogin = true;
        for (BaseLogCollector collector : SESSIONS) {
            try {
                collector.stop();
            } catch (Exception e) {
                LOGGER.error("stop login session error", e);
            }
        }
    }

    public static boolean isCancelLogin() {
        return cancelLogin;
    }

    public static void setCancelLogin(boolean cancel) {
        cancelLogin = cancel;
    }

    /**
     * 把驱动分为标准模板的驱动和其他模板的驱动
     *
     * @param driverEntryList         全部驱动
     * @param standardDriverEntryList 放入标准模板的驱动
     * @param otherDriverEntryList    放入其他模板的驱动
     */
    public static void buildDriverList(List<DriverEntry> driverEntryList, List<DriverEntry> standardDriverEntryList,
                                       List<DriverEntry> otherDriverEntryList) throws IOException {
        for (DriverEntry driverEntry : driverEntryList) {
            if (driverEntry == null || driverEntry.getId() == null) {
                continue;
            }
            Optional<TemplateDto> templateDto = TemplateBsonDataLoader.getInstance().getTemplateById(driverEntry.getTemplateId());
            boolean standard = templateDto.map(TemplateDto::getTemplateEntry)
                    .map(t -> TemplateTypeEnum.STANDARD.equals(t.getType())).orElse(false);
            if (standard) {
                standardDriverEntryList.add(driverEntry);
            } else {
                otherDriverEntryList.add(driverEntry);
            }
        }
    }

    /**
     * 模板 id 对应的最新模板
     */
    public static TemplateEntry getTemplateEntry(String templateId) throws NoSuchFileException {
        if (StringUtils.isBlank(templateId)) {
            return null;
        }
        return TemplateParser.getInstance().getTemplateById(templateId).orElse(null);
    }

    /**
     * 记录一步的耗时
     *
     * @return 当前时间，作为下一步的起点
     */
    public static long printCostTime(long start, String step) {
        long now = System.currentTimeMillis();
        LOGGER.info("{}, cost: {}ms", step, now - start);
        return now;
    }

    /**
     * 设备（有跳板机时为跳板机）的端口能否连上；串口不检测
     */
    public static boolean truSocketConnect(Device device, MachineAgent agent) {
        if (SERIAL.equals(device.getProtocol())) {
            return true;
        }
        String host = agent == null ? device.getIp() : agent.getIp();
        Integer port = agent == null ? device.getPort() : agent.getPort();
        if (StringUtils.isBlank(host) || port == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT);
            return true;
        } catch (IOException e) {
            LOGGER.info("{}:{} socket connect failed: {}", host, port, e.getMessage());
            return false;
        }
    }

    /**
     * RESTful 设备上报的型号代码换成产品型号，未知代码原样返回
     */
    public static String convertRestfulModel(String model) {
        if (model == null) {
            return null;
        }
        String productModel = RestfulDeviceModelEnum.get(model);
        return productModel == null ? model : productModel;
    }

    /**
     * 命令行（telnet、ssh、串口）连接设备的 URI
     */
    public static String buildUri(IUriDevice device) {
        try {
            URIUtil.Builder builder = new URIUtil.Builder(device.getProtocol(), device.getIp(),
                    device.getPort() == null ? 0 : device.getPort())
                    .setUsername(device.getUsername())
                    .setPassword(device.getPassword())
                    .setSuperUsername(device.getSuperUsername())
                    .setSuperPassword(device.getSuperPassword())
                    .setEncoding(device.getEncoding())
                    .setComPort(device.getComPort());
            if (StringUtils.isNumeric(device.getBaudRate()) && StringUtils.isNotBlank(device.getBaudRate())) {
                builder.setBaudRate(Integer.valueOf(device.getBaudRate()));
            }
            return builder.build().toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 按设备协议选 URI：RESTful 用 http(s)，sqlserver 用 jdbc，其余同 {@link #buildUri(IUriDevice)}
     */
    public static String buildUriAuto(IUriDevice device) {
        try {
            if (DeviceConstants.RESTFUL.equals(device.getProtocol())) {
                String scheme = StringUtils.isBlank(device.getRestfulProtocol()) ? "https" : device.getRestfulProtocol();
                return new URIUtil.Builder(scheme, device.getIp(), device.getPort() == null ? 0 : device.getPort())
                        .setUsername(device.getUsername())
                        .setPassword(device.getPassword())
                        .build().toString();
            }
            if (DeviceConstants.SQL_SERVER.equals(device.getProtocol())) {
                String password = device.getPassword();
                if (password != null && password.startsWith(DeviceConstants.CIPHER)) {
                    password = DataRoamingService.decryptPwd(password);
                }
                StringBuilder url = new StringBuilder("jdbc:sqlserver://").append(device.getIp());
                if (device.getPort() != null) {
                    url.append(':').append(device.getPort());
                }
                if (StringUtils.isNotBlank(device.getDatabaseName())) {
                    url.append(";databaseName=").append(jdbcValue(device.getDatabaseName()));
                }
                if (device.getUsername() != null) {
                    url.append(";user=").append(jdbcValue(device.getUsername()));
                }
                if (password != null) {
                    url.append(";password=").append(jdbcValue(password));
                }
                // the multi-argument constructor quotes what a URI can't hold (spaces, braces, %, #)
                return new URI("jdbc", url.substring("jdbc:".length()), null).toString();
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        return buildUri(device);
    }

    /**
     * A connection-string value in braces, so that a semicolon, brace or space stays part of it
     */
    private static String jdbcValue(String value) {
        return "{" + value.replace("}", "}}") + "}";
    }

    /**
     * 跳板机的 URI
     *
     * @param agent    跳板机
     * @param encoding 设备编码
     */
    public static String buildAgentUri(MachineAgent agent, String encoding) {
        try {
            return new URIUtil.Builder(agent.getProtocol(), agent.getIp(), agent.getPort() == null ? 0 : agent.getPort())
                    .setUsername(agent.getUsername())
                    .setPassword(agent.getPassword())
                    .setEncoding(encoding)
                    .build().toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
