/*
 * Holds one inspection template: its name, the product models and platform versions it suits, its
 * rule links, its include flags, its enums and its client-side path. The template code doubles as
 * the id, and getTemplateUid prefixes it with the platform value. The match methods test devices
 * against the productInfo list. Each product's platform text is turned into a version pattern by
 * TemplateUtil.getVersionRegex. A device's platform is then checked against that pattern, either
 * as a full regex match or as a substring of the pattern text. Every match method returns false
 * when productInfo is null or empty.
 */
package com.prirarix.pctool.crt.template.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.template.entity.enums.TemplatePlatformEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.crt.template.utils.Md5Util;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 模板实体
 */
@JsonIgnoreProperties(ignoreUnknown = true)  //反序列化时忽略未知字段
@Data
@EqualsAndHashCode(callSuper = true)
@Builder
public class TemplateEntry extends BaseEntry {

    private static final long serialVersionUID = -5524631003271648293L;

    /**
     * 比较型号时需要去除的零宽空格、"idp" 及 "rg-" 前缀
     */
    private static final String SPACE_UNICODE = "\u200b";

    private static final String IDP = "idp";

    /**
     * Both constants are lowercase because the model strings are lowercased before replace runs,
     * so "RG-" and "IDP" in a raw model are removed as well; replace drops every occurrence, not
     * only a leading one.
     */
    private static final String RG_ = "rg-";


    // 模版名称
    private String name;

    // 模版描述
    private String describe;

    // 适用产品信息
    private List<ProductInfo> productInfo;

    // 规则链列表
    private List<RuleLinkTpl> ruleLinkTpl;

    // 是否包含 CBG 规则
    private Boolean includeCbgRule = false;

    // 是否包含关键字规则
    private Boolean includeKeyWordRule = false;

    // 是否包含适用设备
    private Boolean includeSuitableDevice = false;

    // 模板类型
    private TemplateTypeEnum type;

    // 模板平台
    private TemplatePlatformEnum platform;

    // 模板协议
    private TemplateProtocolEnum protocol;

    // 模板编码，同时作为模板 id
    private String templateCode;

    // 模板组名
    private String templateGroupName;

    // 模板应用场景
    private Integer templateUseScene;

    // 模板版本
    private Integer version;

    // 模板优先级
    private Integer priority;

    // 模板在本地客户端的存储路径
    private transient String clientAbsolutePath;

    /**
     * Jackson needs a no-argument constructor here because no creator is annotated; only this
     * constructor leaves the three include flags at their false initial values.
     */
    public TemplateEntry() {
    }

    /**
     * The Lombok builder's build step calls this constructor with its values in field order, so a
     * builder that never sets an include flag passes null for it instead of false.
     */
    public TemplateEntry(String name, String describe, List<ProductInfo> productInfo, List<RuleLinkTpl> ruleLinkTpl, Boolean includeCbgRule, Boolean includeKeyWordRule, Boolean includeSuitableDevice, TemplateTypeEnum type, TemplatePlatformEnum platform, TemplateProtocolEnum protocol, String templateCode, String templateGroupName, Integer templateUseScene, Integer version, Integer priority, String clientAbsolutePath) {
        this.name = name;
        this.describe = describe;
        this.productInfo = productInfo;
        this.ruleLinkTpl = ruleLinkTpl;
        this.includeCbgRule = includeCbgRule;
        this.includeKeyWordRule = includeKeyWordRule;
        this.includeSuitableDevice = includeSuitableDevice;
        this.type = type;
        this.platform = platform;
        this.protocol = protocol;
        this.templateCode = templateCode;
        this.templateGroupName = templateGroupName;
        this.templateUseScene = templateUseScene;
        this.version = version;
        this.priority = priority;
        this.clientAbsolutePath = clientAbsolutePath;
    }

    /**
     * Each call returns a new, empty builder, so settings never carry over between templates.
     */
    public static TemplateEntryBuilder builder() {
        return new TemplateEntryBuilder();
    }

    /**
     * 模板 id 即模板编码 templateCode
     */
    @Override
    public String getId() {
        // Yields null until templateCode is set, and getTemplateUid then embeds the text "null".
        return this.getTemplateCode();
    }




    /**
     * 适用产品信息
     */
    @JsonIgnoreProperties(ignoreUnknown = true)  //反序列化时忽略未知字段
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class ProductInfo implements Serializable {
        // 产品线
        private String productLine;
        // 产品系列
        private String productSerial;
        // 设备型号
        private String productModel;
        // 设备平台版本
        private String productPlatform;

        /**
         * 由产品信息拼接后计算的 MD5 内容标识
         */
        public String getContentId() throws Exception {
            // The four fields are joined with no separator, so line "AB" with serial "C" and line
            // "A" with serial "BC" hash to the same id; a null field contributes the text "null".
            // Any exception from Md5Util propagates to the caller.
            return Md5Util.compile(getProductLine() + getProductSerial() + getProductModel() + getProductPlatform());
        }
    }

    /**
     * 规则链列表
     */
    @JsonIgnoreProperties(ignoreUnknown = true)  //反序列化时忽略未知字段
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class RuleLinkTpl implements Serializable {
        // 规则ID
        private String ruleId;
        private String upt;
        // 日志过滤时间值
        private String logFilterTimeVal;
        // 日志过滤时间单位
        private String logFilterTimeUnit;
    }

    /**
     * 判断该模版是否适配指定型号、平台版本及协议的设备
     *
     * @param model    型号
     * @param platform 设备平台
     * @param type     协议
     * @return 是否适配
     */
    public boolean matchProductInfo(String model, String platform, Integer type) {
        // 型号忽略大小写相等，平台版本符合正则，且协议一致
        return this.getProductInfo() != null
                && !this.getProductInfo().isEmpty()
                && this.getProductInfo().stream().anyMatch(p -> p.getProductModel().equalsIgnoreCase(model)
                && platform != null
                && platform.matches(TemplateUtil.getVersionRegex(p.getProductPlatform()))
                && this.getProtocol().getValue().equals(type));
    }

    /**
     * 判断该模版内任一产品信息是否适配该型号设备平台版本
     *
     * @param model    型号
     * @param platform 设备版
     * @return true or false
     */
    public boolean matchProductInfo(String model, String platform) {
        // 型号忽略大小写相等，且平台版本符合正则
        return this.getProductInfo() != null
                && !this.getProductInfo().isEmpty()
                && this.getProductInfo().stream().anyMatch(p -> p.getProductModel().equalsIgnoreCase(model)
                && platform != null
                && platform.matches(TemplateUtil.getVersionRegex(p.getProductPlatform()))
        );
    }

    /**
     * 判断是否有任一产品信息适配任一设备（型号比较时忽略 "rg-"、空格、零宽空格及 "idp"）
     *
     * @param devicePlatforms 设备信息
     * @return 是否适配
     */
    public boolean anyMatchProductInfos(List<DevicePlatform> devicePlatforms) {
        // True when at least one product matches at least one device; an empty or all-unmatched
        // device list gives false, and protocol is not checked. Normalized example: product
        // "RG-IDP S5750" becomes "rg-idp s5750", then "idp s5750", then "idps5750", then "s5750",
        // which equals device model "S5750".
        return this.getProductInfo() != null
                && !this.getProductInfo().isEmpty()
                && this.getProductInfo().stream().anyMatch(p -> devicePlatforms.stream().filter(m -> {
                    //1、型号匹配
            boolean isModel = p.getProductModel().toLowerCase().replace(RG_, "")
                    .replace(" ", "").replace(SPACE_UNICODE, "").replace(IDP, "")
                    .equals(m.getModel().toLowerCase().replace(RG_, "")
                            .replace(" ", "").replace(SPACE_UNICODE, "").replace(IDP, ""));
            //2、平台版本匹配
             String platformRegex = TemplateUtil.getVersionRegex(p.getProductPlatform());
             // String.matches must match the whole platform string, not just a part of it. The
             // pattern is rebuilt from the product for every device pair.
             boolean isPlatform =  m.getPlatform().matches(platformRegex);
            // filter followed by count() > 0 gives the same answer as anyMatch, but it evaluates
            // every device instead of stopping at the first hit.
            return isModel && isPlatform;
        }).count() > 0L);
    }

    /**
     * 判断每一个设备是否都能被该模版的某个产品信息适配
     *
     * @return 是否布尔
     */
    public boolean allMatchProductInfos(List<DevicePlatform> devicePlatforms) {
        // True only if every device is matched by some product, using the same model normalization
        // and version regex as anyMatchProductInfos; one product may match several devices. An
        // empty device list passes when productInfo is non-empty.
        return this.getProductInfo() != null
                && !this.getProductInfo().isEmpty()
                && devicePlatforms.stream().allMatch(m -> this.getProductInfo().stream().filter(p -> {
                    //1、型号匹配
            boolean isModel = p.getProductModel().toLowerCase().replace(RG_, "")
                    .replace(" ", "").replace(SPACE_UNICODE, "").replace(IDP, "")
                    .equals(m.getModel().toLowerCase().replace(RG_, "")
                            .replace(" ", "").replace(SPACE_UNICODE, "").replace(IDP, ""));
            //2、平台版本匹配
            String platformRegex = TemplateUtil.getVersionRegex(p.getProductPlatform());
            // As in anyMatchProductInfos, the device platform must match the product's version
            // pattern across its full length.
            boolean isPlatform = m.getPlatform().matches(platformRegex);
            return isModel && isPlatform;
        }).count() > 0L);
    }

    /**
     * 类似于 matchProductInfo，平台版本改为按包含关系模糊匹配。
     */
    public boolean matchLikeProductInfo(String model, String platform, Integer type) {
        // Unlike matchProductInfo, the device platform is searched for as plain text inside the
        // pattern string. For example, "11.0" passes whenever those characters appear anywhere in
        // the generated regex, even if the regex itself would not match the platform.
        return this.getProductInfo() != null
                && !this.getProductInfo().isEmpty()
                && this.getProductInfo().stream().anyMatch(p -> p.getProductModel().equalsIgnoreCase(model)
                && platform != null
                && TemplateUtil.getVersionRegex(p.getProductPlatform()).contains(platform)
                && this.getProtocol().getValue().equals(type));
    }

    /**
     * 类似于 matchProductInfo，平台版本改为按包含关系模糊匹配。
     */
    public boolean matchLikeProductInfo(String model, String platform) {
        // The same substring test on the pattern text as the three-argument form, with no protocol
        // comparison.
        return this.getProductInfo() != null
                && !this.getProductInfo().isEmpty()
                && this.getProductInfo().stream().anyMatch(p -> p.getProductModel().equalsIgnoreCase(model)
                && platform != null
                && TemplateUtil.getVersionRegex(p.getProductPlatform()).contains(platform));
    }

    /**
     *  获取模板的UID值，由模板平台值（为空时取 INSPECT）拼接 "_" 与模板id得到
     */
    public String getTemplateUid() {
        // A template with no platform set takes the INSPECT value, so it gets the same prefix as
        // one whose platform is explicitly INSPECT.
        Integer platformValue = this.getPlatform() != null ? this.getPlatform().getValue() : TemplatePlatformEnum.INSPECT.getValue();

        // For example, a platform value of 2 with templateCode "T001" yields "2_T001".
        return new StringBuilder().append(platformValue).append("_").append(this.getId()).toString();
    }

}
