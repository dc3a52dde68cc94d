/*
 * Connects a Chromium-based web view to a Java object. A JavaScript query names a method of that
 * object and passes up to four string arguments. The call is dispatched by reflection and its
 * result or error is sent back through the engine. javaMethodHandle registers the listeners that
 * do this, getDeclaredMethod resolves the method name up the class hierarchy, and cleanup disposes
 * the web view found inside a dialog.
 */
package com.prirarix.pctool.common.util.fx;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.common.util.misc.ThreadUtils;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;
import io.jfxcef.web.event.js.JavaQueryCanceledEvent;
import io.jfxcef.web.event.js.JavaQueryCanceledEventAdapter;
import io.jfxcef.web.event.js.JavaQueryEvent;
import io.jfxcef.web.event.js.JavaQueryEventAdapter;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: webview 工具类
 */
public class WebViewUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebViewUtils.class);

    /**
     * 处理webEngine的交互事件
     * @param object
     * @param engine
     */
    public static void javaMethodHandle(final ChromeWebEngine engine, Object object) {
        // With a null engine or target no listener is registered, so this code answers no queries
        // from the page.
        if (Objects.isNull(engine) || Objects.isNull(object)) {
            return;
        }
        //注册监听
        engine.setJavaQueryListener(new JavaQueryEventAdapter() {
            @Override
            public void handle(JavaQueryEvent event) {
                // Declared before the try so the catch block can report the failure against the
                // same query id.
                long queryId = 0;
                try {
                    queryId = event.getQueryId();
                    String methodStr = event.getRequestMethod();
                    String paramStr = event.getRequestParams();
                    Object returnObj = null;
                    Method method = null;
                    String[] params = new String[0];
                    if (StringUtils.isNotBlank(paramStr)) {
                        // A limit of 4 keeps at most four parts and leaves any further pipes
                        // inside the last one. It also keeps trailing empty parts: a|b|c|d|e gives
                        // a, b, c and d|e, while a|| gives a and two empty strings and so picks
                        // the three-argument method.
                        params = paramStr.split("\\|", 4);
                    }
                    // The number of parts picks the overload, and every parameter is typed String.
                    // If no method matches, getDeclaredMethod returns null and invoke throws
                    // NullPointerException, which the catch reports as a failure.
                    if (params.length == 0) {
                        method = WebViewUtils.getDeclaredMethod(object, methodStr);
                        returnObj = method.invoke(object);
                    } else if(params.length == 1) {
                        method = WebViewUtils.getDeclaredMethod(object, methodStr, String.class);
                        returnObj = method.invoke(object, params[0]);
                    } else if(params.length == 2){
                        method = WebViewUtils.getDeclaredMethod(object, methodStr, String.class, String.class);
                        returnObj = method.invoke(object, params[0], params[1]);
                    } else if(params.length == 3){
                        method = WebViewUtils.getDeclaredMethod(object, methodStr, String.class, String.class, String.class);
                        returnObj = method.invoke(object, params[0], params[1], params[2]);
                    } else if(params.length == 4){
                        method = WebViewUtils.getDeclaredMethod(object, methodStr, String.class, String.class, String.class, String.class);
                        returnObj = method.invoke(object, params[0], params[1], params[2], params[3]);
                    }
                    // A null return, including from a void method, is answered with an empty
                    // string, and any other value is sent as its toString.
                    if (Objects.nonNull(returnObj)) {
                        String returnVal = returnObj.toString();
                        engine.javaQuerySuccess(queryId,returnVal);
                    } else {
                        engine.javaQuerySuccess(queryId, "");
                    }
                } catch (Exception e) {
                    LOGGER.error("", e);
                    // Every exception, whether from reflection or wrapped from the invoked method,
                    // is answered with error code 100 and the exception's message.
                    engine.javaQueryFailure(queryId, 100, e.getMessage());
                } finally {
                    // The event is consumed whether the query succeeded or failed.
                    event.consume();
                }
            }
        });
        engine.setJavaQueryCanceledListener(new JavaQueryCanceledEventAdapter() {
            @Override
            public void handle(JavaQueryCanceledEvent event) {
                //取消请求时的回调函数
                long queryId = event.getQueryId();
                long queryId1 = event.getQueryId();
            }
        });
    }

    /**
     * 循环向上转型, 在对象的类及其父类中查找方法
     * @param object : 子类对象
     * @param methodName : 方法名
     * @param parameterTypes : 方法参数类型
     * @return 找到的方法对象，找不到时返回null
     */

    private static Method getDeclaredMethod(Object object, String methodName,Class<?>... parameterTypes){
        Method method = null ;
        // Searches the runtime class first, then each superclass, stopping before Object. Methods
        // declared only on Object or in interfaces are never found, and a declaration in a
        // subclass is found before one in its parent.
        for(Class<?> clazz = object.getClass() ; clazz != Object.class ; clazz = clazz.getSuperclass()) {
            try {
                // getDeclaredMethod needs an exact match of parameter types and also returns
                // non-public methods, but it does not make them accessible.
                method = clazz.getDeclaredMethod(methodName,parameterTypes) ;
                return method ;
            } catch (Exception e) {
                //这里甚么都不要做！并且这里的异常必须这样写，不能抛出去。
                //如果这里的异常打印或者往外抛，则就不会执行clazz = clazz.getSuperclass(),最后就不会进入到父类中了
            }
        }
        return null;
    }


    /**
     * 资源释放
     */
    public static void cleanup(JFXAlert<Void> dialog) {
        // The lookup is handed to ThreadUtils.run and disposal is scheduled 500 ms later through
        // ThreadUtils.schedule. A null dialog or dialog pane ends the task without doing anything.
        ThreadUtils.run(() -> {
            if (Objects.isNull(dialog) || Objects.isNull(dialog.getDialogPane())) {
                return;
            }
            // Takes the first node with id chromeWebView in the dialog pane, and a node with that
            // id of another type would fail the cast.
            ChromeWebView chromeWebView = (ChromeWebView) dialog.getDialogPane().lookup("#chromeWebView");
            if (Objects.nonNull(chromeWebView)) {
                ThreadUtils.schedule(() -> chromeWebView.dispose(), 500, TimeUnit.MILLISECONDS);
            }
        });
    }
}
