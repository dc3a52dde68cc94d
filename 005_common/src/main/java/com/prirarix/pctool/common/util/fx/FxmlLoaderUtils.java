/*
 * Loads FXML views whose root is a StackPane, optionally caches them by path in a static map, and
 * stacks them inside a content pane. load points a reused FXMLLoader at a URL and loads it. When
 * the controller extends BaseFxController, it hands over the parameter map and then calls after().
 * The cache-aware methods call load only for paths not yet in the map. show and toFront add the
 * pane to the container once and bring it forward.
 */
package com.prirarix.pctool.common.util.fx;

import com.prirarix.pctool.common.ui.controller.BaseFxController;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FxmlLoaderUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FxmlLoaderUtils.class);
    
    /**
     * Keyed by the exact fxml path string; entries stay until remove is called.
     */
    private static Map<String,StackPane> map = new HashMap<String,StackPane>();
	
    /**
     * 获取fxml文件设置
     * 
     * @param loader
     * @param fxmlPath
     * @return
     */
    public static StackPane load(FXMLLoader loader, String fxmlPath) {
        return load(loader, fxmlPath, null);
    }
    public static Map<String, StackPane> getCacheMap(){
    	return map;
    }
    public static StackPane load(FXMLLoader loader, String fxmlPath, Map<String, Object> paramMap) {
        StackPane stackPane = null;
        try {

            // 清除loader上次加载留下的controller和root
            loader.setController(null);
            loader.setRoot(null);

            // fxmlPath must be a full URL string; a relative path throws here, is logged, and null
            // is returned.
            URL url = new URL(fxmlPath);
            loader.setLocation(url);
            stackPane = (StackPane) loader.load();
            Object controller = loader.getController();
            if (controller instanceof BaseFxController) {
                BaseFxController baseFxController = ((BaseFxController)controller);
                // Parameters are set before after() so that after() can read them.
                baseFxController.setParam(paramMap);

                // 此时相关参数已准好可以进入后期处理
                baseFxController.after();
            }
        }
        catch (Exception e) {
            LOGGER.error("", e);
        }
        return stackPane;
    }

    /**
     * 根据路径获取fxml对象
     * 
     * @param loader
     * @param fxmlPath
     * @return
     * @throws IOException
     */
    public static StackPane loadWithCache(FXMLLoader loader, String fxmlPath) throws IOException {
        return loadWithCache(loader, fxmlPath, null);
    }
    public static StackPane loadWithCache(FXMLLoader loader, String fxmlPath, Map<String, Object> paramMap)
            throws IOException {
        //如果map里存在，则直接进入此方法拿出对应的界面
        if (map.containsKey(fxmlPath)) {
            return map.get(fxmlPath);
        }
        
        //否则重新加载一下对应fxml界面
        StackPane stackPane = load(loader, fxmlPath, paramMap);
        //将界面加入缓存
        map.put(fxmlPath,stackPane);
        return stackPane;
    }
    
    public static StackPane remove(String fxmlPath){
    	return map.remove(fxmlPath);
    }
    
    /**
     * 将已经加载过的StackPane添加保存到map里
     * @param fxmlPath
     * @param stackPane
     */
    public static void save(String fxmlPath, StackPane stackPane) {
        map.put(fxmlPath, stackPane);
    }
    
    /**
     * 展示传入的StackPane
     * @param contentPane
     * @param showPane
     */
    public static void show(StackPane contentPane, StackPane showPane) {
        if (!contentPane.getChildren().contains(showPane)) {
            contentPane.getChildren().add(showPane);
        }
        // In a StackPane the last child is drawn on top, so toFront shows this pane over
        // previously added ones without removing them.
        showPane.toFront();
    }
    
    /**
     * 根据路径获取fxml对象第一次回去本地找相应的资源文件并加载 | 第二次直接从map中取出对象显示
     * @param loader
     * @param contentPane
     * @param fxmlPath
     * @throws IOException
     */
    public static void show(FXMLLoader loader, StackPane contentPane, String fxmlPath) throws IOException {
        StackPane stackPane = loadWithCache(loader, fxmlPath);
        if (!contentPane.getChildren().contains(stackPane)) {
        	contentPane.getChildren().add(stackPane);
        }
        stackPane.toFront();
    }
    
    public static void toFront(StackPane contentPane,String fxmlPath) {
    	// The path must already be cached (see isCache); otherwise stackPane is null here.
    	StackPane stackPane = map.get(fxmlPath);
    	if (!contentPane.getChildren().contains(stackPane)) {
    		contentPane.getChildren().add(stackPane);
    	}
    	stackPane.toFront();
    }
    
    public static boolean isCache(String fxmlPath) {
        return map.containsKey(fxmlPath);
    }
}
