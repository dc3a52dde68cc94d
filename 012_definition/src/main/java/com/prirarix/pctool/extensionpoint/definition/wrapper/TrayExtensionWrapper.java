package com.prirarix.pctool.extensionpoint.definition.wrapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.function.Consumer;

/**
 * 托盘扩展点实体类
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TrayExtensionWrapper {

    /**
     * 托盘排序
     */
    @Builder.Default
    private int sort = 10;
    /**
     * 托盘需要标明其id
     */
    private int id;
    /**
     * 托盘案例名称，在显示的时候标记
     */
    private String label;
    /**
     * 点击托盘后触发的回调
     */
    private Consumer<String> consumer;
}
