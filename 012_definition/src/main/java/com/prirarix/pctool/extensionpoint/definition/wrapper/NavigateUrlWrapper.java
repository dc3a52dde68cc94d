package com.prirarix.pctool.extensionpoint.definition.wrapper;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.osgi.framework.FrameworkUtil;

/**
 * 导航扩展点实体类：一个导航菜单项（标签、页面地址、所属插件、排序）
 */
@Data
@NoArgsConstructor
public class NavigateUrlWrapper {

    /**
     * 导航的唯一标识，插件的 bundleSymbolicName
     */
    private String key;
    /**
     * 导航排序，越小越靠前
     */
    private int sort;
    /**
     * 导航名称
     */
    private String label;
    /**
     * 导航页面的完整地址
     */
    private String url;

    public NavigateUrlWrapper(String label, String url) {
        this.label = label;
        this.url = url;
    }

    /**
     * 页面地址由 clazz 所在插件拼出：http://platform/plugin/&lt;bundleSymbolicName&gt;&lt;path&gt;
     */
    public NavigateUrlWrapper(Class<?> clazz, String label, String path) {
        this(label, "http://platform/plugin/" + FrameworkUtil.getBundle(clazz).getSymbolicName() + path);
    }
}
