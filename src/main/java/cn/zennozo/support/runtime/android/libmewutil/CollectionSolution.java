/*
 * Static helpers that turn a Java array (of any component type, read through
 * java.lang.reflect.Array) or a Collection into a new List or typed array. On top of castList they
 * offer map, copy and filter with index-aware callbacks, plus builders for lists and maps from
 * varargs. A null input gives an empty result, and any other unsupported input throws Error.
 */
package cn.zennozo.support.runtime.android.libmewutil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionSolution {
    public static List<Object> castList(Object object) {
        return castList(object, Object.class);
    }

    public static <T> List<T> castList(Object object, Class<T> targetClass) {
        List<T> result;

        // A null input yields an empty list rather than failing.
        if (object == null) {
            result = new ArrayList<T>();
        } else if (object.getClass().isArray()) {
            int length = Array.getLength(object);
            result = new ArrayList<T>(length);

            for (int i = 0; i < length; i++) {
                Object element = Array.get(object, i);

                // Pads with nulls up to index i, because set needs an existing slot; the capacity
                // given to ArrayList creates none.
                while (result.size() <= i) {
                    result.add(null);
                }

                result.set(i, TypeSolution.cast(element, targetClass));
            }
        } else if (TypeSolution.isSuperclass(object.getClass(), Collection.class)) {
            // Collections are copied in iteration order without per-element conversion, and the
            // unchecked cast does not verify element types.
            result = new ArrayList<>((Collection<? extends T>) object);
        } else {
            throw new Error("Failed to convert object into list");
        }

        return result;
    }

    public static <T> T[] castArray(Object object, Class<T> targetClass) {
        T[] result;

        // A null input gives a zero-length array of targetClass.
        if (object == null) {
            result = (T[]) Array.newInstance(targetClass, 0);
        } else if (object.getClass().isArray()) {
            int length = Array.getLength(object);
            result = (T[]) Array.newInstance(targetClass, length);

            for (int i = 0; i < length; i++) {
                Object element = Array.get(object, i);
                result[i] = TypeSolution.cast(element, targetClass);
            }
        } else if (TypeSolution.isSuperclass(object.getClass(), Collection.class)) {
            int index = 0;
            // Sized from the collection and filled in iteration order, converting each element.
            result = (T[]) Array.newInstance(targetClass, ((Collection<?>) object).size());

            for (Object element : (Collection<?>) object) {
                result[index] = TypeSolution.cast(element, targetClass);
                index++;
            }
        } else {
            throw new Error("Failed to convert object into array");
        }

        return result;
    }

    /**
     * Works on a list copy of the input, but each callback receives the original object as its
     * third argument; the result has one entry per element.
     */
    public static List<Object> map(Object object, MapFunctor callback) {
        List<Object> list = castList(object);
        List<Object> result = new ArrayList<Object>(list.size());

        for (int i = 0; i < list.size(); i++) {
            Object element = list.get(i);

            while (result.size() <= i) {
                result.add(null);
            }

            result.set(i, callback.convert(element, i, object));
        }

        return result;
    }

    public static List<Object> copy(Object object) {
        return map(object, new MapFunctor() {
            @Override
            public Object convert(Object object, int index, Object array) {
                return object;
            }
        });
    }

    /**
     * Keeps, in order, the elements for which the callback returns true.
     */
    public static List<Object> filter(Object object, FilterFunctor callback) {
        List<Object> list = castList(object);
        List<Object> result = new ArrayList<Object>();

        for (int i = 0; i < list.size(); i++) {
            Object element = list.get(i);

            if (callback.test(element, i, object)) {
                result.add(element);
            }
        }

        return result;
    }

    /**
     * The varargs array itself is converted, so generateList(a, b) gives [a, b] and generateList()
     * gives an empty list.
     */
    public static List<Object> generateList(Object... data) {
        return castList(data);
    }

    /**
     * Arguments alternate between keys and values, so generateMap("a", 1, "b", 2) gives {a=1,
     * b=2}. An odd count throws Error, and a repeated key keeps its last value.
     */
    public static Map<Object, Object> generateMap(Object... pairs) {
        if (pairs.length % 2 == 1) {
            throw new Error("Invalid pairs of data to generate map");
        }

        Map<Object, Object> map = new HashMap<>(pairs.length / 2);

        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }

        return map;
    }

    public static interface MapFunctor {
        public Object convert(Object object, int index, Object collection);
    }

    public static interface FilterFunctor {
        public boolean test(Object object, int index, Object collection);
    }
}
