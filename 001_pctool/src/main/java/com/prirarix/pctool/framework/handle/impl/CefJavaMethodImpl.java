/*
 * Dispatches a browser-side call, given as a method name plus a parameter string, to a public
 * @CefMethod instance method, either on the wrapped object or on an object reached from it. call
 * resolves the target directly by name or through a "path#method" form that walks @CefField fields
 * or CefFieldFinder lookups. invoke chooses the thread, and invoke0 binds arguments from JSON or
 * the raw string and converts the return value to a string. Method and field lookups are cached
 * per class in two static maps, each guarded by its own read-write lock and shared by every
 * instance.
 */
package com.prirarix.pctool.framework.handle.impl;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.text.UnicodeUtil;
import cn.hutool.core.util.ClassUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.framework.annotation.CefField;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.exception.CefMethodNotFoundException;
import com.prirarix.pctool.framework.exception.ExecutionException;
import com.prirarix.pctool.framework.handle.CefFieldFinder;
import com.prirarix.pctool.framework.handle.CefJavaMethod;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.JfxUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;

public class CefJavaMethodImpl implements CefJavaMethod {

    private static final Map<Class<?>, Map<String, Method>> METHOD_MAP = new HashMap<>(128);
    private static final ReadWriteLock RW_METHOD_LOCK = new ReentrantReadWriteLock();
    private static final Map<Class<?>, Map<String, Field>> FIELD_MAP = new HashMap<>(128);
    private static final ReadWriteLock RW_FIELD_LOCK = new ReentrantReadWriteLock();
    private static final JsonObject EMPTY_JSON = new JsonObject();

    /**
     * Root object that plain method names and the first path segment are resolved against.
     */
    private final Object object;

    public CefJavaMethodImpl(Object object) {
        this.object = object;
    }


    @Override
    public String call(long browserId, Function function) {

        Object obj = this.object;

        Map<String, Method> methodMap = getMethodMap(obj.getClass());
        String methodName = function.getMethod();

        //最常规的调用方法，通过方法名获取对象的调用方法
        Method method = methodMap.get(methodName);
        // The fast path: a plain name such as "requestClose" that matches a @CefMethod on the root
        // object.
        if (method != null) {
            return invoke(browserId, function, obj, method);
        }

        // The name must have a non-empty path before the last '#' and a non-empty method after it:
        // "a.b#go" passes, while "#go" (sharp 0), "a.b#" (sharp at the end) and "go" (sharp -1)
        // all raise the not-found exception.
        int sharp = methodName.lastIndexOf("#");
        throwNotFoundException(sharp <= 0 || (sharp + 1) == methodName.length(), function.getMethod());


        // 以“路径#方法名”的形式调用：
        // 1: 先通过CefFieldFinder按完整路径查找对象;
        // 2: 找不到时按点分割路径，逐级获取属性对象

        String path = methodName.substring(0, sharp);
        // For "a.b#go", path becomes "a.b" and methodName becomes "go".
        methodName = methodName.substring(sharp + 1);

        // 直接通过类的属性进行获取方法调用
        if (obj instanceof CefFieldFinder) {
            // The full path is offered to the finder first; only a null result falls through to
            // walking the path segment by segment.
            Object o = ((CefFieldFinder) obj).getCefJavaField(path);
            if (o != null) {
                methodMap = getMethodMap(o.getClass());
                method = methodMap.get(methodName);
                throwNotFoundException(method == null, methodName);
                return invoke(browserId, function, o, method);
            }
        }

        //以点分割
        String[] paths = path.split("\\.");
        // An empty array only occurs when the path consists of dots alone, for example "..#go".
        throwNotFoundException(paths.length == 0, methodName);

        // Walks every segment; with path "a.b" both "a" and "b" are resolved and the method is
        // then looked up on the last object reached.
        for (int i = 0; i < paths.length; i++) {

            assert obj != null;
            // 获取类里面所有的属性字段
            Map<String, Field> filedMap = getFieldMap(obj.getClass());
            try {
                Field field = filedMap.get(paths[i]);
                // With no matching field, a CefFieldFinder object is asked for the segment name,
                // and a null answer then raises the not-found exception with the full original
                // name.
                if (field == null) {
                    if (obj instanceof CefFieldFinder) {
                        obj = ((CefFieldFinder) obj).getCefJavaField(paths[i]);
                    }
                } else {
                    obj = field.get(obj);
                }
                // 如果obj为空则抛出异常
                throwNotFoundException(obj == null, function.getMethod());
            } catch (IllegalAccessException ignored) {
            }
        }

        // obj is the object reached after the last segment; the method must be a @CefMethod on
        // that object's class.
        assert obj != null;
        // 匹配调用的是否是类的方法
        methodMap = getMethodMap(obj.getClass());
        method = methodMap.get(methodName);
        // 如果不是类的方法，则抛出异常
        throwNotFoundException(method == null, function.getMethod());
        return invoke(browserId, function, obj, method);
    }


    /**
     * 调用函数。
     *
     * @param function  请求
     * @param obj       对象
     * @param method    相应的方法
     * @return 返回JSON或原始的字符串值
     */
    private static String invoke(long browserId, Function function, Object obj, Method method) {

        // Never null here, because the method maps hold only methods annotated with @CefMethod.
        CefMethod cefMethod = method.getAnnotation(CefMethod.class);
        String result;

        if (cefMethod.forceOnJavaFxThread()) {
            // One-element arrays carry the result and any exception out of the lambda, which
            // cannot assign to local variables.
            String[] ret = new String[1];
            Exception[] exp = new Exception[1];
            // runAndWait blocks the calling thread until the JavaFX thread has run the call, so
            // ret is filled in before it is read below.
            JfxUtils.runAndWait(() -> {
                try {
                    ret[0] = invoke0(browserId, function, obj, method);
                } catch (Exception e) {
                    exp[0] = e;
                }
            });
            if (exp[0] != null) {
                // Any exception from the JavaFX thread, business exceptions included, is wrapped
                // in ExecutionException on this path.
                throw new ExecutionException(exp[0]);
            }
            result = ret[0];
        } else {
            result = invoke0(browserId, function, obj, method);
        }

        // 按需将返回结果转为Unicode转义形式，由JS解析这个字符串
        if (result != null && cefMethod.escapeUnicodeForResult()) {
            // The result is escaped only after it has become a string, so both raw strings and
            // JSON output are escaped in the same way.
            return UnicodeUtil.toUnicode(result, true);
        }
        return result;
    }

    private static String invoke0(long browserId, Function function, Object obj, Method method) {
        Parameter[] parameters = method.getParameters();

        Object result;
        try {
            // The argument binding depends on the parameter count: none, one (with its own
            // shortcut rules), or several (each matched by its annotation).
            if (parameters == null || parameters.length == 0) {
                result = method.invoke(obj);
            } else if (parameters.length == 1) {
                result = invokeSingleParam(browserId, function, obj, method, parameters[0]);
            } else {
                result = method.invoke(obj, handleMultipleParameters(browserId, function, parameters));
            }

            // A null return reaches the browser as null, not as the JSON text "null".
            if (result == null) {
                return null;
            }

            // A String result is passed through unchanged; any other object is serialized to JSON.
            return result instanceof String ? (String) result : JsonUtils.toJson(result);
        } catch (InvocationTargetException e) {
            Throwable targetException = e.getTargetException();
            // Exceptions thrown by the target are unwrapped when they are PctoolException or
            // BusinessException, so callers see the business error itself rather than a reflection
            // wrapper.
            if (targetException instanceof PctoolException) {
                throw (PctoolException) targetException;
            }
            if (targetException instanceof BusinessException) {
                throw (BusinessException) targetException;
            }
            // Any other failure, including reflection or argument-conversion errors, is wrapped
            // with the requested method name.
            throw new ExecutionException("Execute method [ " + function.getMethod() + "] Failed", e);
        } catch (PctoolException | BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new ExecutionException("Execute method [ " + function.getMethod() + "] Failed", e);
        }
    }

    private static Object invokeSingleParam(long browserId, Function function, Object obj, Method method, Parameter parameter) throws IllegalAccessException, InvocationTargetException {
        Object result;
        String params = function.getParams();

        // A @CefParam.BrowserId parameter takes the calling browser's id, converted to text for
        // String and passed as is for long or Long; any other type is rejected.
        CefParam.BrowserId browserIdAnnotation = parameter.getAnnotation(CefParam.BrowserId.class);
        if (browserIdAnnotation != null) {
            Class<?> type = parameter.getType();
            if (String.class.equals(type)) {
                result = method.invoke(obj, String.valueOf(browserId));
            } else if (Long.class.equals(type) || long.class.equals(type)) {
                result = method.invoke(obj, browserId);
            } else {
                // The single-parameter path reports index 0 in this message, while
                // handleMultipleParameters reports a 1-based position.
                throw new IllegalArgumentException(String.format(FrameworkNLSMessage.framework_error_convert_param, 0));
            }

        } else {
            CefParam paramAnnotation = parameter.getAnnotation(CefParam.class);
            // A named @CefParam is matched against a key in the JSON only when the parameter
            // string starts with '{'; otherwise the whole string is converted into the parameter
            // type.
            if (paramAnnotation != null && CharSequenceUtil.startWith(params, "{")) {
                result = method.invoke(obj, handleMultipleParameters(browserId, function, new Parameter[]{parameter}));
            } else {
                // An unannotated parameter, or one whose parameter string is not a JSON object,
                // receives the entire parameter string converted to its declared type.
                result = method.invoke(obj, toBean(params, parameter));
            }
        }
        return result;
    }


    /**
     * 转换调用参数。
     * 1.若使用multiple annotation方式，则需要进行匹配。
     *
     * @param function      方法
     * @param parameters    参数
     * @return 参数
     */
    private static Object[] handleMultipleParameters(long browserId, Function function, Parameter[] parameters) {
        JsonObject json;
        String params = function.getParams();
        // A parameter string that does not start with '{' gives no named values, so each @CefParam
        // argument falls back to its type's default value.
        if (!CharSequenceUtil.startWith(params, "{")) {
            json = EMPTY_JSON;
        } else {
            json = JsonUtils.toBean(params, JsonObject.class);
            // Single-parameter shortcut: if the object has no key equal to the annotation value,
            // the whole object becomes the argument; for example, {"id":1} with @CefParam("user")
            // User binds User from {"id":1}.
            if (parameters.length == 1) {
                CefParam annotation = parameters[0].getAnnotation(CefParam.class);
                if (annotation != null) {
                    JsonElement element = json.get(annotation.value());
                    if (element == null) {
                        return new Object[]{JsonUtils.GSON.fromJson(json, parameters[0].getType())};
                    }
                }
            }
        }
        // Arguments are filled by position, and a parameter that has none of the three annotations
        // is left null.
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];

            CefParam annotation = parameter.getAnnotation(CefParam.class);
            if (annotation != null) {
                // @CefParam takes precedence, so a parameter that also carries Body or BrowserId
                // is still bound by name.
                handleMultipleParametersByDefault(json, args, i, parameter);
            } else {
                CefParam.Body body = parameter.getAnnotation(CefParam.Body.class);
                if (body != null) {
                    // @CefParam.Body receives the whole raw parameter string converted to its
                    // type, not a single key.
                    args[i] = toBean(params, parameter);
                } else {
                    CefParam.BrowserId browserIdAnnotation = parameter.getAnnotation(CefParam.BrowserId.class);
                    if (browserIdAnnotation != null) {
                        Class<?> type = parameter.getType();
                        if (String.class.equals(type)) {
                            args[i] = String.valueOf(browserId);
                        } else if (Long.class.equals(type) || long.class.equals(type)) {
                            args[i] = browserId;
                        } else {
                            // The reported position is 1-based, so the first parameter is reported
                            // as 1.
                            throw new IllegalArgumentException(String.format(FrameworkNLSMessage.framework_error_convert_param, i + 1));
                        }

                    }
                }
            }


        }

        return args;
    }


    private static void handleMultipleParametersByDefault(JsonObject json, Object[] args, int i, Parameter parameter) {
        CefParam annotation = parameter.getAnnotation(CefParam.class);
        String name;
        // A blank annotation value falls back to the reflective parameter name, which exists only
        // when the class was compiled with parameter names retained; otherwise an
        // IllegalArgumentException is thrown.
        if (StringUtils.isNotBlank(annotation.value())) {
            name = annotation.value();
        } else {
            if (!parameter.isNamePresent()) {
                throw new IllegalArgumentException(FrameworkNLSMessage.framework_error_compile_with_cefparam);
            } else {
                name = parameter.getName();
            }
        }
        Class<?> type = parameter.getType();
        JsonElement element = json.get(name);
        // A missing key and an explicit JSON null are treated alike.
        if (element != null && !element.isJsonNull()) {
            // 把json某段数据转换成object对象
            args[i] = toBean(element.toString(), parameter);
        } else {
            // Primitive parameters receive zero or false, and reference types receive null, so a
            // missing key never fails the call.
            args[i] = ClassUtil.getDefaultValue(type);
        }
    }

    /**
     * Takes a condition so call sites can check and throw on one line; methodName is placed in the
     * localized not-found message.
     */
    private static void throwNotFoundException(boolean throwIfTrue, String methodName) {
        if (throwIfTrue) {
            throw new CefMethodNotFoundException(String.format(FrameworkNLSMessage.framework_error_cefmethod_no_found, methodName));
        }
    }

    private static Object toBean(String json, Parameter parameter) {
        Type type = parameter.getParameterizedType();

        // A generic parameter such as List<String> is converted with its raw type List and its
        // type arguments, so element types are not lost.
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;

            return JsonUtils.toRaw(json, parameterizedType.getRawType(), parameterizedType.getActualTypeArguments());
        } else {
            return JsonUtils.toBean(json, parameter.getType());
        }
    }

    /**
     * 通过class获取class的methodMap。
     *
     * @param clazz className
     *
     * @return Map<String, Method>
     */
    private static Map<String, Method> getMethodMap(Class<?> clazz) {
        // 读锁，从缓存里面获取对象methodMap
        Lock readLock = RW_METHOD_LOCK.readLock();
        // Double-checked caching: a read lock serves hits concurrently, and on a miss the write
        // lock is taken and the cache is checked again, because another thread may have filled it
        // in between.
        readLock.lock();
        try {
            Map<String, Method> methodMap = METHOD_MAP.get(clazz);
            if (methodMap != null) {
                return methodMap;
            }
        } finally {
            readLock.unlock();
        }

        // 写锁， 获取类的全部CefMethod方法
        Lock writeLock = RW_METHOD_LOCK.writeLock();
        writeLock.lock();
        try {
            Map<String, Method> methodMap = METHOD_MAP.get(clazz);
            if (methodMap != null) {
                return methodMap;
            }
            // getMethods returns public methods only, inherited ones included; non-public
            // @CefMethod methods are never found.
            Method[] methods = clazz.getMethods();
            Map<String, Method> map = new HashMap<>(methods.length);
            for (Method method : methods) {
                CefMethod annotation = method.getAnnotation(CefMethod.class);
                int modifiers = method.getModifiers();
                boolean isStatic = (modifiers & Modifier.STATIC) == Modifier.STATIC;
                if (annotation != null && !isStatic) {
                    method.setAccessible(true);
                    // Keyed by name alone, so overloaded @CefMethod methods collapse into a single
                    // entry and only one of them can be called.
                    map.put(method.getName(), method);
                }
            }
            map = Collections.unmodifiableMap(map);
            METHOD_MAP.put(clazz, map);
            return map;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 通过class获取class的FieldMap。
     *
     * @param clazz className
     * @return Map<String, Field>
     */
    private static Map<String, Field> getFieldMap(Class<?> clazz) {
        Lock readLock = RW_FIELD_LOCK.readLock();
        readLock.lock();
        try {
            Map<String, Field> fieldMap = FIELD_MAP.get(clazz);
            if (fieldMap != null) {
                return fieldMap;
            }
        } finally {
            readLock.unlock();
        }
        Lock writeLock = RW_FIELD_LOCK.writeLock();
        writeLock.lock();
        try {
            Map<String, Field> fieldMap = FIELD_MAP.get(clazz);
            if (fieldMap != null) {
                return fieldMap;
            }
            // getDeclaredFields covers all fields declared on this class, private ones included,
            // but no inherited fields; setAccessible below allows private fields to be read.
            Field[] fields = clazz.getDeclaredFields();
            Map<String, Field> map = new HashMap<>(fields.length);
            for (Field field : fields) {
                CefField annotation = field.getAnnotation(CefField.class);

                int modifiers = field.getModifiers();
                boolean isStatic = (modifiers & Modifier.STATIC) == Modifier.STATIC;
                if (annotation != null && !isStatic) {
                    field.setAccessible(true);
                    map.put(field.getName(), field);
                }
            }
            map = Collections.unmodifiableMap(map);
            FIELD_MAP.put(clazz, map);
            return map;
        } finally {
            writeLock.unlock();
        }
    }

}
