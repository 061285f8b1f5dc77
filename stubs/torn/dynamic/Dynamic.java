// Stand-in for torn.dynamic.Dynamic of the torn dynamic library (no registry serves it).
package torn.dynamic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a public method of an object by its name: the first public method of the object's class
 * with that name whose parameters take the arguments (null for any object type, wrappers for
 * primitives).
 */
public final class Dynamic {

    private Dynamic() {
    }

    /**
     * Calls the method and returns its result (null for void). An exception thrown by the method
     * itself is the cause of the DynamicInvocationException.
     */
    public static Object invoke(Object target, String methodName, Object... args) throws DynamicInvocationException {
        Object[] a = args != null ? args : new Object[0];
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), a)) {
                try {
                    if (!Modifier.isPublic(method.getDeclaringClass().getModifiers()))
                        method.setAccessible(true);
                    return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, a);
                } catch (InvocationTargetException e) {
                    throw new DynamicInvocationException(methodName + ": " + e.getCause(), e.getCause());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new DynamicInvocationException(methodName + ": " + e, e);
                }
            }
        }
        throw new DynamicInvocationException("No method " + methodName + " for " + a.length + " such arguments in " + target.getClass().getName());
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (args[i] == null ? type.isPrimitive() : !wrapper(type).isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> wrapper(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == char.class) return Character.class;
        if (type == byte.class) return Byte.class;
        return type == short.class ? Short.class : Void.class;
    }
}
