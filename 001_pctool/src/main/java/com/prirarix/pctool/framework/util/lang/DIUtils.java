/*
 * Resolves objects from one static Eclipse 4 context set through setContext; until it is set, get
 * and inject return null.
 */
package com.prirarix.pctool.framework.util.lang;

import com.prirarix.pctool.framework.context.DISingletonContext;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * DI注入工具.
 * 
 */
public class DIUtils {

  private static IEclipseContext e4Context;

  private DIUtils() {}

  /**
   * 尝试获取指定类型对象.
   * 
   * @param <T>
   * @param tClass 类型类
   * @return 尝试获取的对象
   */
  public static <T> T get(Class<T> tClass) {
    IEclipseContext context = e4Context;

    if (null != tClass && null != context) {
      T tData;

      // Lookup order: the context itself, the class-keyed singleton map, the name-keyed map with a
      // type check, then a new object built by ContextInjectionFactory.make; e.g.
      // get(IEclipseContext.class) returns the context.
      if (tClass.isAssignableFrom(context.getClass())) {
        tData = (T) context;
      } else {
        // Objects from this map are returned without a type check, unlike those from the
        // name-keyed map below.
        Object obj = DISingletonContext.SINGLETON_INSTANCE_CLASS_MAP.get(tClass);

        if (null != obj) {
          tData = (T) obj;
        } else {
          obj = DISingletonContext.SINGLETON_INSTANCE_NAME_MAP.get(tClass.getName());

          // 类型判断
          if (null != obj && tClass.isAssignableFrom(obj.getClass())) {
            tData = (T) obj;
          } else {
            // 注入生成对象
            tData = ContextInjectionFactory.make(tClass, context);
          }
        }
      }

      return tData;
    }

    return null;
  }

  /**
   * 注入指定对象
   * 
   * @param <T>
   * @param obj 注入对象
   * @return 注入后的对象
   */
  public static <T> T inject(T obj) {
    IEclipseContext context = e4Context;

    if (null != obj && null != context) {
      // 注入对象
      ContextInjectionFactory.inject(obj, context);
      return obj;
    }
    return null;
  }
  
  public static void setContext(IEclipseContext context) {
    e4Context = context;
  }

  public static IEclipseContext getE4Context() {
    return e4Context;
  }
}
