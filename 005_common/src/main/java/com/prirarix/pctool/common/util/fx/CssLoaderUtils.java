/*
 * Chooses the UI font and adds the matching font stylesheet, plus the shared stylesheets, to a
 * stylesheet list. A static initializer fixes the font family once per class load: the
 * pctool.ui.font system property if set, otherwise Microsoft YaHei when any installed font name
 * contains it, otherwise Noto Sans S Chinese. addDefaultStyle makes the same decision again on its
 * own to pick a stylesheet. The getters poll until the family is non-blank.
 */
package com.prirarix.pctool.common.util.fx;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.prirarix.pctool.common.util.io.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.scene.text.Font;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载css样式
 * 
 *
 */
public final class CssLoaderUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(CssLoaderUtils.class);
    
    private static String FONT_FAMILY = "";

	
	static {
		// 启动时，设置字体
        String fontFamily = System.getProperty("pctool.ui.font");
        // 启动时,有配置字体，则设置启动配置的字体
        if (fontFamily != null) {
            FONT_FAMILY = fontFamily;
        }
        else {//默认处理
            // 检测有没有微软雅黑的字体文件，有的话，设置微软雅黑，没有的话，设置“思源黑体”
            List<String> fontList = Font.getFontNames();
            Optional<String> yaheiOptional = fontList.stream().filter(p -> p.contains("Microsoft YaHei")).findFirst();
            if (yaheiOptional.isPresent()) {
                FONT_FAMILY = "Microsoft YaHei";
            } else {
                FONT_FAMILY = "Noto Sans S Chinese";
            }
        }
	}

    /**
	 * 添加css样式
	 * @param stylesheets
	 */
	public static void addDefaultStyle(ObservableList<String> stylesheets) {
        String fontFamily = System.getProperty("pctool.ui.font");
        // 启动时，有配置字体，则把css文件中的字体名称替换为配置的字体后写入工作目录，再添加该css文件路径
        if (fontFamily != null) {
            // With the property set, the classpath font-yahei.css serves as a template: its font
            // name is replaced by the property value with hyphens turned into spaces, and the
            // result is written to the workspace under the unchanged name. For example,
            // Source-Han-Sans writes Source-Han-Sans.css declaring Source Han Sans.
            File fontCssFile = new File(
                    PathUtils.getWorkspaceDir().getAbsolutePath() + "/public/configuration/ui/font/" + fontFamily + ".css");
            InputStream in = CssLoaderUtils.class.getResourceAsStream("/css/font-yahei.css");
            try {

                String fontCss = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
                fontFamily = fontFamily.replaceAll("-", " ");
                fontCss = fontCss.replaceAll("Microsoft YaHei", fontFamily);
                FileUtils.writeStringToFile(fontCssFile, fontCss);
            }
            catch (IOException e) {
                LOGGER.error("读取font-yahei.css 文件流失败", e);
            }
            // Backslashes become forward slashes so a Windows path forms a valid file URL; the URL
            // is added even when reading or writing failed above.
            String fontCssPath = fontCssFile.getAbsolutePath().replaceAll("\\\\", "/");
            stylesheets.add("file:///" + fontCssPath);
        }
        else {
            // 检测有没有微软雅黑的字体文件
            List<String> fontList = Font.getFontNames();
            Optional<String> yaheiOptional = fontList.stream().filter(p -> p.contains("Microsoft YaHei")).findFirst();
            if (yaheiOptional.isPresent()) {
                stylesheets.add("platform:/plugin/com.prirarix.pctool.common/css/font-yahei.css");
            }
            else {
                stylesheets.add("platform:/plugin/com.prirarix.pctool.common/css/font-notosans.css");
            }
        }
        
        // The shared stylesheets are added after the font stylesheet, so where specificity is
        // equal their rules win.
        stylesheets.addAll(
                "platform:/plugin/com.prirarix.pctool.common/css/common.css",
                "platform:/plugin/com.prirarix.pctool.common/css/controlsfx-ext.css",
                "platform:/plugin/com.prirarix.pctool.common/css/javafx-ext.css",
                "platform:/plugin/com.prirarix.pctool.common/css/jfoenix-ext.css");
    }

    public String getFontFamily() {
        // 等待字体名称初始化完成
        while (StringUtils.isBlank(FONT_FAMILY)) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ignore) {
            }
        }
        return FONT_FAMILY;
    }

    public static String getFontFamily2() {
        // Same polling as getFontFamily, but callable without an instance.
        while (StringUtils.isBlank(FONT_FAMILY)) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ignore) {
            }
        }
        return FONT_FAMILY;
    }
}
