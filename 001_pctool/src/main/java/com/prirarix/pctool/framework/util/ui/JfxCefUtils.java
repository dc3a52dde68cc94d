/*
 * Bridges a Chromium-based web engine and Java in both directions. JavaScript queries reach the
 * listener that bindJavaMethods installs on the FX thread. Each query is wrapped in a UiRunnable,
 * run on THREAD_POOL through a CefJavaMethod, and answered with javaQuerySuccess or
 * javaQueryFailure via JfxUtils.runLater. Java-side events flow the other way: executeEvent queues
 * them per engine in EVENT_MAP under the write lock. A single scheduled thread drains the map
 * every 500 ms, drops superseded events, and runs the resulting dispatchEvent scripts on the FX
 * thread. The main window and the default field finder come from initialize; the main-window
 * dispatchEvent and invokeQuery depend on that call having been made.
 */
package com.prirarix.pctool.framework.util.ui;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.jfxcef.web.event.js.JavaQueryEvent;
import com.prirarix.jfxcef.web.event.js.JavaQueryEventAdapter;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.exception.CefMethodNotFoundException;
import com.prirarix.pctool.framework.handle.CefFieldFinder;
import com.prirarix.pctool.framework.handle.CefJavaMethod;
import com.prirarix.pctool.framework.handle.impl.CefJavaMethodImpl;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFx工具类
 *
 * @title: JfxCefUtils
 * @description 专用于解析 Javascript -> Java 过程工具类
 */
public class JfxCefUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JfxCefUtils.class);
    /**
     * The URL is placed inside a JavaScript template literal and closed by ADD_SCRIPT_END. The
     * whole snippet is an immediately invoked function that appends a script element to the body.
     */
    public static final String ADD_SCRIPT_START = "(function(){var body=document.querySelector('body');var script=document.createElement('script');script.type='text/javascript';script.src=`";
    public static final String ADD_SCRIPT_END = "`;body.appendChild(script);})()\n";
    /**
     * Same template-literal wrapping as the script pair, but it appends a stylesheet link element
     * to the head.
     */
    public static final String ADD_LINK_START = "(function(){const head=document.querySelector('head');const link=document.createElement('link');link.rel='stylesheet';link.type='text/css';link.href =`";
    public static final String ADD_LINK_END = "`;head.appendChild(link);})()\n";
    /**
     * The style text becomes the innerHTML of a new style element appended to the head.
     */
    public static final String ADD_STYLE_START = "(function(){const head=document.querySelector('head');const style=document.createElement('style');style.innerHTML=`";
    public static final String ADD_STYLE_END = "`;head.appendChild(style);})()\n";

    /**
     * Boolean.getBoolean is true only when the system property "debug" equals "true" (ignoring
     * case). It selects both the thread-pool layout and the log format.
     */
    private static final boolean IS_DEV = Boolean.getBoolean("debug");
    /**
     * Used both as the message of the thrown rejection and as the failure text sent back to the
     * page.
     */
    private static final String MSG_TOO_MANY_TASK = "The UI calling backend task has exhausted all free threads, please use them reasonably!";

    // Debug Start
    private static final String LOG_DEBUG_PRINT_1 = "┏━━━━━ Debug [invoke method] ━━━\r\n";
    /**
     * The placeholders in these lines are filled in order: method path, parameters, elapsed
     * milliseconds, then the return value or exception message.
     */
    private static final String LOG_DEBUG_PRINT_2 = "┣ method: {}\r\n";
    private static final String LOG_DEBUG_PRINT_3 = "┣ param: {}\r\n";
    private static final String LOG_DEBUG_PRINT_4 = "┣ cost time: {}ms\r\n";
    private static final String LOG_DEBUG_PRINT_5_1 = "┣ return : {}\r\n";
    private static final String LOG_DEBUG_PRINT_5_2 = "┣ exception : {}\r\n";
    /**
     * This line has no placeholder, so the exception passed as the last log argument is printed by
     * SLF4J as a stack trace.
     */
    private static final String LOG_DEBUG_PRINT_5_3 = "┣ return: exist exception\r\n";
    private static final String LOG_DEBUG_PRINT_6 = "┗━━━━━ Debug [invoke method] ━━━\r\n";
    // Debug End

    private static final ThreadPoolExecutor THREAD_POOL = createThreadPool();

    /**
     * 缓存主窗体对象
     */
    @Getter
    private static CefWindow mainWindow;

    /**
     * Set once by initialize and read by getFieldFinder and invokeQuery.
     */
    private static CefFieldFinder defaultFieldFinder;

    /**
     * Receives exceptions from JavaScript-invoked methods that are neither business exceptions nor
     * wrapped business exceptions, after the page has already received its failure reply.
     */
    @Setter
    private static Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    //region 并发问题
    //1、Java与UI分别多线程调用:Java线程调用执行前执行后，UI线程监听器接收与删除，监听器缺失现象
    //解决:JavaQueryListener线程安全，指定线程唯一执行，通过链表依次排队执行，单线程增删操作；
    //2、Java事件侧收集，UI事件侧消耗并卸载
    //解决：读写锁，互斥立即读取与写入

    /**
     * 事件派发线程，单线程模型
     */
    private static final ScheduledThreadPoolExecutor EVENT_THREAD = ThreadUtils.createScheduledThreadPool(1, "cef-dispatch-event");
    /**
     * Weak keys let an engine that is no longer referenced elsewhere drop out together with its
     * pending events. Every access shown holds the write lock.
     */
    private static final Map<ChromeWebEngine, List<CustomEvent>> EVENT_MAP = new WeakHashMap<>();
    private static final ReadWriteLock EVENT_MAP_READ_WRITE_LOCK = new ReentrantReadWriteLock();

    static {
        // With fixed delay, the next drain starts 500 ms after the previous one finishes. A slow
        // runAndWait therefore postpones draining instead of overlapping it, and the single thread
        // never runs two drains at once.
        EVENT_THREAD.scheduleWithFixedDelay(
                () -> {
                    try {
                        // The catch keeps the periodic task alive, because a scheduled task that
                        // throws would have all its later runs suppressed.
                        loopDispatchEvent();
                    } catch (Exception e) {
                        LOGGER.error("Event dispatch exception", e);
                    }
                },
                500L,
                500L,
                TimeUnit.MILLISECONDS
        );
    }
    //endregion

    /**
     * 创建线程池
     */
    private static ThreadPoolExecutor createThreadPool() {
        // Development pool: 16 threads at most plus 16 queued tasks, so a 33rd concurrent query is
        // rejected. Rejection throws out of submit inside the query listener, so event.consume()
        // is not reached.
        if (IS_DEV) {
            return new ThreadPoolExecutor(
                    8,
                    16,
                    1000 * 60,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(16),
                    new ThreadUtils.SimpleThreadFactory("ui-invoker-"),
                    (r, executor) -> {
                        throw new RejectedExecutionException(MSG_TOO_MANY_TASK);
                    }
            );
        }

        // When the rejected task is a UiRunnable, the page's pending query is failed with code 500
        // instead of throwing; any other task is rejected with an exception.
        RejectedExecutionHandler handler = (r, executor) -> {

            if (!(r instanceof UiRunnable)) {
                throw new RejectedExecutionException(MSG_TOO_MANY_TASK);
            }

            // The ids are read on the rejecting thread. The window lookup runs later on the FX
            // thread, where the window or its engine may already be gone, hence the null checks.
            long browserId = ((UiRunnable) r).getBrowserId();
            long queryId = ((UiRunnable) r).getQueryId();

            JfxUtils.runLater(() -> {

                CefWindow window = CefWindow.getByBrowserId(browserId);
                if (window == null) {
                    return;
                }

                ChromeWebEngine engine = window.getEngine();
                if (engine == null) {
                    return;
                }

                engine.javaQueryFailure(queryId, 500, MSG_TOO_MANY_TASK);
            });
        };

        // A SynchronousQueue holds no tasks, so each submit either reaches an idle thread or
        // starts a new one. This allows up to 256 concurrent calls before the handler runs.
        // Threads beyond the 8 core threads end after 60000 ms idle.
        return new ThreadPoolExecutor(
                8,
                256,
                1000 * 60,
                TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(),
                new ThreadUtils.SimpleThreadFactory("ui-invoker-"),
                handler
        );
    }

    /**
     * 转换事件，并给出过长数据警告
     *
     * @param event {@linkplain CustomEvent}
     * @return js语句
     */
    private static String covertEvent(CustomEvent event) {
        // The key "module#event" is both the DOM event type and the grouping key used when
        // discarding. For example, module "account" and event "update" produce
        // window.dispatchEvent(new CustomEvent('account#update',{detail:...})).
        String key = event.getModule() + "#" + event.getEvent();
        String json = JsonUtils.toJson(event.getDetail());
        // Over 5000 characters only a warning is logged, showing the first 128 characters. The
        // full JSON is still put into the script.
        if (json.length() > 5000) {
            LOGGER.warn("Event Name: {}, Data: {}", key, StrUtil.maxLength(json, 128));
            LOGGER.warn(FrameworkNLSMessage.framework_error_warn_tips);
        }
        return cat("window.dispatchEvent(new CustomEvent('", key, "',{detail:", json, "}))");
    }

    /**
     * 向缓存添加事件
     *
     * @param engine {@linkplain ChromeWebEngine} 引擎
     * @param event  {@linkplain CustomEvent} 事件
     */
    public static void executeEvent(ChromeWebEngine engine, CustomEvent event) {
        // A null engine drops the event silently.
        if (engine == null) {
            return;
        }

        EVENT_MAP_READ_WRITE_LOCK.writeLock().lock();
        try {
            // A LinkedList keeps arrival order, which discardEvent relies on: older events come
            // first, newer ones last.
            EVENT_MAP.computeIfAbsent(engine, k -> new LinkedList<>()).add(event);
        } finally {
            EVENT_MAP_READ_WRITE_LOCK.writeLock().unlock();
        }
    }

    /**
     * 派发JS事件
     *
     * @param engine {@linkplain ChromeWebEngine}
     * @param event  事件  {@linkplain CustomEvent}
     */
    public static void dispatchEvent(ChromeWebEngine engine, CustomEvent event) {
        if (engine == null) {
            return;
        }

        executeEvent(engine, event);
    }

    /**
     * 派发JS事件
     *
     * @param browserId 浏览器ID
     * @param event     事件  {@link CustomEvent}
     */
    public static void dispatchEvent(long browserId, CustomEvent event) {
        // An unknown browser id drops the event. A window without an engine is dropped in
        // executeEvent.
        CefWindow window = CefWindow.getByBrowserId(browserId);
        if (window == null) {
            return;
        }

        executeEvent(window.getEngine(), event);
    }

    /**
     * 派发JS事件
     *
     * @param window {@linkplain CefWindow}
     * @param event  {@linkplain CustomEvent}
     */
    public static void dispatchEvent(CefWindow window, CustomEvent event) {
        if (window == null) {
            return;
        }
        dispatchEvent(window.getEngine(), event);
    }

    /**
     * 派发主窗体事件
     *
     * @param event 事件
     */
    public static void dispatchEvent(CustomEvent event) {
        // Before initialize has set mainWindow, this call returns without queuing anything.
        dispatchEvent(mainWindow, event);
    }

    /**
     * 添加网络脚本
     *
     * @param engine {@linkplain ChromeWebEngine}
     * @param urls   {@linkplain String}
     */
    public static void loadScriptSrc(ChromeWebEngine engine, String... urls) {
        // Each URL becomes its own snippet, and all snippets run in one executeScript call. An
        // empty array still executes an empty script.
        if (engine == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String url : urls) {
            sb.append(ADD_SCRIPT_START).append(url).append(ADD_SCRIPT_END);
        }

        engine.executeScript(sb.toString());
    }

    /**
     * 添加本地脚本，并转换每个资源地址
     *
     * @param engine {@linkplain ChromeWebEngine}
     * @param clazz  {@linkplain Class}
     * @param urls   {@linkplain String}
     */
    public static void loadScriptSrc(ChromeWebEngine engine, Class<?> clazz, String... urls) {
        if (engine == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (String url : urls) {
            // The path is resolved against clazz with Class.getResource. A missing resource throws
            // NullPointerException, and because the script runs only after the loop, none of the
            // URLs are loaded in that case.
            url = Objects.requireNonNull(clazz.getResource(url)).toString();
            sb.append(ADD_SCRIPT_START).append(url).append(ADD_SCRIPT_END);
        }

        engine.executeScript(sb.toString());
    }

    /**
     * 添加网络样式表链接
     *
     * @param engine {@linkplain ChromeWebEngine}
     * @param urls   {@linkplain String}
     */
    public static void loadLinkSrc(ChromeWebEngine engine, String... urls) {
        if (engine == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (String url : urls) {
            sb.append(ADD_LINK_START).append(url).append(ADD_LINK_END);
        }

        engine.executeScript(sb.toString());
    }

    /**
     * 添加本地样式表链接，并转换每个资源地址
     *
     * @param engine {@linkplain ChromeWebEngine}
     * @param clazz  {@linkplain Class} 参照类
     * @param urls   {@linkplain String}
     */
    public static void loadLinkSrc(ChromeWebEngine engine, Class<?> clazz, String... urls) {
        if (engine == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (String url : urls) {
            // Resolution works as in the script variant: one missing resource throws and no links
            // are added.
            url = Objects.requireNonNull(clazz.getResource(url)).toString();
            sb.append(ADD_LINK_START).append(url).append(ADD_LINK_END);
        }

        engine.executeScript(sb.toString());
    }

    /**
     * 加载样式
     *
     * @param engine {@linkplain ChromeWebEngine}
     * @param styles {@linkplain String}
     */
    public static void addStyle(ChromeWebEngine engine, String... styles) {
        if (engine == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (String style : styles) {
            // Each style string is inserted unchanged into the template literal, one style element
            // per string.
            sb.append(ADD_STYLE_START).append(style).append(ADD_STYLE_END);
        }

        engine.executeScript(sb.toString());
    }

    /**
     * 注入 Java 类，JS 直接调用类方法
     *
     * @param engine {@linkplain ChromeWebEngine}
     * @param object Java 类
     */
    public static void bindJavaMethods(ChromeWebEngine engine, Object object) {
        // The object is wrapped through CefJavaMethod.bindObject and then installed like any
        // CefJavaMethod.
        bindJavaMethods(engine, CefJavaMethod.bindObject(object));
    }

    /**
     * 通过默认属性查找器按属性名称获取属性
     *
     * @param fieldName 属性名称
     * @return 属性值，未设置查找器时返回 null
     */
    public static Object getFieldFinder(String fieldName) {
        // The static field is read once into a local, and that same reference is used for the
        // call.
        CefFieldFinder finder = defaultFieldFinder;
        if (finder == null) {
            return null;
        }

        return finder.getCefJavaField(fieldName);
    }

    /**
     * Runs on the caller's thread and goes straight through CefJavaMethodImpl with the default
     * finder, bypassing the pool and browser ids. It throws IllegalStateException before
     * initialize has run.
     */
    public static Object invokeQuery(String query, String parameters) {
        CefFieldFinder finder = defaultFieldFinder;
        if (finder == null) {
            throw new IllegalStateException("No default finder is set");
        }
        return new CefJavaMethodImpl(finder).call(new CefJavaMethod.Function(query, parameters));
    }

    /**
     * 初始化主窗体对象
     *
     * @param mainWindow       UI窗体对象{@linkplain CefWindow}
     * @param defaultFieldFinder
     */
    public synchronized static void initialize(CefWindow mainWindow, CefFieldFinder defaultFieldFinder) {
        // Only the first call with a non-null window takes effect. For example, initialize(null,
        // f1) stores f1, and a later initialize(w, f2) still replaces both the window and the
        // finder. After that, every call is ignored, including a different finder.
        if (JfxCefUtils.mainWindow != null) {
            return;
        }
        JfxCefUtils.mainWindow = mainWindow;
        JfxCefUtils.defaultFieldFinder = defaultFieldFinder;
    }

    /**
     * 绑定 JavaScript 执行方法
     *
     * @param engine {@linkplain ChromeWebEngine}
     * @param method {@linkplain CefJavaMethod}
     */
    public static void bindJavaMethods(ChromeWebEngine engine, CefJavaMethod method) {
        // Unlike the other entry points, null here is an error rather than a silent no-op.
        if (engine == null || method == null) {
            throw new IllegalArgumentException("The parameter cannot be NULL");
        }

        // The listener is set on the FX thread through runLater, so it is in place only once that
        // queued task has run.
        JfxUtils.runLater(() ->
                engine.setJavaQueryListener(new JavaQueryEventAdapter() {

                    @Override
                    public void handle(JavaQueryEvent event) {
                        // JavaScript > Java > Reflect
                        UiRunnable runnable = new UiRunnable(
                                event.getBrowserId(),
                                event.getQueryId(),
                                () -> executeJavaMethods(event, method, engine)
                        );

                        // Reflection runs off the listener thread; the reply is posted back from
                        // executeJavaMethods.
                        THREAD_POOL.submit(runnable);

                        // 消费事件
                        event.consume();
                    }

                })
        );
    }

    /**
     * 打印方法调用日志
     *
     * @param startMills
     * @param methodPath
     * @param params
     * @param call
     * @param exception
     */
    private static void printException(long startMills, String methodPath, String params, String call, Exception exception) {
        // Parameters and return value are shortened to 1024 characters with
        // CharSequenceUtil.brief. endMills is the elapsed time since startMills.
        String pms = params == null ? "null" : params;
        pms = CharSequenceUtil.brief(pms, 1024);
        long endMills = System.currentTimeMillis() - startMills;
        // In debug mode a success is logged at info with its return value, business exceptions at
        // info with their message only, and other exceptions at error with a stack trace.
        // Otherwise only failures are logged: business failures by message, others with a stack
        // trace.
        if (IS_DEV) {
            if (exception == null) {
                String ret = call == null ? "null" : call;
                ret = CharSequenceUtil.brief(ret, 1024);
                LOGGER.info(
                        "\r\n" + LOG_DEBUG_PRINT_1 + LOG_DEBUG_PRINT_2 + LOG_DEBUG_PRINT_3 + LOG_DEBUG_PRINT_4 + LOG_DEBUG_PRINT_5_1
                                + LOG_DEBUG_PRINT_6,
                        methodPath,
                        pms,
                        endMills,
                        ret
                );
            } else {
                if (exception instanceof BusinessException || exception instanceof PctoolException) {
                    LOGGER.info(
                            "\r\n" + LOG_DEBUG_PRINT_1 + LOG_DEBUG_PRINT_2 + LOG_DEBUG_PRINT_3 + LOG_DEBUG_PRINT_4 + LOG_DEBUG_PRINT_5_2
                                    + LOG_DEBUG_PRINT_6,
                            methodPath,
                            pms,
                            endMills,
                            exception.getMessage()
                    );

                } else {
                    LOGGER.error(
                            "\r\n" + LOG_DEBUG_PRINT_1 + LOG_DEBUG_PRINT_2 + LOG_DEBUG_PRINT_3 + LOG_DEBUG_PRINT_4 + LOG_DEBUG_PRINT_5_3
                                    + LOG_DEBUG_PRINT_6,
                            methodPath,
                            pms,
                            endMills,
                            exception
                    );
                }
            }

        } else {
            if (exception != null) {
                if (exception instanceof BusinessException || exception instanceof PctoolException) {
                    LOGGER.error("Method call exception，method:{}，param:{}, exception：{}", methodPath, pms, exception.getMessage());
                } else {
                    LOGGER.error("Method call exception，method:{}，param:{}", methodPath, pms, exception);
                }
            }
        }
    }

    /**
     * 由于Java异常包裹着反射异常，最后才需要的UI消耗，需要取出业务异常并返回给UI
     *
     * @param engine         {@linkplain ChromeWebEngine}
     * @param queryId        UI回调的lookID {@linkplain JavaQueryEvent#getQueryId()}
     * @param exp            异常实例 {@linkplain Exception}
     * @param defaultMessage 默认消息
     * @return 处理后返回true，否则false
     */
    private static boolean checkException(ChromeWebEngine engine, long queryId, Exception exp, String defaultMessage) {
        // Matches only one shape: exp's cause is an InvocationTargetException whose own cause is a
        // business exception. For example, a wrapper around an InvocationTargetException that
        // wraps a PctoolException with code 403 sends failure 403 with that exception's message.
        Throwable throwable = exp.getCause();
        if (!(throwable instanceof InvocationTargetException)) {
            return false;
        }

        throwable = throwable.getCause();
        if (throwable instanceof PctoolException) {
            PctoolException pe = (PctoolException) throwable;
            String message = pe.getMessage();
            message = message == null ? defaultMessage : message;
            String finalMessage = message;
            // The message is copied into an effectively final local so the lambda can capture it;
            // a null message falls back to defaultMessage.
            JfxUtils.runLater(() -> engine.javaQueryFailure(queryId, pe.getCode(), finalMessage));
            return true;
        }

        if (throwable instanceof BusinessException) {
            BusinessException pe = (BusinessException) throwable;
            String message = pe.getMessage();
            message = message == null ? defaultMessage : message;
            String finalMessage = message;
            // BusinessException carries no code here, so the failure code is always 500.
            JfxUtils.runLater(() -> engine.javaQueryFailure(queryId, 500, finalMessage));
            return true;
        }

        // Returning false lets the caller send the generic failure and notify the uncaught
        // handler.
        return false;
    }

    private static void executeJavaMethods(JavaQueryEvent event, CefJavaMethod method, ChromeWebEngine engine) {

        // These locals are declared before the try so that the finally block can log whatever
        // state the call reached.
        long queryId = event.getQueryId();
        String methodPath = event.getRequestMethod();
        String params = null;
        Exception exception = null;
        String call = null;
        long start = System.currentTimeMillis();
        try {
            long browserId = event.getBrowserId();
            // When the raw request ends with ",params=", nothing follows the parameter marker.
            // Null is passed as the parameters, and params stays null in the log.
            if (event.getRequest().endsWith(",params=")) {
                call = method.call(browserId, new CefJavaMethod.Function(methodPath, null));
            } else {
                params = event.getRequestParams();
                call = method.call(browserId, new CefJavaMethod.Function(methodPath, params));
            }

            String finalCall = call;
            // The result is copied to a final local for the lambda; the success reply is queued on
            // the FX thread.
            JfxUtils.runLater(() -> engine.javaQuerySuccess(queryId, finalCall));

        } catch (PctoolException pe) {
            // PctoolException supplies its own failure code.
            exception = pe;
            JfxUtils.runLater(() -> engine.javaQueryFailure(queryId, pe.getCode(), pe.getMessage()));

        } catch (BusinessException | CefMethodNotFoundException be) {
            // Both exception types are answered with code 500, and neither reaches the uncaught
            // handler.
            exception = be;
            JfxUtils.runLater(() -> engine.javaQueryFailure(queryId, 500, be.getMessage()));

        } catch (Exception exp) {
            // Reached by any other exception, including reflection wrappers that checkException
            // may unwrap.
            exception = exp;
            String defaultMessage = "The program has an exception, but no detailed information is available.";
            // 反射调用返回业务异常
            if (checkException(engine, queryId, exp, defaultMessage)) {
                // The return skips the generic reply and the uncaught handler, but the finally
                // block still logs the call.
                return;
            }

            // 其他异常
            JfxUtils.runLater(() ->
                    engine.javaQueryFailure(queryId, 500, exp.getMessage() == null ? defaultMessage : exp.getMessage())
            );

            // 全局异常处理
            Thread.UncaughtExceptionHandler handler = uncaughtExceptionHandler;
            // The handler is called on the pool thread after the failure reply has been queued.
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), exp);
            }

        } finally {
            // Debug 模式使用美化格式输出，否则输出基础标识格式
            printException(start, methodPath, params, call, exception);
        }
    }

    /**
     * 循环处理事件
     */
    private static void loopDispatchEvent() {
        // The write lock is held while the script text is built and the queue is emptied.
        EVENT_MAP_READ_WRITE_LOCK.writeLock().lock();

        // Scripts are collected here so they can run after the lock is released. Otherwise
        // executeEvent would block while the FX thread executes them.
        Map<ChromeWebEngine, String> jsMap;
        try {
            // The early return still passes through finally, which clears the map and unlocks.
            if (EVENT_MAP.isEmpty()) {
                return;
            }

            jsMap = new HashMap<>(EVENT_MAP.size());
            for (Map.Entry<ChromeWebEngine, List<CustomEvent>> entry : EVENT_MAP.entrySet()) {
                // 此时已经加锁，不需要为每个事件单独加锁
                ChromeWebEngine engine = entry.getKey();
                List<CustomEvent> events = entry.getValue();

                // Engines whose list is empty are skipped.
                if (engine == null || events.isEmpty()) {
                    continue;
                }

                // 如果只有一个事件，则不需要进行事件合并
                if (events.size() == 1) {
                    // A single event has nothing to merge with.
                    jsMap.put(engine, covertEvent(events.get(0)));
                    continue;
                }

                // 合并事件
                jsMap.put(engine, discardAndDispatchEvents(events));
            }
        
        } finally {
            // Clearing happens in finally, so events are dropped and the lock released even if
            // building a script throws. That exception then reaches the scheduler's catch.
            for (List<CustomEvent> events : EVENT_MAP.values()) {
                events.clear();
            }
            // 清空对象将导致 key 被弱回收
            EVENT_MAP.clear();
            EVENT_MAP_READ_WRITE_LOCK.writeLock().unlock();
        }

        // Reached only when the try completed, so jsMap is assigned.
        if (jsMap.isEmpty()) {
            return;
        }
        // runAndWait blocks the dispatch thread until the FX thread has run each engine's script,
        // one engine at a time. New events can be queued meanwhile and go out on the next drain.
        for (Map.Entry<ChromeWebEngine, String> entry : jsMap.entrySet()) {
            // 执行事件脚本
            JfxUtils.runAndWait(() -> entry.getKey().executeScript(entry.getValue()));
        }
    }

    /**
     * 该处是事件合并核心处理，可丢弃事件按<模块名称#事件名称>分组，
     * 组内使用每个事件的丢弃匹配规则 {@linkplain CustomEvent#getDiscardMatch()} 与其他事件比较，命中的事件被丢弃
     *
     * @param events 事件列表
     * @return 返回消息派发JS脚本
     */
    private static String discardAndDispatchEvents(List<CustomEvent> events) {
        // An empty set by default keeps contains and size valid when no event is disposable.
        Set<CustomEvent> discardEvents = Collections.emptySet();

        // Only events whose isDisposable is true can be dropped; all others are always emitted.
        List<CustomEvent> discardableEvents = events.stream()
                .filter(CustomEvent::isDisposable)
                .collect(Collectors.toList());

        // 临时容器，防止重复比较
        if (!discardableEvents.isEmpty()) {

            discardEvents = new HashSet<>(discardableEvents.size());

            // Groups keep the list's order, so within each group older events precede newer ones.
            Map<String, List<CustomEvent>> group = discardableEvents.stream()
                    .collect(Collectors.groupingBy(
                            it -> cat(it.getModule(), "#", it.getEvent()),
                            HashMap::new,
                            Collectors.mapping(it -> it, Collectors.toList())
                    ));

            // 整理后进行事件丢弃
            for (Map.Entry<String, List<CustomEvent>> ety : group.entrySet()) {
                // key => 模块名称#事件名称  e.g. "account#update"
                // val => 指定事件列表，由于保证顺序性，新消息在后，旧消息在前
                discardEvent(discardEvents, ety);
            }
        }

        // 64 characters per kept event is only an initial capacity guess.
        StringBuilder sb = new StringBuilder((events.size() - discardEvents.size()) * 64);
        // 跳过已丢弃的事件
        for (CustomEvent event : events) {
            // HashSet membership goes by CustomEvent's equals and hashCode.
            if (discardEvents.contains(event)) {
                continue;
            }

            // 拼接事件
            sb.append(covertEvent(event)).append(";\n");
        }

        // Kept events stay in arrival order, joined as separate statements by ";\n".
        return sb.toString();
    }

    /**
     * 对同名事件从新到旧依次比较，使用未被丢弃事件的丢弃匹配规则与组内其他事件比较，命中的事件被丢弃
     *
     * @param discardEvents 废弃消息列表
     * @param ety           同名模块的所有事件列表
     */
    private static void discardEvent(Set<CustomEvent> discardEvents, Map.Entry<String, List<CustomEvent>> ety) {

        // Example: events A, B and C in age order, with C the newest. C is judged first, and its
        // rule is tested against A and B. If it matches both, they are discarded and skipped as
        // judges, so only C remains. If it matches only A, B then judges A and C and can still
        // discard C.
        List<CustomEvent> value = ety.getValue();
        // 依次比较否决
        for (int i = value.size() - 1; i >= 0; i--) {
            // 当前比较事件
            CustomEvent comp = value.get(i);
            // 排除已经废弃的数据
            if (discardEvents.contains(comp)) {
                continue;
            }

            // 废弃或保留命中判断规则
            BiPredicate<Object, Object> match = comp.getDiscardMatch();
            // The inner loop also visits events that are already discarded, and events newer than
            // comp.
            for (CustomEvent event : value) {
                // 排除自身
                if (event == comp) {
                    // Identity is compared, so an equal but distinct event is still judged.
                    continue;
                }

                // The judging event's detail is the first argument, and the candidate's detail is
                // the second.
                try {
                    // 命中规则的事件被丢弃
                    if (match.test(comp.getDetail(), event.getDetail())) {
                        discardEvents.add(event);
                    }
                } catch (Exception e) {
                    // A failing or absent rule counts as no match, so the event is kept.
                    LOGGER.debug("Event discard matching exception", e);
                }
            }
        }
    }

    /**
     * @param first  the first {@code String}
     * @param second the second {@code String}
     * @return the concatenation of the two {@code String}
     */
    public static String cat(final String first, final String second) {
        // Java string concatenation renders a null argument as "null".
        return first + second;
    }

    /**
     * Efficient string concatenation
     *
     * @param first  the first {@code String}
     * @param second the second {@code String}
     * @param third  the third {@code String}
     * @return the concatenation of the three {@code String}
     */
    public static String cat(final String first, final String second, final String third) {
        return first + second + third;
    }

    /**
     * @param args a {@code String} array
     * @return the concatenation of the input {@code String}
     */
    public static String cat(final String... args) {
        // Zero arguments give "". A single argument is returned as is, so a null argument returns
        // null rather than "null".
        int argv = args.length;

        if ( argv == 0 ) {
            return "";
        }

        if ( argv == 1 ) {
            return args[0];
        }

        if ( argv == 2 ) {
            return args[0] + args[1];
        }

        int length = 0;
        for ( String arg : args ) {
            // A null counts as 4 characters, matching what StringBuilder.append appends for it.
            // For example, cat("a", null, "bc") sizes the builder to 7 and yields "anullbc".
            length += arg == null ? "null".length() : arg.length();
        }

        StringBuilder sb = new StringBuilder(length);
        for ( String arg : args ) {
            sb.append(arg);
        }

        return sb.toString();
    }

    /**
     * Prevents instantiation; every member is static.
     */
    private JfxCefUtils() {
    }

}
