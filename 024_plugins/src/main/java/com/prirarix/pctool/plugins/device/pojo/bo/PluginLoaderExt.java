/*
 * Loads device plugin archives from the inspection plugin directory, indexes their parsed parts by
 * plugin id, and matches a device's model, hardware and software versions to a plugin. load()
 * clears old .js files from the collect script directory, then passes each archive to
 * loadPluginOne. loadPluginOne reads plugin-info.xml and sends DEFAULT-type plugins to one set of
 * maps and every other type to a parallel restful set. Each archive's headers, driver, templates
 * and localized text go into the chosen set, and its collect.js is written out as a file. The
 * getters only read these maps, so they return null or empty results until loading has filled
 * them.
 */
package com.prirarix.pctool.plugins.device.pojo.bo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.crt.template.plugin.domain.CollectTemplate;
import com.prirarix.pctool.crt.template.plugin.domain.Driver;
import com.prirarix.pctool.crt.template.plugin.domain.Plugin;
import com.prirarix.pctool.crt.template.plugin.domain.Rule;
import com.prirarix.pctool.crt.template.plugin.domain.RuleTemplate;
import com.prirarix.pctool.crt.template.plugin.domain.SupportedDevice;
import com.prirarix.pctool.crt.template.plugin.domain.enums.PluginType;
import com.prirarix.pctool.crt.template.plugin.domain.i18n.I18nObject;
import com.prirarix.pctool.crt.template.plugin.service.PluginDirectoryManager;
import com.prirarix.pctool.crt.template.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginLoaderExt implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginLoaderExt.class);

    private static final long serialVersionUID = 1L;

    // 下面的成员变量都以字典形式存储，key为pluginId
    // 各变量的含义请参考getXXX()方法
    private final Map<String, Plugin> pluginMap = new LinkedHashMap<>();
    private final Map<String, String> collectHeaderScriptMap = new HashMap<>();
    private final Map<String, String> ruleHeaderScriptMap = new HashMap<>();
    private final Map<String, Driver> driverMap = new HashMap<>();
    private final Map<String, CollectTemplate> collectTemplateMap = new HashMap<>();
    private final Map<String, CollectTemplate> contrastCollectTemplateMap = new HashMap<>();
    private final Map<String, RuleTemplate> ruleTemplateMap = new HashMap<>();
    private final Map<String, RuleTemplate> ruleContrastTemplateMap = new HashMap<>();

    /**
     * The restful set mirrors the maps above for plugins whose type is not DEFAULT; like
     * pluginMap, its plugin map is a LinkedHashMap, so the list getters return plugins in load
     * order.
     */
    private final Map<String, Plugin> restfulPluginMap = new LinkedHashMap<>();
    private final Map<String, String> restfulCollectHeaderScriptMap = new HashMap<>();
    private final Map<String, String> restfulRuleHeaderScriptMap = new HashMap<>();
    private final Map<String, Driver> restfulDriverMap = new HashMap<>();
    private final Map<String, CollectTemplate> restfulCollectTemplateMap = new HashMap<>();
    private final Map<String, CollectTemplate> restfulContrastCollectTemplateMap = new HashMap<>();
    private final Map<String, RuleTemplate> restfulRuleTemplateMap = new HashMap<>();
    private final Map<String, RuleTemplate> restfulRuleContrastTemplateMap = new HashMap<>();

    private static final String ERROR_PLUGIN_INFO_I18N = "plugin-info i18n error";

    /**
     * Uses the fixed inspection plugin directory and the shared collect script directory; nothing
     * is cleared from the maps first, so a second call adds to or overwrites existing entries.
     */
    public void load() throws IOException {
        PluginLoaderExt.this.load(InspectPathUtilsExt.getInspectPluginDir(), PathUtil.getPublicCollectScriptDir());
    }

    private void load(File pluginsDir, File collectScriptDir) throws IOException {
        if (!pluginsDir.exists()) {
            pluginsDir.mkdirs();
        }
        List<File> pluginFiles = PluginDirectoryManager.getLatestPluginList2(pluginsDir);
        // Sorts archives largest first: for sizes 300 and 500, cp = 500 - 300 > 0 returns 1, so
        // the 500-byte file comes first. Later puts replace earlier ones, so a smaller archive
        // with the same plugin id overrides a larger one in every map.
        pluginFiles.sort((a,b) -> {
            long cp = b.length() - a.length();
            if (cp > 0) return 1;
            if (cp == 0) return 0;
            return -1;
        });

        // Old .js scripts are removed only when the directory already existed, so after loading it
        // holds just the scripts from the archives loaded now, plus any non-.js files.
        if (!collectScriptDir.exists()) {
            collectScriptDir.mkdirs();
        } else {
            deleteCollectScript(collectScriptDir);
        }

        // Each archive gets its own try block so a bad one is logged and skipped; the loaders put
        // entries as they go, so a failure midway keeps whatever was stored before it.
        for (File pluginFile : pluginFiles) {
            try {
                loadPluginOne(pluginFile, collectScriptDir);
            } catch (Exception exp) {
                LOGGER.error("Failed to load template. The template is：" + pluginFile.getName(), exp);
            }
        }
    }

    /**
     * plugin-info.xml is read first because its plugin type decides which set of maps receives
     * everything else; an exception while reading or parsing it propagates before any map is
     * changed. Being public, it can also load a single archive on its own.
     */
    public void loadPluginOne(File pluginFile, File collectScriptDir) throws IOException, JAXBException {

        // 加载plugin-info.xml
        String pluginInfo = Zip4jCipherUtil.extractCipherEntry(pluginFile, "plugin-info.xml");
        Plugin plugin = Plugin.fromXml(pluginInfo);

        if (PluginType.DEFAULT.equals(plugin.getPluginType())) {
            loadPluginCrt(plugin, pluginFile, collectScriptDir);
        } else {
            loadPluginRestful(plugin, pluginFile, collectScriptDir);
        }
    }


    /**
     * Same steps as loadPluginCrt, but writing to the restful maps. The plugin is put first, so it
     * is listed even if a later entry fails. Errors from the headers, driver.xml,
     * collect-template.xml, rule-template.xml and collect.js propagate; only the two
     * state-contrast templates are optional.
     */
    private void loadPluginRestful(Plugin plugin, File pluginFile, File collectScriptDir) throws IOException, JAXBException {
        restfulPluginMap.put(plugin.getId(), plugin);
        // 加载collect-header.js
        final String collectHeaderScript = Zip4jCipherUtil.extractCipherEntry(pluginFile, "headers/collect-header.js");

        restfulCollectHeaderScriptMap.put(plugin.getId(), collectHeaderScript);
        // 加载rule-header.js
        final String ruleHeaderScript = Zip4jCipherUtil.extractCipherEntry(pluginFile, "headers/rule-header.js");

        restfulRuleHeaderScriptMap.put(plugin.getId(), ruleHeaderScript);
        // 加载driver.xml
        final String driverXml = Zip4jCipherUtil.extractCipherEntry(pluginFile, "driver.xml");

        final Driver driver = Driver.fromXml(driverXml);
        restfulDriverMap.put(plugin.getId(), driver);
        // 加载collect-template.xml
        final String collectTemplateXml = Zip4jCipherUtil.extractCipherEntry(pluginFile, "collect-template.xml");

        final CollectTemplate collectTemplate = CollectTemplate.fromXml(collectTemplateXml);
        restfulCollectTemplateMap.put(plugin.getId(), collectTemplate);
        // 加载contrast-collect-template.xml
        try{
            final String contrastCollectTemplateXml = Zip4jCipherUtil.extractCipherEntry(pluginFile, "state-contrast/collect-template.xml");

            final CollectTemplate contrastCollectTemplate = CollectTemplate.fromXml(contrastCollectTemplateXml);
            restfulContrastCollectTemplateMap.put(plugin.getId(), contrastCollectTemplate);
        }catch(Exception ex){
            //do nothing
        }


        // 加载rule-template.xml
        final String ruleTemplateXml = Zip4jCipherUtil.extractCipherEntry(pluginFile, "rule-template.xml");

        final RuleTemplate ruleTemplate = RuleTemplate.fromXml(ruleTemplateXml);
        restfulRuleTemplateMap.put(plugin.getId(), ruleTemplate);
        // 加载contrast-rule-template.xml
        try{
            final String contrastRuleTemplateXml = Zip4jCipherUtil.extractCipherEntry(pluginFile, "state-contrast/rule-template.xml");

            final RuleTemplate ruleContrastTemplate = RuleTemplate.fromXml(contrastRuleTemplateXml);
            restfulRuleContrastTemplateMap.put(plugin.getId(), ruleContrastTemplate);
        }catch(Exception ex){
            //do nothing
        }


        // Localization edits the objects already stored in the maps, so the map values become
        // localized; the collect template is not localized.
        doPluginI18n(plugin);
        doDriverI18n(driver);
        doRuleTemplateI18n(ruleTemplate);

        // 生成采集脚本collect.js文件
        String collectScript = Zip4jCipherUtil.extractCipherEntry(pluginFile, "collect.js");
        // Scripts are named <device type text>-<plugin name>.js; for example, type text Switch and
        // name S1 give Switch-S1.js. The name is read after doPluginI18n, so a locale entry that
        // sets name changes the file name. Two plugins with the same type and name write the same
        // file, and the later one overwrites it.
        String filename = plugin.getSupportedDeviceType().getText() + "-" + plugin.getName() + ".js";
        Files.write(collectScript, new File(collectScriptDir, filename), StandardCharsets.UTF_8);
    }

    /**
     * Loads a DEFAULT-type plugin into the main maps, which the non-restful getters,
     * getSupportDeviceList, getPluginByModel and getPluginByName read.
     */
    private void loadPluginCrt(Plugin plugin, File pluginFile, File collectScriptDir) throws IOException, JAXBException {
        pluginMap.put(plugin.getId(), plugin);
        // 加载collect-header.js
        final String collectHeaderScript = Zip4jCipherUtil.extractCipherEntry(pluginFile, "headers/collect-header.js");

        collectHeaderScriptMap.put(plugin.getId(), collectHeaderScript);
        // 加载rule-header.js
        final String ruleHeaderScript = Zip4jCipherUtil.extractCipherEntry(pluginFile, "headers/rule-header.js");

        ruleHeaderScriptMap.put(plugin.getId(), ruleHeaderScript);
        // 加载driver.xml
        final String driverXml = Zip4jCipherUtil.extractCipherEntry(pluginFile, "driver.xml");

        final Driver driver = Driver.fromXml(driverXml);
        driverMap.put(plugin.getId(), driver);
        // 加载collect-template.xml
        final String collectTemplateXml = Zip4jCipherUtil.extractCipherEntry(pluginFile, "collect-template.xml");

        final CollectTemplate collectTemplate = CollectTemplate.fromXml(collectTemplateXml);
        collectTemplateMap.put(plugin.getId(), collectTemplate);
        // 加载contrast-collect-template.xml
        try{
            final String contrastCollectTemplateXml = Zip4jCipherUtil.extractCipherEntry(pluginFile, "state-contrast/collect-template.xml");

            final CollectTemplate contrastCollectTemplate = CollectTemplate.fromXml(contrastCollectTemplateXml);
            contrastCollectTemplateMap.put(plugin.getId(), contrastCollectTemplate);
        }catch(Exception ex){
            //do nothing
        }


        // 加载rule-template.xml
        final String ruleTemplateXml = Zip4jCipherUtil.extractCipherEntry(pluginFile, "rule-template.xml");

        final RuleTemplate ruleTemplate = RuleTemplate.fromXml(ruleTemplateXml);
        ruleTemplateMap.put(plugin.getId(), ruleTemplate);
        // 加载contrast-rule-template.xml
        try{
            final String contrastRuleTemplateXml = Zip4jCipherUtil.extractCipherEntry(pluginFile, "state-contrast/rule-template.xml");

            final RuleTemplate ruleContrastTemplate = RuleTemplate.fromXml(contrastRuleTemplateXml);
            ruleContrastTemplateMap.put(plugin.getId(), ruleContrastTemplate);
        }catch(Exception ex){
            //do nothing
        }


        doPluginI18n(plugin);
        doDriverI18n(driver);
        doRuleTemplateI18n(ruleTemplate);

        // 生成采集脚本collect.js文件
        String collectScript = Zip4jCipherUtil.extractCipherEntry(pluginFile, "collect.js");
        String filename = plugin.getSupportedDeviceType().getText() + "-" + plugin.getName() + ".js";
        Files.write(collectScript, new File(collectScriptDir, filename), StandardCharsets.UTF_8);
    }

    /**
     * Localizes the plugin in place for the JVM default language. Chinese ("zh") is left
     * unchanged. Otherwise the first I18nObject whose locale equals the bare language code (for
     * example "en", not "en_US") has its items copied onto matching bean properties by
     * BeanUtils.populate. Errors are logged and may leave the plugin partly updated.
     */
    void doPluginI18n(Plugin plugin) {
        final String language = Locale.getDefault().getLanguage();
        // 中文，不需要做i18n处理
        if ("zh".equals(language)) {
            return;
        }
        try {
            final Optional<I18nObject> pluginI18n = plugin.getI18nObjects().stream().filter(p -> p.getLocale().equals(language)).findFirst();
            if (pluginI18n.isPresent()) {
                BeanUtils.populate(plugin, pluginI18n.get().getItems());
            } else {
                LOGGER.debug("No corresponding i18n file found, pluginId: " + plugin.getId());
            }

        } catch (Exception exp) {
            LOGGER.error(ERROR_PLUGIN_INFO_I18N, exp);
        }
    }

    /**
     * Same language lookup as doPluginI18n, applied to the driver's properties.
     */
    void doDriverI18n(Driver driver) {
        final String language = Locale.getDefault().getLanguage();
        // 中文，不需要做i18n处理
        if ("zh".equals(language)) {
            return;
        }
        try {
            final Optional<I18nObject> driverI18n = driver.getI18nObjects().stream().filter(p -> p.getLocale().equals(language)).findFirst();
            if (driverI18n.isPresent()) {
                BeanUtils.populate(driver, driverI18n.get().getItems());
            } else {
                LOGGER.debug("No corresponding i18n file found, driverId: " + driver.getId());
            }
        } catch (Exception exp) {
            LOGGER.error(ERROR_PLUGIN_INFO_I18N, exp);
        }
    }

    /**
     * Each rule is localized in its own try block, so one failing rule is logged and the remaining
     * rules are still processed.
     */
    void doRuleTemplateI18n(RuleTemplate ruleTemplate) {
        final String language = Locale.getDefault().getLanguage();
        // 中文，不需要做i18n处理
        if ("zh".equals(language)) {
            return;
        }
        for (Rule rule : ruleTemplate.getRules()) {
            try {
                final Optional<I18nObject> ruleI18n = rule.getI18nObjects().stream().filter(p -> p.getLocale().equals(language)).findFirst();
                if (ruleI18n.isPresent()) {
                    final Map<String, String> map = ruleI18n.get().getItems();
                    BeanUtils.populate(rule, map);
                    // Keys such as riskResultTreatment-description name no bean property, so
                    // populate does not apply them and they are set here by hand. A key missing
                    // from the map sets that field to null. A null treatment object throws, and
                    // the catch below logs it.
                    rule.getRiskResultTreatment().setDescription(map.get("riskResultTreatment-description"));
                    rule.getRiskResultTreatment().setSuggestion(map.get("riskResultTreatment-suggestion"));
                    rule.getProblemResultTreatment().setDescription(map.get("problemResultTreatment-description"));
                    rule.getProblemResultTreatment().setSuggestion(map.get("problemResultTreatment-suggestion"));
                } else {
                    LOGGER.debug("No corresponding i18n file found,ruleId: " + rule.getId());
                }
            } catch (Exception exp) {
                LOGGER.error(ERROR_PLUGIN_INFO_I18N, exp);
            }
        }
    }

    /**
     * Deletes only the .js files directly in this directory; listFiles returns null when the path
     * cannot be listed as a directory, and then nothing is deleted.
     */
    private void deleteCollectScript(File collectScriptDir) throws IOException {
        File[] files = collectScriptDir.listFiles((dir, name) -> name.endsWith(".js"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            java.nio.file.Files.deleteIfExists(file.toPath());
        }
    }

    /**
     * Returns a new list, so callers can reorder or trim it without touching the map, but the
     * Plugin objects are the stored ones.
     */
    public List<Plugin> getPluginList() {
        return new ArrayList<>(pluginMap.values());
    }

    public List<Plugin> getRestfulPluginList() {
        return new ArrayList<>(restfulPluginMap.values());
    }

    /**
     * Null when the id is unknown or belongs to a restful plugin; restful ones are read through
     * getRestfulPlugin.
     */
    public Plugin getPlugin(String pluginId) {
        return pluginMap.get(pluginId);
    }

    public Plugin getRestfulPlugin(String pluginId) {
        return restfulPluginMap.get(pluginId);
    }

    /**
     * 根据插件名称搜索插件。
     *
     * @param pluginName 插件名称
     * @return 搜索结果
     */
    public Optional<Plugin> getPluginByName(String pluginName) {
        // Searches DEFAULT-type plugins only, by exact, case-sensitive name, and returns the first
        // match in load order.
        return pluginMap.values().stream().filter(p -> p.getName().equals(pluginName)).findFirst();
    }

    public String getCollectHeaderScript(String pluginId) {
        return collectHeaderScriptMap.get(pluginId);
    }

    public String getRestfulCollectHeaderScript(String pluginId) {
        return restfulCollectHeaderScriptMap.get(pluginId);
    }

    public String getRuleHeaderScript(String pluginId) {
        return ruleHeaderScriptMap.get(pluginId);
    }

    public String getRestfulRuleHeaderScript(String pluginId) {
        return restfulRuleHeaderScriptMap.get(pluginId);
    }

    public Driver getDriver(String pluginId) {
        return driverMap.get(pluginId);
    }

    public Driver getRestfulDriver(String pluginId) {
        return restfulDriverMap.get(pluginId);
    }

    public CollectTemplate getCollectTemplate(String pluginId) {
        return collectTemplateMap.get(pluginId);
    }

    public CollectTemplate getRestfulCollectTemplate(String pluginId) {
        return restfulCollectTemplateMap.get(pluginId);
    }

    public CollectTemplate getContrastCollectTemplate(String pluginId) {
        return contrastCollectTemplateMap.get(pluginId);
    }

    public RuleTemplate getRuleTemplate(String pluginId) {
        return ruleTemplateMap.get(pluginId);
    }

    public RuleTemplate getRestfulRuleTemplate(String pluginId) {
        return restfulRuleTemplateMap.get(pluginId);
    }

    public RuleTemplate getRuleContrastTemplate(String pluginId) {
        return ruleContrastTemplateMap.get(pluginId);
    }

    public List<Driver> getDriverList() {
        return new ArrayList<>(driverMap.values());
    }

    /**
     * Scans DEFAULT-type drivers for an exact driver id and returns the key of the owning plugin,
     * or null if none matches. driverMap is a HashMap, so if several plugins share a driver id,
     * which one is returned is not fixed.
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
     * Same scan as getPluginByDriver over the restful drivers.
     */
    public String getRestfulPluginByDriver(String driverId) {
        String pluginId = null;
        for (Map.Entry<String, Driver> stringDriverEntry : restfulDriverMap.entrySet()) {
            if (stringDriverEntry.getValue().getId().equals(driverId)) {
                pluginId = stringDriverEntry.getKey();
                break;
            }
        }
        return pluginId;
    }

    /**
     * 采用先严格匹配再模糊匹配的形式获取pluginId
     */
    public String findPlugin(String deviceModel, String hardware, String software,boolean restful) {
        List<Plugin> filterPlugin = new LinkedList<>();
        List<Plugin> pluginList;
        // The restful flag picks which plugin set is searched; the two sets are never searched
        // together.
        if (restful) {
            pluginList = getRestfulPluginList();
        } else {
            pluginList = getPluginList();
        }
        // Only plugins whose id starts with "prirarix" take part in matching. The others are never
        // returned, even when they are the only ones loaded.
        for (Plugin plugin : pluginList) {
            // 只匹配以ruijie开头的插件
            if (plugin.getId().startsWith("prirarix")) {
                filterPlugin.add(plugin);
            }
        }
        String pluginId = null;

        // 严格匹配
        pluginId = getPluginIdStrict(deviceModel, hardware, software, filterPlugin, pluginId);

        // 严格匹配方式匹配不到pluginId再采用模糊匹配
        if (pluginId == null) {
            // The strict pass requires non-blank software, so a blank or null software value
            // always reaches this fuzzy pass.
            pluginId = getPluginIdBlur(deviceModel, hardware, software, filterPlugin, pluginId);
        }

        return pluginId;
    }

    /**
     * 模糊匹配
     */
    private String getPluginIdBlur(String deviceModel, String hardware, String software, List<Plugin> filterPlugin, String foundId) {
        String pluginId = foundId;
        for (Plugin plugin : filterPlugin) {
            for (SupportedDevice supportedDevice : plugin.getSupportedDevices()) {
                // The supported model becomes a case-insensitive contains match: model S29 gives
                // (?i).*S29.*, which matches the device model xs29-p.
                String modelRegStr = "(?i).*" + supportedDevice.getModel() + ".*";
                String hardwareRegStr = getVersionRegex(supportedDevice.getHardware());
                String softwareRegStr = getVersionRegex(supportedDevice.getSoftware());
                // Null software becomes the empty string, which matches only when the supported
                // software pattern matches empty text; for example, "all" gives .*, which does.
                if (software == null) {
                    software = "";
                }

                if (deviceModel.matches(modelRegStr) && hardware.matches(hardwareRegStr) && !Objects.isNull(software) && software.matches(softwareRegStr)) {
                    // The break leaves only the device loop, so later plugins are still checked
                    // and a later match replaces the id; the last matching plugin in list order
                    // wins.
                    pluginId = plugin.getId();
                    break;
                }
            }
        }
        return pluginId;
    }

    /**
     * 严格匹配
     */
    private String getPluginIdStrict(String deviceModel, String hardware, String software, List<Plugin> filterPlugin, String foundId) {
        String pluginId = foundId;
        for (Plugin plugin : filterPlugin) {
            for (SupportedDevice supportedDevice : plugin.getSupportedDevices()) {
                String hardwareRegStr = getVersionRegex(supportedDevice.getHardware());
                String softwareRegStr = getVersionRegex(supportedDevice.getSoftware());
                
                // Unlike the fuzzy pass, the supported model is used as a case-sensitive regex
                // that must match the whole device model, so S29 matches only S29.
                if (deviceModel.matches(supportedDevice.getModel()) && hardware.matches(hardwareRegStr) && StringUtils.isNotBlank(software) && software.matches(softwareRegStr)) {
                    // As in the fuzzy pass, the break exits only the device loop, so the last
                    // matching plugin in list order is returned.
                    pluginId = plugin.getId();
                    break;
                }
            }
        }
        return pluginId;
    }
    
    private static final Pattern REG_VER_SIMPLE = Pattern.compile("\\d+\\.\\*");
    private static final Pattern REG_VER_V_NUM = Pattern.compile("(v?\\d+\\.\\*/)*(v?\\d+\\.\\*)", Pattern.CASE_INSENSITIVE);
    
	public String getVersionRegex(String text) {
		if ("all".equalsIgnoreCase(text)) {
			return ".*";
		}
		
		String reg;
		if (REG_VER_V_NUM.matcher(text).matches()) {
			String[] split = text.replace(".*", "\\..*").split("/");
			if (split.length == 1) {
				reg = split[0];
			} else {
				reg = StringUtils.join(split, ")|(");
				reg = "((" + reg + "))";
			}
		} else if (REG_VER_SIMPLE.matcher(text).matches()) {
			reg = text.replace(".*", "\\..*");
		} else {
			reg = text;
		}
		
		return "(?i).*" + reg;
	}
    
    /**
     * Covers DEFAULT-type plugins only and adds the stored SupportedDevice objects as they are;
     * devices listed by several plugins appear once per plugin.
     */
    public List<SupportedDevice> getSupportDeviceList() {

        List<SupportedDevice> list = new ArrayList<>();
        for (Map.Entry<String, Plugin> pluginEntry : pluginMap.entrySet()) {
            final List<SupportedDevice> supportedDevices = pluginEntry.getValue().getSupportedDevices();
            list.addAll(supportedDevices);
        }

        return list;
    }

    /**
     * 功能描述: 获取支持的设备列表
     */
    public List<SupportedDeviceDTO> getSupportDeviceListEx() {
        List<SupportedDeviceDTO> list = new ArrayList<>();
        // Restful plugins are put after DEFAULT ones, so a restful plugin with the same id
        // replaces the DEFAULT one. totalMap is a HashMap, so the result does not follow load
        // order.
        HashMap<String, Plugin> totalMap = Maps.newHashMap(pluginMap);
        totalMap.putAll(restfulPluginMap);
        for (Map.Entry<String, Plugin> pluginEntry : totalMap.entrySet()) {
            String pluginId = pluginEntry.getKey();
            Plugin plugin = pluginEntry.getValue();
            List<SupportedDevice> supportedDevices = plugin.getSupportedDevices();
            List<SupportedDeviceDTO> dtoList = Lists.newArrayListWithCapacity(supportedDevices.size());
            // The lambda parameter is the source device. BeanUtilsExt.copyProperties receives a
            // fresh DTO and that device, and then the owning plugin's id, name and version are set
            // on the DTO.
            supportedDevices.forEach(dto -> {
                SupportedDeviceDTO supportedDeviceDTO = new SupportedDeviceDTO();
                BeanUtilsExt.copyProperties(supportedDeviceDTO, dto);
                supportedDeviceDTO.setPluginId(pluginId);
                supportedDeviceDTO.setPluginName(plugin.getName());
                supportedDeviceDTO.setPluginVersion(plugin.getVersion());
                dtoList.add(supportedDeviceDTO);
            });
            list.addAll(dtoList);
        }

        return list;
    }

    /**
     * Compares models for exact, case-sensitive equality across DEFAULT-type plugins only and
     * returns the first match in load order, or null; by StringUtils.equals, a null model matches
     * a device whose model is null.
     */
    public Plugin getPluginByModel(String model) {
        List<Plugin> pluginList = getPluginList();
        for (Plugin plugin : pluginList) {
            for (SupportedDevice supportedDevice : plugin.getSupportedDevices()) {
                if (StringUtils.equals(model, supportedDevice.getModel())) {
                    return plugin;
                }
            }
        }
        return null;
    }


}
