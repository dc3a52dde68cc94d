package com.prirarix.pctool.common.util.lang;

import java.beans.PropertyDescriptor;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * Copies bean properties between objects of different classes (entity, DTO, view object).
 */
public class BeanUtilsExt {

    private BeanUtilsExt() {
    }

    /**
     * Copies every property readable on orig and writable on dest under the same name, nulls
     * included, through the setters (so JavaFX bindings on dest follow). A property whose value
     * does not fit dest's type (an enum into a String, null into a primitive) is skipped; the
     * caller converts those itself.
     *
     * @param dest 目标对象
     * @param orig 源对象
     */
    public static void copyProperties(Object dest, Object orig) {
        for (PropertyDescriptor origDescriptor : PropertyUtils.getPropertyDescriptors(orig)) {
            String name = origDescriptor.getName();
            if (!PropertyUtils.isReadable(orig, name) || !PropertyUtils.isWriteable(dest, name)) {
                continue;
            }
            try {
                Class<?> destType = PropertyUtils.getPropertyType(dest, name);
                Object value = PropertyUtils.getSimpleProperty(orig, name);
                boolean fits = value == null ? !destType.isPrimitive()
                        : ClassUtils.isAssignable(value.getClass(), destType, true);
                if (fits) {
                    PropertyUtils.setSimpleProperty(dest, name, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("复制属性" + name + "失败", e);
            }
        }
    }
}
