package com.prirarix.pctool.framework.handle;

import com.prirarix.pctool.framework.handle.impl.CefJavaMethodImpl;

/**
 * JavaScript 调用 Java 的入口：页面请求的方法名与参数（JSON 文本）交给 call 处理，返回值为 JSON 或原始字符串。
 */
@FunctionalInterface
public interface CefJavaMethod {

    /**
     * 调用方法
     *
     * @param browserId 发起调用的浏览器ID
     * @param function  方法名及参数
     * @return 返回JSON或原始的字符串值
     */
    String call(long browserId, Function function);

    /**
     * 不关联浏览器的调用（浏览器ID为0）
     */
    default String call(Function function) {
        return call(0L, function);
    }

    /**
     * 把对象包装为可被页面调用的 CefJavaMethod；对象本身已是 CefJavaMethod 时原样返回。
     *
     * @param object 带 CefMethod 注解方法的对象
     * @return CefJavaMethod
     */
    static CefJavaMethod bindObject(Object object) {
        if (object instanceof CefJavaMethod) {
            return (CefJavaMethod) object;
        }
        return new CefJavaMethodImpl(object);
    }

    /**
     * 一次调用请求：方法名（"method" 或 "path#method"）及参数文本
     */
    class Function {

        private final String method;

        private final String params;

        public Function(String method, String params) {
            this.method = method;
            this.params = params;
        }

        public String getMethod() {
            return method;
        }

        public String getParams() {
            return params;
        }

        @Override
        public String toString() {
            return "CefJavaMethod.Function(method=" + method + ", params=" + params + ")";
        }
    }
}
