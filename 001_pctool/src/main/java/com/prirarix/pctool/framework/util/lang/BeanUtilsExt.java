package com.prirarix.pctool.framework.util.lang;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;

/**
 * Bean 工具类
 */
public final class BeanUtilsExt {

    private BeanUtilsExt() {
    }

    /**
     * 把 orig 中与 dest 同名的属性复制到 dest（参数顺序同 commons-beanutils：目标在前）；
     * 类型不同的属性按需转换，无法转换的属性跳过
     *
     * @param dest 目标对象
     * @param orig 源对象
     */
    public static void copyProperties(Object dest, Object orig) {
        BeanUtil.copyProperties(orig, dest, CopyOptions.create().setIgnoreError(true));
    }
}
