package com.prirarix.pctool.basic.service;

import com.google.common.io.Files;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.crt.template.plugin.domain.CollectTemplate;
import com.prirarix.pctool.crt.template.plugin.domain.Driver;
import com.prirarix.pctool.crt.template.plugin.domain.Plugin;
import com.prirarix.pctool.crt.template.plugin.domain.Rule;
import com.prirarix.pctool.crt.template.plugin.domain.RuleTemplate;
import com.prirarix.pctool.crt.template.plugin.domain.SupportedDevice;
import com.prirarix.pctool.crt.template.plugin.domain.i18n.I18nObject;
import com.prirarix.pctool.crt.template.plugin.service.PluginDirectoryManager;
import com.prirarix.pctool.crt.utils.CompressUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginLoaderExt implements Serializable {
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginLoaderExt.class);

    // key: pluginID
    // value: Plugin
    private Map<String, Plugin> pluginMap = new HashMap<>();

    // key: pluginID
    // value: collect-header
    private Map<String, String> collectHeaderScriptMap = new HashMap<>();

    // key: pluginID
    // value: rule-header
    private Map<String, String> ruleHeaderScriptMap = new HashMap<>();

    // key: pluginID
    // value: drivers
    private Map<String, Driver> driverMap = new HashMap<>();

    // key: pluginID
    // value: collect-template.xml
    private Map<String, CollectTemplate> collectTemplateMap = new HashMap<>();

    // key: pluginID
    // value: contrastCollectTemplate.xml
    private Map<String, CollectTemplate> contrastCollectTemplateMap = new HashMap<>();

    // key: pluginID
    // value: rule-template.xml
    private Map<String, RuleTemplate> ruleTemplateMap = new HashMap<>();

    // key: pluginID
    // value: ruleContrastTemplate.xml
    private Map<String, RuleTemplate> ruleContrastTemplateMap = new HashMap<>();


    public void load() throws Exception{
        load(InspectPathUtilsExt.getInspectPluginDir(), InspectPathUtilsExt.getPublicCollectScriptDir());
    }
    /**
     * 从zip文件提取出结构化的数据
     * @param pluginsDir
     * @throws Exception
     */
    private void load(File pluginsDir, File collectScriptDir) throws Exception {
        if (!pluginsDir.exists()){
            pluginsDir.mkdirs();
        }

        List<File> pluginFiles = PluginDirectoryManager.getLatestPluginList2(pluginsDir);

        // 删除公共采集脚本目录下的所有.js脚本
        if (!collectScriptDir.exists()){
            collectScriptDir.mkdir();
        }else {
            deleteCollectScript(collectScriptDir);
        }

        for (File pluginFile: pluginFiles) {
            try {
                // 解压plugin-info.xml
                String pluginInfoXml = CompressUtil.extractEntry(pluginFile, "plugin-info.xml");
                Plugin plugin = Plugin.fromXml(pluginInfoXml);
                pluginMap.put(plugin.getId(), plugin);

                // 解压 collect-header.js
                String collectHeaderScript = CompressUtil.extractEntry(pluginFile, "headers/collect-header.js");
                collectHeaderScriptMap.put(plugin.getId(), collectHeaderScript);

                // 解压 rule-header.js
                String ruleHeaderScript = CompressUtil.extractEntry(pluginFile, "headers/rule-header.js");
                ruleHeaderScriptMap.put(plugin.getId(), ruleHeaderScript);

                // 解压 driver.xml 加载 driver
                String driverXml = CompressUtil.extractEntry(pluginFile, "driver.xml");
                Driver driver = Driver.fromXml(driverXml);
                driverMap.put(plugin.getId(), driver);

                // 解压 collect-template.xml
                String collectTemplateXml = CompressUtil.extractEntry(pluginFile, "collect-template.xml");
                CollectTemplate collectTemplate = CollectTemplate.fromXml(collectTemplateXml);
                collectTemplateMap.put(plugin.getId(), collectTemplate);

                // 解压contrastCollectTemplate.xml（可选）
                try {
                    String contrastCollectTemplateXml = CompressUtil.extractEntry(pluginFile, "state-contrast/collect-template.xml");
                    CollectTemplate contrastCollectTemplate = CollectTemplate.fromXml(contrastCollectTemplateXml);
                    contrastCollectTemplateMap.put(plugin.getId(), contrastCollectTemplate);
                }catch (Exception e){
                }

                // 解压 rule-template.xml 加载 rules
                String ruleTemplateXml = CompressUtil.extractEntry(pluginFile, "rule-template.xml");
                RuleTemplate ruleTemplate = RuleTemplate.fromXml(ruleTemplateXml);
                ruleTemplateMap.put(plugin.getId(), ruleTemplate);

                // 解压ruleContrastTemplate.xml 加载 rules（可选）
                try {
                    String contrastRuleTemplateXml = CompressUtil.extractEntry(pluginFile, "state-contrast/rule-template.xml");
                    RuleTemplate ruleContrastTemplate = RuleTemplate.fromXml(contrastRuleTemplateXml);
                    ruleContrastTemplateMap.put(plugin.getId(), ruleContrastTemplate);
                }catch(Exception e){
                }

                // 国际化配置
                doPluginI18n(plugin);
                doDriverI18n(driver);
                doRuleTemplateI18n(ruleTemplate);

                // 保存插件中的公共采集脚本
                String collectScript = CompressUtil.extractEntry(pluginFile, "collect.js");
                String filename = plugin.getSupportedDeviceType().getText() + "-" +plugin.getName() + ".js";
                Files.write(collectScript, new File(collectScriptDir+"\\"+filename), Charset.forName("utf-8"));
            } catch (Exception exp) {
                LOGGER.error("加载插件失败，插件为："+pluginFile.getName(), exp);
            }
        }
    }


    /**
     *  插件信息i18n
     * @param plugin
     */
    void doPluginI18n(Plugin plugin){
        String language = Locale.getDefault().getLanguage();
        if("zh".equals(language)){ return;}

        try{

            Optional<I18nObject> pluginI18n = plugin.getI18nObjects()
                    .stream()
                    .filter(p -> p.getLocale().equals(language)).findFirst();
            if(pluginI18n.isPresent()){
                BeanUtils.populate(plugin, pluginI18n.get().getItems());
            }else{
                LOGGER.debug("没有找到对应的i18n文件, pluginId: "+plugin.getId());
            }

        }catch (Exception exp){
            LOGGER.error("plugin-info i18n失败", exp);
        }
    }

    /**
     *  driver配置信息i18n
     * @param driver
     */
    void doDriverI18n(Driver driver){
        String language = Locale.getDefault().getLanguage();
        if("zh".equals(language)){ return;}

        try{

            Optional<I18nObject> driverI18n = driver.getI18nObjects()
                    .stream()
                    .filter(p -> p.getLocale().equals(language)).findFirst();
            if(driverI18n.isPresent()){
                BeanUtils.populate(driver, driverI18n.get().getItems());


            }else{
                LOGGER.debug("没有找到对应的i18n文件, driverId: "+driver.getId());
            }

        }catch (Exception exp){
            LOGGER.error("plugin-info i18n失败", exp);
        }
    }

    /**
     * rule模板的i18n信息
     * @param ruleTemplate
     */
    void doRuleTemplateI18n(RuleTemplate ruleTemplate){
        String language = Locale.getDefault().getLanguage();
        if("zh".equals(language)){ return;}

        for(Rule rule : ruleTemplate.getRules()){
            try{

                Optional<I18nObject> ruleI18n = rule.getI18nObjects()
                        .stream()
                        .filter(p -> p.getLocale().equals(language)).findFirst();
                if(ruleI18n.isPresent()){
                    Map<String,String> map = ruleI18n.get().getItems();
                    BeanUtils.populate(rule, map);

                    // risk-result-treatment
                    rule.getRiskResultTreatment().setDescription(map.get("riskResultTreatment-description"));
                    rule.getRiskResultTreatment().setSuggestion(map.get("riskResultTreatment-suggestion"));

                    // problem-result-treatment
                    rule.getProblemResultTreatment().setDescription(map.get("problemResultTreatment-description"));
                    rule.getProblemResultTreatment().setSuggestion(map.get("problemResultTreatment-suggestion"));
                }else{
                    LOGGER.debug("没有找到对应的i18n文件,ruleId: "+ rule.getId());
                }

            }catch (Exception exp){
                LOGGER.error("plugin-info i18n失败", exp);
            }
        }
    }




    /**
     * 删除指定目录下所有的.js文件
     * @param collectScriptDir
     */
    private void deleteCollectScript(File collectScriptDir){
        for (File file : collectScriptDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".js");
            }
        })) {
            // JVM退出时删除.js文件
            file.deleteOnExit();
        }
    }

    /**
     * 获取pluginList
     * @return
     */
    public List<Plugin> getPluginList() {
        List<Plugin> pluginList = new ArrayList<>();
        for (Plugin item : pluginMap.values()){
            pluginList.add(item);
        }
        return pluginList;
    }

    /**
     * 根据 pluginID 获取 plugin
     * @param pluginId
     * @return
     */
    public Plugin getPlugin(String pluginId) {
        return pluginMap.get(pluginId);
    }

    /**
     * 根据插件id 获取 collect-header
     * @param pluginId
     * @return
     */
    public String getCollectHeaderScript(String pluginId) {
        return collectHeaderScriptMap.get(pluginId);
    }

    /**
     * 根据插件id 获取 rule-header
     * @param pluginId
     * @return
     */
    public String getRuleHeaderScript(String pluginId) {
        return ruleHeaderScriptMap.get(pluginId);
    }

    /**
     * 根据插件id 获取 driver
     * @param pluginId
     * @return
     */
    public Driver getDriver(String pluginId) {
        return driverMap.get(pluginId);
    }

    /**
     * 根据插件id 获取 collect-template
     * @param pluginId
     * @return
     */
    public CollectTemplate getCollectTemplate(String pluginId) {
        return collectTemplateMap.get(pluginId);
    }

    /**
     * 根据插件id 获取 contrast collect-template
     * @param pluginId
     * @return
     */
    public CollectTemplate getContrastCollectTemplate(String pluginId) {
        return contrastCollectTemplateMap.get(pluginId);
    }

    /**
     * 根据插件id 获取 rule-template
     * @param pluginId
     * @return
     */
    public RuleTemplate getRuleTemplate(String pluginId) {
        return ruleTemplateMap.get(pluginId);
    }

    /**
     * 根据插件id 获取contrast rule-template
     * @param pluginId
     * @return
     */
    public RuleTemplate getRuleContrastTemplate(String pluginId){
        return ruleContrastTemplateMap.get(pluginId);
    }

    /**
     * 获取 driverList
     * @return
     */
    public List<Driver> getDriverList() {
        List<Driver> driverList = new ArrayList<>();
        for (Driver item : driverMap.values()){
            driverList.add(item);
        }
        return driverList;
    }

    /**
     * 根据driverId获取pluginId
     * @param driverId
     * @return
     */
    public String getPluginByDriver(String driverId) {
        String pluginId = null;
        for (Map.Entry<String, Driver> stringDriverEntry : driverMap.entrySet()) {
            if (stringDriverEntry.getValue().getId().equals(driverId)) {
                pluginId = stringDriverEntry.getKey();
                break;
            }
        }
        return pluginId;
    }

    /**
     * 寻找用于采集的插件，只考虑id以ruijie开头的插件
     * @param deviceModel
     * @param hardware
     * @param software
     * @return
     */
    public String findPlugin(String deviceModel, String hardware, String software) {
        // 过滤plugin
        List<Plugin> filterPlugin = new LinkedList<>();
        List<Plugin> pluginList = getPluginList();
        for (Plugin plugin : pluginList) {
            if (plugin.getId().startsWith("prirarix")) {
                filterPlugin.add(plugin);
            }
        }

        // 第一次判断使用严格匹配
        String pluginId = null;
        for (Plugin plugin : filterPlugin) {
            List<SupportedDevice> supportedDevices = plugin.getSupportedDevices();
            for (SupportedDevice supportedDevice : supportedDevices) {
                String hardwareRegStr = "";
                String softwareRegStr = "";

                hardwareRegStr =  getRegStr(supportedDevice.getHardware());
                softwareRegStr = getRegStr(supportedDevice.getSoftware());

                if (!deviceModel.matches(supportedDevice.getModel())) {
                    continue;
                }
                if (!hardware.matches(hardwareRegStr)) {
                    continue;
                }
                if (!software.matches(softwareRegStr)) {
                    continue;
                }
                pluginId = plugin.getId();
                System.out.println("findPlugin: strict match");
                break;
            }

        }

        // 第二次判断使用宽松匹配
        if (pluginId == null) {
            for (Plugin plugin : filterPlugin) {
                List<SupportedDevice> supportedDevices = plugin.getSupportedDevices();
                for (SupportedDevice supportedDevice : supportedDevices) {
                    // 使用通配符构造匹配
                    String modelRegStr = "(?i).*" + supportedDevice.getModel() + ".*";
                    // 主版本 '/' 区分
                    String hardwareRegStr = getRegStr(supportedDevice.getHardware());
                    // 子版本 '/' 区分
                    String softwareRegStr = getRegStr(supportedDevice.getSoftware());

                    if (deviceModel.matches(modelRegStr) && hardware.matches(hardwareRegStr) && software.matches(softwareRegStr)) {
                        pluginId = plugin.getId();
                        System.out.println("findPlugin: non strict match");
                        break;
                    }
                }
            }
        }

        return pluginId;
    }

    /**
     * 将匹配串的模板中的'/' 转换为正则中的'|'，忽略大小写，前面加上.*
     */
    private String getRegStr(String text) {
        String regStr = "";
        if ("ALL".equals(text) || text.matches("(?i)all")) {
            regStr = ".*";
        } else {
            if (text.contains("/")) {
                regStr = "(?i).*" + text.replaceAll("/", "|") + ".*";
            } else {
                regStr += "(?i).*" + text + ".*";
            }
        }
        return regStr;
    }

    /**
     * 获取支持型号列表
     * @return
     */
    public List<SupportedDevice> getSupportDeviceList(){
        List<SupportedDevice> list = new ArrayList<>();
        for(Map.Entry<String, Plugin> pluginEntry : pluginMap.entrySet()){
            List<SupportedDevice>  supportedDevices = pluginEntry.getValue().getSupportedDevices();
            for(SupportedDevice supportedDevice: supportedDevices){
                list.add(supportedDevice);
            }
        }

        return list;

    }
    /**
     * 通过型号获取插件信息
     *
     * @param model
     * @return
     */
    public Plugin getPluginByModel(String model) {
        List<Plugin> pluginList = getPluginList();
        for(Plugin plugin :pluginList){
            List<SupportedDevice> supportedDevices = plugin.getSupportedDevices();
            for(SupportedDevice supportedDevice : supportedDevices){
                if(StringUtils.equals(model,supportedDevice.getModel())){
                    return plugin;
                }
            }
        }
        return null;
    }

}
