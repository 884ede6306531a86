/*
 * Stands for a script function known by an ID. Both invoke forms build a list from the ID and the
 * arguments and pass it to the function named js.callFunction. That function is looked up in
 * MainThread when the owning thread is Android's main thread. Otherwise it is looked up among the
 * functions imported into the owning thread, which the cast then requires to be a core Thread.
 */
package cn.zennozo.support.runtime.android.libmewchan.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.rtti.MainThread;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;

import java.util.List;

public class WrappedFunction extends Function {

    /**
     * Kept as an opaque Object and passed through unchanged with every call's arguments.
     */
    private Object functionID;

    public WrappedFunction(Object functionID, java.lang.Thread thread) {

        super(thread);

        this.functionID = functionID;

    }

    public Object getFunctionID() {
        return this.functionID;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public Object invoke(List<Object> arguments) {
        return this.getThread().equals(Looper.getMainLooper().getThread()) ? MainThread.getFunction("js.callFunction").invoke(CollectionSolution.generateList(this.functionID, arguments)) : ((Thread)this.getThread()).getFunction("js.callFunction").invoke(CollectionSolution.generateList(this.functionID, arguments));
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void invoke(List<Object> arguments, Callback callback) {
        if (this.getThread().equals(Looper.getMainLooper().getThread())) {
            MainThread.getFunction("js.callFunction").invoke(CollectionSolution.generateList(this.functionID, arguments), callback);
        } else {
            ((Thread)this.getThread()).getFunction("js.callFunction").invoke(CollectionSolution.generateList(this.functionID, arguments), callback);
        }

    }

}
