/*
 * Lists the states of an inspection task package: in progress, completed, completed with faulty
 * devices, cancelled and cancelling. It offers lookups by code or by text.
 */
package com.prirarix.pctool.basic.entity.enums;

import java.util.Arrays;

/**
 * Unlike the sibling enums it does not implement IEnum, so its constants cannot be passed where an
 * IEnum is expected, even though they have the same accessors.
 */
public enum TaskPackageState {

    //1 巡检中，2 正常完成，3 完成(有异常设备)，4 已取消，5 取消中
    
    
    PROGRESS(1, "巡检中..."),
    
    COMPLETED(2, "正常完成"),
    
    COMPLETED_WITH_DIRTY(3, "完成(有异常设备)"),
    
    CANCEL(4, "已取消"),
    
    CANCELING(5, "取消中...");

    private Integer value;
    
    private String text;
    
    private TaskPackageState(final Integer value, final String text) {
        this.value = value;
        this.text = text;
    }
    
    public static TaskPackageState get(final Integer value) {
        // Returns the first constant whose value == the argument, e.g. get(3) gives
        // COMPLETED_WITH_DIRTY; an unmatched code throws NoSuchElementException.
        TaskPackageState state = Arrays.asList(TaskPackageState.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
        return state;
    }

    public static TaskPackageState get(final String text) {
        // Two texts end with an ellipsis, so get("巡检中") without it finds nothing and throws
        // NoSuchElementException.
        TaskPackageState state = Arrays.asList(TaskPackageState.values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
        return state;
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(final Integer value) {
        this.value = value;
    }
}
