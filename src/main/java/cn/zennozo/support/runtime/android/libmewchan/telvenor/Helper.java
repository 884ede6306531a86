/*
 * Runs an action through every registered delegate in turn, each receiving the result of the one
 * before, starting from null. The last result is returned, or null when no delegate is registered.
 * Iteration follows HashSet order, which is unspecified. It works on a copy, so a delegate
 * registered during a run takes effect from the next run.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Helper {

    public interface Delegate {
        Object onTelvenorActionExecuted(Map<String, Object> action, Object resultant);
    }

    private static Set<Delegate> delegates = new HashSet<Delegate>();

    public static void registerDelegate(Delegate delegate) {

        if (!delegates.contains(delegate)) {
            delegates.add(delegate);
        }

    }

    public static Object executeAction(Map<String, Object> action) {

        Object result = null;

        Set<Delegate> delegates = new HashSet<Delegate>(Helper.delegates);

        for (Delegate delegate : delegates) {
            result = delegate.onTelvenorActionExecuted(action, result);
        }

        return result;
    }

}
