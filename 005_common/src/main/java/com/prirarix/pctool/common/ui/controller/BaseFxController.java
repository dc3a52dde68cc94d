package com.prirarix.pctool.common.ui.controller;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

/**
 * Base of the FXML controllers. FxmlLoaderUtils.load hands the page parameters over with
 * setParam and then calls after(), which passes them to initializeParam.
 */
public abstract class BaseFxController implements Initializable {

    /**
     * 页面参数，未传时为null
     */
    protected Map<String, Object> paramMap;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        init(location, resources);
    }

    /**
     * 控件注入完成后的初始化
     */
    public abstract void init(URL location, ResourceBundle resources);

    public void setParam(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * 参数就绪后的处理；有参数时交给initializeParam
     */
    public void after() {
        if (paramMap != null) {
            initializeParam(paramMap);
        }
    }

    /**
     * 使用页面参数初始化，子类按需覆盖
     */
    public void initializeParam(Map<String, Object> paramMap) {
    }
}
