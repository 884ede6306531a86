package cn.zennozo.support.runtime.android.libmewutil;

// type solution
public class TypeSolution {

    /**
     * T is erased, so nothing is checked here. A wrong T fails later, where the caller uses the
     * result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }

    /**
     * A boolean, number or character asked for as a boolean, number or character type, boxed or
     * primitive, is converted by value; anything else is cast as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object, Class<T> targetClass) {
        // Null passes through even for a primitive target. isInstance is always false for a
        // primitive class, so primitive targets reach the conversions below.
        if (object == null || targetClass.isInstance(object)) {
            return (T) object;
        }
        if (object instanceof Boolean || object instanceof Number || object instanceof Character) {
            if (targetClass == Boolean.class || targetClass == boolean.class) {
                return (T) castBoolean(object);
            } else if (targetClass == Character.class || targetClass == char.class) {
                return (T) castCharacter(object);
            } else if (targetClass == Short.class || targetClass == short.class) {
                return (T) castShort(object);
            } else if (targetClass == Integer.class || targetClass == int.class) {
                return (T) castInteger(object);
            } else if (targetClass == Long.class || targetClass == long.class) {
                return (T) castLong(object);
            } else if (targetClass == Float.class || targetClass == float.class) {
                return (T) castFloat(object);
            } else if (targetClass == Double.class || targetClass == double.class) {
                return (T) castDouble(object);
            }
        }
        // For a primitive targetClass this always throws ClassCastException, for example when a
        // String is asked for as int.class.
        return targetClass.cast(object);
    }

    /**
     * A boolean is 1 or 0 and a character is its code; a number is taken as it is.
     */
    private static Number castNumber(Object object) {
        if (object instanceof Boolean) {
            // true gives 1, false gives 0.
            return (Boolean) object ? 1 : 0;
        } else if (object instanceof Character) {
            return (int) (Character) object;
        }
        return (Number) object;
    }

    public static Boolean castBoolean(Object object) {
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        // Any nonzero value gives true, for example 0.5, and so does NaN.
        return castNumber(object).doubleValue() != 0;
    }

    public static Character castCharacter(Object object) {
        if (object instanceof Character) {
            return (Character) object;
        }
        // The number is truncated to int and then narrowed to 16 bits, for example 98.0 gives 'b'
        // and 65601 gives 'A'.
        return (char) castNumber(object).intValue();
    }

    public static Short castShort(Object object) {
        // Narrowing wraps around, for example 70000 gives 4464.
        return castNumber(object).shortValue();
    }

    public static Integer castInteger(Object object) {
        return castNumber(object).intValue();
    }

    public static Long castLong(Object object) {
        return castNumber(object).longValue();
    }

    public static Float castFloat(Object object) {
        return castNumber(object).floatValue();
    }

    public static Double castDouble(Object object) {
        return castNumber(object).doubleValue();
    }

    /**
     * True when superclass is clazz itself or a class or interface that clazz descends from.
     */
    public static boolean isSuperclass(Class<?> clazz, Class<?> superclass) {
        // The argument order is the reverse of isAssignableFrom.
        return superclass.isAssignableFrom(clazz);
    }
}
