/*
 * Joins strings with the separator placed only between items, so ["a", "b"] with "," gives "a,b",
 * one item gives just that item, and an empty array or list gives "". The array and list overloads
 * are otherwise identical.
 */
package cn.zennozo.support.runtime.android.libmewutil;

import java.util.List;

// string solution
public class StringSolution {

    public static String join(String[] parts, String separator) {
        StringBuilder res = new StringBuilder();
        boolean first = true;
        for (String item: parts) {
            if (first) {
                first = false;
            } else {
                res.append(separator);
            }
            res.append(item);
        }
        return res.toString();
    }

    public static String join(List<String> parts, String separator) {
        StringBuilder res = new StringBuilder();
        boolean first = true;
        for (String item: parts) {
            if (first) {
                first = false;
            } else {
                res.append(separator);
            }
            res.append(item);
        }
        return res.toString();
    }
}
