// Stand-in for the host application's class: org.jkiss.utils.BeanUtils.
package org.jkiss.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * Calls a method declared by the object's class or a superclass, whatever its access. The
     * method's own exception is thrown as is.
     */
    public static Object invokeObjectDeclaredMethod(Object object, String methodName, Class<?>[] paramTypes, Object[] args) throws Throwable {
        Method method = null;
        for (Class<?> type = object.getClass(); method == null && type != null; type = type.getSuperclass()) {
            try {
                method = type.getDeclaredMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(object.getClass().getName() + "." + methodName);
        }
        method.setAccessible(true);
        try {
            return method.invoke(object, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
