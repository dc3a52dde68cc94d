package com.prirarix.pctool.home.extensionpoint;

/**
 * @descripiton 自定义扩展点文件展示接口
 *
 */
public interface IHomeRightBox {

    /**
     * 获取图标路径
     * 
     * @return
     */
    String getImageIcon();

    /**
     * 获取名字
     * 
     * @return
     */
    String getText();

    /**
     * 排序号
     * 
     * @return
     */
    int getOrder();


    /**
     * 验证
     * @return
     */
    boolean validate();
}
