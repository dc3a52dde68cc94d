/*
 * Holds the full record of one inspection task and moves it to and from an XML file through JAXB.
 * The record covers timing, end state, errors, connection and device details, sub-modules,
 * customer and user, app and plugin versions, and rule results. Field access means JAXB reads and
 * writes the fields directly, so each field name becomes an XML element name and the getters and
 * setters play no part in the mapping. toXmlFile and fromXmlFile are static, each builds a fresh
 * JAXBContext, and each reports its failures as a JAXBException with the cause attached.
 */
package com.prirarix.pctool.inspect.dto.upload;

import com.prirarix.pctool.crt.template.plugin.misc.ErrorRule;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * With no name given, JAXB derives the root element name from the class name with a lowercased
 * first letter, logResult. Renaming the class changes that name, and older files no longer match.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LogResult {
    // 日志创建时间
    private Date taskCreatedDate;
    // 任务结束状态
    private String taskEndState;
    // 任务中断原因
    private String taskAbortReason;
    // 任务类型
    private String taskType;
    // 任务类型的附加信息
    private String taskTypeAdditionalInfo;
    // 任务耗费时间，秒
    private long taskElapsedSeconds = 0;
    // 任务执行时发生的错误列表
    private List<ErrorRule> taskErrorList = new ArrayList<>();
    // 连接方式
    private String connectType;
    // 连接端口
    private int connectPort;
    // 设备编号
    private String deviceId;
    // 设备名称
    private String deviceName;
    // 设备IP
    private String deviceIp;
    // 设备类型
    private String deviceType;
    // 设备型号
    private String deviceModel;
    // 设备区域
    private String deviceRegion;
    // 设备序列号
    private String deviceSerialNumber;
    // 设备软件版本
    private String deviceSoftwareVersion;
    // 设备硬件版本
    private String deviceHardwareVersion;
    // 设备是否有子模块
    private boolean deviceHasSubModule = false;
    // 设备子模块列表
    private List<DeviceSubModuleDto> deviceSubModuleList = new ArrayList<>();
    // 客户名称
    private String customerName;
    // 客户联系人
    private String customerContactPerson;
    // 客户联系电话
    private String customerContactPhone;
    // 用户账号
    private String userId;
    // 用户名
    private String userName;
    // App版本
    private String appVersion;
    // 插件ID
    private String appPluginId;
    // 插件版本
    private int appPluginVersion;
    // 检查项得分
    private int ruleResultScore;
    // 检查项通过数量
    private int ruleResultOkItemsCount;
    // 检查项问题数量
    private int ruleResultProblemItemsCount;
    // 检查项风险数量
    private int ruleResultRiskItemsCount;
    // 检查项待确认数量
    private int ruleResultToBeComfiredItemsCount;
    // 检查项总数量
    private int ruleResultAllItemsCount;
    // 检查项问题列表
    private List<RuleResult> ruleProblemList = new ArrayList<>();
    // 检查项风险列表
    private List<RuleResult> ruleRiskList = new ArrayList<>();
    // 检查项待确认列表
    private List<RuleResult> ruleToBeComfiredList = new ArrayList<>();
    // 客户端日志文件路径
    private String clientLogPath;

    /**
     * JAXB needs this no-argument constructor to create the object while unmarshalling. Field
     * initializers still run, so a new object starts with empty lists, zero elapsed seconds and
     * the sub-module flag false.
     */
    public LogResult() {
    }

    public Date getTaskCreatedDate() {
        return taskCreatedDate;
    }

    /**
     * JAXB writes java.util.Date as an xsd:dateTime value in the XML.
     */
    public void setTaskCreatedDate(Date taskCreatedDate) {
        this.taskCreatedDate = taskCreatedDate;
    }

    public String getTaskEndState() {
        return taskEndState;
    }

    /**
     * Kept as free text; nothing here restricts it to a set of known states.
     */
    public void setTaskEndState(String taskEndState) {
        this.taskEndState = taskEndState;
    }

    public String getTaskAbortReason() {
        return taskAbortReason;
    }

    public void setTaskAbortReason(String taskAbortReason) {
        this.taskAbortReason = taskAbortReason;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskTypeAdditionalInfo() {
        return taskTypeAdditionalInfo;
    }

    public void setTaskTypeAdditionalInfo(String taskTypeAdditionalInfo) {
        this.taskTypeAdditionalInfo = taskTypeAdditionalInfo;
    }

    public long getTaskElapsedSeconds() {
        return taskElapsedSeconds;
    }

    /**
     * Stored as given; nothing here derives it from taskCreatedDate or checks that it is
     * non-negative.
     */
    public void setTaskElapsedSeconds(long taskElapsedSeconds) {
        this.taskElapsedSeconds = taskElapsedSeconds;
    }

    /**
     * Returns the live list, so callers can add errors in place without calling the setter.
     */
    public List<ErrorRule> getTaskErrorList() {
        return taskErrorList;
    }

    /**
     * Replaces the list reference without copying. A null list and an empty list both give no
     * error elements in the XML.
     */
    public void setTaskErrorList(List<ErrorRule> taskErrorList) {
        this.taskErrorList = taskErrorList;
    }

    public String getConnectType() {
        return connectType;
    }

    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }

    public int getConnectPort() {
        return connectPort;
    }

    /**
     * Any int is accepted; no port range check is made here.
     */
    public void setConnectPort(int connectPort) {
        this.connectPort = connectPort;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceRegion() {
        return deviceRegion;
    }

    public void setDeviceRegion(String deviceRegion) {
        this.deviceRegion = deviceRegion;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDeviceSoftwareVersion() {
        return deviceSoftwareVersion;
    }

    public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
        this.deviceSoftwareVersion = deviceSoftwareVersion;
    }

    public String getDeviceHardwareVersion() {
        return deviceHardwareVersion;
    }

    public void setDeviceHardwareVersion(String deviceHardwareVersion) {
        this.deviceHardwareVersion = deviceHardwareVersion;
    }

    public boolean isDeviceHasSubModule() {
        return deviceHasSubModule;
    }

    /**
     * Set independently of deviceSubModuleList; nothing here keeps the flag in agreement with
     * whether the list is empty.
     */
    public void setDeviceHasSubModule(boolean deviceHasSubModule) {
        this.deviceHasSubModule = deviceHasSubModule;
    }

    /**
     * Returns the live list; entries added to it are marshalled with the rest of the record.
     */
    public List<DeviceSubModuleDto> getDeviceSubModuleList() {
        return deviceSubModuleList;
    }

    public void setDeviceSubModuleList(List<DeviceSubModuleDto> deviceSubModuleList) {
        this.deviceSubModuleList = deviceSubModuleList;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerContactPerson() {
        return customerContactPerson;
    }

    public void setCustomerContactPerson(String customerContactPerson) {
        this.customerContactPerson = customerContactPerson;
    }

    public String getCustomerContactPhone() {
        return customerContactPhone;
    }

    public void setCustomerContactPhone(String customerContactPhone) {
        this.customerContactPhone = customerContactPhone;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppPluginId() {
        return appPluginId;
    }

    public void setAppPluginId(String appPluginId) {
        this.appPluginId = appPluginId;
    }

    public int getAppPluginVersion() {
        return appPluginVersion;
    }

    public void setAppPluginVersion(int appPluginVersion) {
        this.appPluginVersion = appPluginVersion;
    }

    public int getRuleResultScore() {
        return ruleResultScore;
    }

    /**
     * A plain int with no range enforced here.
     */
    public void setRuleResultScore(int ruleResultScore) {
        this.ruleResultScore = ruleResultScore;
    }

    public int getRuleResultOkItemsCount() {
        return ruleResultOkItemsCount;
    }

    public void setRuleResultOkItemsCount(int ruleResultOkItemsCount) {
        this.ruleResultOkItemsCount = ruleResultOkItemsCount;
    }

    public int getRuleResultProblemItemsCount() {
        return ruleResultProblemItemsCount;
    }

    public void setRuleResultProblemItemsCount(int ruleResultProblemItemsCount) {
        this.ruleResultProblemItemsCount = ruleResultProblemItemsCount;
    }

    public int getRuleResultRiskItemsCount() {
        return ruleResultRiskItemsCount;
    }

    public void setRuleResultRiskItemsCount(int ruleResultRiskItemsCount) {
        this.ruleResultRiskItemsCount = ruleResultRiskItemsCount;
    }

    public int getRuleResultToBeComfiredItemsCount() {
        return ruleResultToBeComfiredItemsCount;
    }

    public void setRuleResultToBeComfiredItemsCount(int ruleResultToBeComfiredItemsCount) {
        this.ruleResultToBeComfiredItemsCount = ruleResultToBeComfiredItemsCount;
    }

    public int getRuleResultAllItemsCount() {
        return ruleResultAllItemsCount;
    }

    /**
     * Stored as given. No code here checks that it equals the sum of the ok, problem, risk and
     * to-be-confirmed counts, or that those counts match the sizes of the three rule lists.
     */
    public void setRuleResultAllItemsCount(int ruleResultAllItemsCount) {
        this.ruleResultAllItemsCount = ruleResultAllItemsCount;
    }

    public List<RuleResult> getRuleProblemList() {
        return ruleProblemList;
    }

    public void setRuleProblemList(List<RuleResult> ruleProblemList) {
        this.ruleProblemList = ruleProblemList;
    }

    public List<RuleResult> getRuleRiskList() {
        return ruleRiskList;
    }

    public void setRuleRiskList(List<RuleResult> ruleRiskList) {
        this.ruleRiskList = ruleRiskList;
    }

    public List<RuleResult> getRuleToBeComfiredList() {
        return ruleToBeComfiredList;
    }

    public void setRuleToBeComfiredList(List<RuleResult> ruleToBeComfiredList) {
        this.ruleToBeComfiredList = ruleToBeComfiredList;
    }

    public String getClientLogPath() {
        return clientLogPath;
    }

    public void setClientLogPath(String clientLogPath) {
        this.clientLogPath = clientLogPath;
    }

    /**
     * Marshals to xmlFile, creating or overwriting it. A null argument makes marshal throw
     * IllegalArgumentException, which is not a JAXBException and so passes through unwrapped.
     */
    public static void toXmlFile(LogResult logResult, File xmlFile) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(LogResult.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            // Indentation and line breaks make the file readable by hand without changing what
            // unmarshalling gets.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(logResult, xmlFile);
        } catch (JAXBException exp) {
            // Rewraps with a fixed message and keeps the original as the cause, so callers see one
            // exception type whichever JAXB step failed.
            throw new JAXBException("转换成xml文件失败", exp);
        }
    }

    /**
     * Opens the file, parses it through the StAX reader set up below, and lets JAXB build the
     * object from that reader. The try-with-resources closes the stream on success and failure
     * alike.
     */
    public static LogResult fromXmlFile(File xmlFile) throws JAXBException {
        // A missing or unreadable file raises FileNotFoundException here, which the catch below
        // turns into a JAXBException.
        try (InputStream input = new FileInputStream(xmlFile)) {
            JAXBContext jaxbContext = JAXBContext.newInstance(LogResult.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // DTDs and external entities are refused before the document reaches JAXB
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            // These settings must be made before createXMLStreamReader, because the reader takes
            // the factory's settings when it is created.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(input);
            // The cast holds because the context knows only LogResult. A document with a different
            // root element fails in unmarshal instead of returning another type.
            return (LogResult) unmarshaller.unmarshal(reader);
        } catch (JAXBException | IOException | XMLStreamException exp) {
            // Merges file, parsing and binding failures into one checked type. The message says
            // loading from the xml file failed, and the cause tells which step it was.
            throw new JAXBException("从xml文件加载失败", exp);
        }
    }
}
