/*
 * Exposes a Java delegate as a Function owned by the thread that constructs it. Both invoke forms
 * run the delegate at once, on the calling thread.
 */
package cn.zennozo.support.runtime.android.libmewchan.core;

import java.util.List;

public class WrapperFunction extends Function {

    private Delegate delegate;

    public WrapperFunction(Delegate delegate) {

        super(java.lang.Thread.currentThread());

        this.delegate = delegate;

    }

    public Object invoke(List<Object> arguments) {
        return this.delegate.onFunctionInvoked(arguments);
    }

    /**
     * The callback, if any, runs synchronously with a null error. An exception from the delegate
     * reaches the caller instead of the callback.
     */
    public void invoke(List<Object> arguments, Callback callback) {

        Object result = this.delegate.onFunctionInvoked(arguments);

        if (callback != null) {
            callback.onFunctionCallback(null, result);
        }

    }

    public interface Delegate {
        Object onFunctionInvoked(List<Object> arguments);
    }

}
