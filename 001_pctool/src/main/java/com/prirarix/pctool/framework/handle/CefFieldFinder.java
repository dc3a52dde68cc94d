package com.prirarix.pctool.framework.handle;

/**
 * CefJavaMethod类参数通过&#064;CefField注解注入。
 * <p><b>注意：</b>CefField注入的参数类的字段中仍使用CefField注解定义支持的方法与字段.</p>
 *
 */
@FunctionalInterface
public interface CefFieldFinder {

    /**
     * 根据field返回相应的类。
     *
     * @param filedName 字段名称,通过它返回相应的外部类
     * @return 实现类
     */
    Object getCefJavaField(String filedName);

}
