/*
 * Gives the compare-tool page Java-side actions: picking a .txt or .log file and returning its
 * text, and showing or hiding a loading mask over the tool pane. Each of these uses pane, so
 * setPane must run first, and the pane must sit in a scene inside a Stage. openTxt chooses the
 * charset to read with through codeString, which looks only at the file's first two bytes.
 */
package com.prirarix.pctool.toolkit.diff.util;

import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.util.io.FileUtils;

import io.jfxcef.web.ChromeWebEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供配置差异对比工具相关工具类
 *
 */
public class CompareLogUtils {

    private static final Logger LOGGER= LoggerFactory.getLogger(CompareLogUtils.class);

    private ChromeWebEngine engine;

    /** 对比工具面板 */
    private StackPane pane;

    /**
     * 打开txt文本
     *
     * @return 打开的txt文本内容
     */
    public String openTxt() {
        // One description key maps to both patterns, so .txt and .log files appear together in the
        // chooser.
        Map<String, List<String>> map = new HashMap<>();
        List<String> list = new ArrayList<String>();
        list.add("*.txt");
        list.add("*.log");
        map.put(".txt,.log", list);
        // The open dialog is owned by the window that shows the pane, and this cast fails if that
        // window is not a Stage.
        Stage stage = (Stage) pane.getScene().getWindow();
        File file = FileUtils.openFileDialog("log.log", "选择日志", map, stage);
        // Cancelling the chooser returns an empty string, the same value returned when reading
        // fails.
        if(file == null) {
        	return "";
        }
        
        try {
			// If detection or reading throws, the error is logged and empty text is returned
			// instead of passing the exception on.
			return org.apache.commons.io.FileUtils.readFileToString(file, codeString(file.getAbsolutePath()));
		} catch (Exception e) {
			LOGGER.error("",e);
			return "";
		}
    }

    /**
     * 根据文件开头两个字节判断文件编码
     *
     * @param fileName 文件路径
     * @return 编码名称，文件不存在时返回null
     * @throws IOException 读取文件失败
     */
    public static String codeString(String fileName) throws IOException{ 
        BufferedInputStream bin = null; 
        File f=new File(fileName);
        
        if (f == null||!f.exists()) {
        	System.out.println("文件不存在..."+ f.getAbsolutePath());
        	return null;
        };
        try { 
            bin = new BufferedInputStream(
                    new FileInputStream(f)); 
            // The first byte goes into the high 8 bits and the second into the low: bytes 0xfe
            // then 0xff give 0xfeff, which selects UTF-16BE. An empty file reads -1 twice, giving
            // -257, which falls to the default.
            int p = (bin.read() << 8) + bin.read(); 
             
            String code = null; 
             
            // Every path sets code, so for an existing file the result is never null: any unlisted
            // pair and the 0x5c75 case both give GBK.
            switch (p) { 
                case 0xefbb:  
                case 0xe5ae:  
                    code = "UTF-8"; 
                    break; 
                case 0xfffe:  
                    code = "Unicode"; 
                    break; 
                case 0xfeff:  
                    code = "UTF-16BE"; 
                    break; 
                case 0x5c75:  
                    code = "GBK";
                    break;
                default:  
                    code = "GBK"; 
                    break;
            } 
             
            return code; 
        } finally {
            if (bin != null) {
                bin.close();
            }
        }
    } 

    /**
     * 显示正在加载中界面
     */
    public void showLoading() {
        // Platform.runLater puts the mask on the JavaFX application thread, so callers on other
        // threads may use this method.
        Platform.runLater(() -> {
            LoadingUtils.show("加载中，请耐心等待！", pane);
        });
    }

    /**
     * 关闭正在加载中界面
     */
    public void closeLoading() {
        // Like showLoading, this runs on the FX thread, queued after any earlier show.
        Platform.runLater(() -> {
            LoadingUtils.close(pane);
        });
    }

    /**
     * 设置加载引擎
     * @param engine 设置的加载引擎
     */
    public void setEngine(ChromeWebEngine engine) {
        this.engine=engine;
    }

    /**
     * 设置面板
     * @param pane 设置的面板
     */
    public void setPane(StackPane pane) {
        // DiffToolkitService sets this before showing the dialog, and a null pane would make
        // openTxt and the loading methods throw.
        this.pane=pane;
    }

}
