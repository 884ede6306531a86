/*
 * Hosts a Telvenor runtime inside an Android activity and turns platform callbacks into map events
 * of the form {"event": name, ...}. Every such event goes through dispatchEvent, which queues
 * events until onStart's delayed action builds and starts the Telvenor instance, then replays the
 * queue in arrival order. onCreate reads an optional JSON configuration to restyle the VillageView
 * loading screen. A global-layout listener turns keyboard size changes into show, hide and change
 * event sequences. VillageView calls back through its Delegate interface, which the inherited
 * Activity.setRequestedOrientation satisfies.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.zennozo.support.runtime.android.libmewchan.core.Thread.Action;
import cn.zennozo.support.runtime.android.libmewchan.rtti.MainThread;
import cn.zennozo.support.runtime.android.libmewutil.ContextSolution;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

import static cn.zennozo.support.runtime.android.libmewutil.CollectionSolution.generateMap;
import static cn.zennozo.support.runtime.android.libmewutil.ContextSolution.getKeyboardFrame;
import static cn.zennozo.support.runtime.android.libmewutil.ContextSolution.getScreenScale;
import static cn.zennozo.support.runtime.android.libmewutil.StorageSolution.ensureResourceOutside;
import static cn.zennozo.support.runtime.android.libmewutil.StorageSolution.getPackageResource;
import static cn.zennozo.support.runtime.android.libmewutil.TypeSolution.cast;
import static cn.zennozo.support.runtime.android.libmewutil.TypeSolution.isSuperclass;

@SuppressWarnings("ConstantConditions") public class VillageActivity extends Activity implements ContextSolution.CompatibleActivity, VillageView.Delegate {
    /**
     * Milliseconds between onStart and the creation of the Telvenor instance on the main thread.
     */
    private static final long TELVENOR_START_DELAY = 100L;
    /**
     * Holds events dispatched while telvenor is null; it is drained once, by the start action in
     * onStart.
     */
    private Queue<Object> eventQueue;
    /**
     * True between onActionModeStarted and onActionModeFinished, and read through isInActionMode.
     */
    private boolean inActionMode;
    /**
     * Null until the scheduled start action runs; from then on dispatchEvent bypasses the queue.
     */
    private Telvenor telvenor;
    /**
     * Last seen raw Configuration orientation, compared against in onConfigurationChanged to
     * detect a change.
     */
    private int orientation;
    private VillageView villageView;
    /**
     * Parsed launch configuration; it stays null if the resource cannot be read or parsed, which
     * skips all loading-view customisation in onCreate.
     */
    private JSONObject configuration;

    /**
     * Events raised before the Telvenor instance exists are held in eventQueue and replayed in
     * order once it starts. The queue is created in onCreate, so a dispatch before that point
     * would fail on a null queue.
     */
    private void dispatchEvent(Object event) {
        if (telvenor != null) {
            telvenor.dispatchEvent(event);
        } else {
            eventQueue.add(event);
        }
    }

    /**
     * Converts a Rect into nested origin and size maps; left 0, top 800, right 540, bottom 960
     * yields origin (0, 800) and size 540 by 160.
     */
    private Map<Object, Object> getFrameMap(Rect frame) {
        return generateMap("origin", generateMap("x", frame.left, "y", frame.top), "size", generateMap("width", frame.right - frame.left, "height", frame.bottom - frame.top));
    }

    public boolean isInActionMode() {
        return inActionMode;
    }

    private void listenForKeyboardView() {
        // Captured by the listener and kept across layout passes; it starts as an empty rect, so
        // it holds the previous pass's frame.
        final Rect oldFrame = new Rect();
        View decorView = getWindow().getDecorView();
        ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard frame is divided by the screen scale and rounded, so a top of 1601
                // pixels at scale 2 becomes 801.
                float screenScale = getScreenScale();
                Rect newFrame = getKeyboardFrame();
                newFrame.left = Math.round(newFrame.left / screenScale);
                newFrame.top = Math.round(newFrame.top / screenScale);
                newFrame.right = Math.round(newFrame.right / screenScale);
                newFrame.bottom = Math.round(newFrame.bottom / screenScale);
                // Events fire only when the top or bottom edge moved, the keyboard was not
                // zero-height both before and after, and the previous frame had a positive width.
                // Because oldFrame starts empty, the first layout pass only records a frame.
                // Example: old top 800, bottom 960, width 540 and new top = bottom = 960 takes the
                // hide branch.
                if (!(newFrame.top == oldFrame.top && newFrame.bottom == oldFrame.bottom) && !(newFrame.bottom - newFrame.top == 0 && oldFrame.bottom - oldFrame.top == 0) && oldFrame.right - oldFrame.left > 0) {
                    // A zero-height new frame means the keyboard is gone; a zero-height old frame
                    // means it was not shown before.
                    if (newFrame.top == newFrame.bottom) {
                        if (oldFrame.top == oldFrame.bottom) {
                            dispatchEvent(generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                            dispatchEvent(generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", getFrameMap(newFrame)));
                        } else {
                            // Hide sequence: willHide, willChange, didChange, didHide, each
                            // reported with no easing and zero duration.
                            dispatchEvent(generateMap("event", "android.application.willHideKeyboard", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                            dispatchEvent(generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                            dispatchEvent(generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", getFrameMap(newFrame)));
                            dispatchEvent(generateMap("event", "android.application.didHideKeyboard", "keyboardFrame", getFrameMap(newFrame)));
                        }
                    } else {
                        if (oldFrame.top == oldFrame.bottom) {
                            // Show sequence mirrors the hide one: willShow, willChange, didChange,
                            // didShow.
                            dispatchEvent(generateMap("event", "android.application.willShowKeyboard", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                            dispatchEvent(generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                            dispatchEvent(generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", getFrameMap(newFrame)));
                            dispatchEvent(generateMap("event", "android.application.didShowKeyboard", "keyboardFrame", getFrameMap(newFrame)));
                        } else {
                            // The keyboard stayed visible but was resized, so only the willChange
                            // and didChange pair is sent.
                            dispatchEvent(generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                            dispatchEvent(generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", getFrameMap(newFrame)));
                        }
                    }
                }
                // Copied field by field because oldFrame is a final captured object that must
                // carry the state into the next pass.
                oldFrame.left = newFrame.left;
                oldFrame.top = newFrame.top;
                oldFrame.right = newFrame.right;
                oldFrame.bottom = newFrame.bottom;
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Configuration comes from a packaged resource; any read or parse failure leaves
            // configuration null.
            configuration = new JSONObject(getPackageResource("res/raw/androidchan.json"));
        } catch (JSONException e) {
        } catch (IOException e) {
        }
        listenForKeyboardView();
        // Records the starting orientation so the first configuration change has something to
        // compare with.
        orientation = getResources().getConfiguration().orientation;
        // The queue must exist before the first dispatchEvent below, because telvenor is still null
        // at that point.
        eventQueue = new LinkedList<>();
        // Queued, since telvenor is still null here; it is replayed after the runtime starts.
        dispatchEvent(generateMap("event", "android.application.willFinishLaunching", "launchOptions", null));
        villageView = new VillageView(this);
        villageView.setDelegate(this);
        if (configuration != null) {
            JSONObject loadingView = configuration.optJSONObject("loadingView");
            if (loadingView != null) {
                // With no class given, the default LoadingView class name is used.
                String className = loadingView.optString("class", "cn.zennozo.support.runtime.android.libmewchan.telvenor.LoadingView");
                Class loadingViewClass = null;
                try {
                    loadingViewClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                }
                // A replacement is built only when the class resolves and the isSuperclass check
                // on the current loading view's class fails. It needs a public constructor taking
                // a Context, and any reflective failure leaves the existing view in place.
                if (loadingViewClass != null && !isSuperclass(villageView.getLoadingView().getClass(), loadingViewClass)) {
                    LoadingView lv = null;
                    try {
                        lv = (LoadingView) loadingViewClass.getConstructor(Context.class).newInstance(this);
                    } catch (NoSuchMethodException e) {
                    } catch (InvocationTargetException e) {
                    } catch (InstantiationException e) {
                    } catch (IllegalAccessException e) {
                    }
                    if (lv != null) {
                        villageView.setLoadingView(lv);
                    }
                }
                JSONObject normalColor = loadingView.optJSONObject("normalColor");
                if (normalColor != null) {
                    // Channels are fractions from 0 to 1 scaled to 0 to 255. The defaults 0.196,
                    // 0.722 and 0.678 round to 50, 184 and 173, the same as VillageView's built-in
                    // normal color.
                    villageView.setNormalColor(Color.argb((int) Math.round(normalColor.optDouble("alpha", 1) * 0xff), (int) Math.round(normalColor
                            .optDouble("red", 0.196) * 0xff), (int) Math.round(normalColor.optDouble("green", 0.722) * 0xff), (int) Math.round(normalColor
                            .optDouble("blue", 0.678) * 0xff)));
                }
                final JSONObject errorColor = loadingView.optJSONObject("errorColor");
                if (errorColor != null) {
                    // The defaults 0.859, 0.353 and 0.365 round to 219, 90 and 93, matching
                    // VillageView's built-in error color.
                    villageView.setErrorColor(Color.argb((int) Math.round(errorColor.optDouble("alpha", 1) * 0xff), (int) Math.round(errorColor
                            .optDouble("red", 0.859) * 0xff), (int) Math.round(errorColor.optDouble("green", 0.353) * 0xff), (int) Math.round(errorColor
                            .optDouble("blue", 0.365) * 0xff)));
                }
            }
            JSONObject logoPosition = configuration.optJSONObject("logoPosition");
            if (logoPosition != null) {
                // Factors are ordered x-before, x-after, y-before, y-after, each defaulting to 1.
                // VillageView places the logo by the ratio of each pair, so x of [1, 3] puts it a
                // quarter of the free width from the left.
                villageView.getLoadingView().setLocationFactors(new float[] { (float) logoPosition.optJSONArray("x").optDouble(0, 1),
                        (float) logoPosition.optJSONArray("x").optDouble(1, 1), (float) logoPosition.optJSONArray("y").optDouble(0, 1), (float) logoPosition
                        .optJSONArray("y").optDouble(1, 1) });
                // Requests a new layout so onLayout repositions the logo with the new factors.
                villageView.requestLayout();
            }
        }
        setContentView(villageView);
        dispatchEvent(generateMap("event", "android.application.didFinishLaunching", "launchOptions", null));
        // The same didFinishLaunching map is also handed to Helper.executeAction directly, outside
        // the event queue, so this call does not wait for telvenor.
        Map <String, Object> action = cast(generateMap("event", "android.application.didFinishLaunching", "launchOptions", null));
        Helper.executeAction(action);
    }

    protected void onStart() {
        super.onStart();
        dispatchEvent(generateMap("event", "android.application.willEnterForeground"));
        // Telvenor is created only once, after a delay of TELVENOR_START_DELAY ms on the main
        // thread. The inner null check covers a second onStart that scheduled another action
        // before the first one ran.
        if (telvenor == null) {
            MainThread.schedule(new Action() {
                public void act() {
                    if (telvenor == null) {
                        Map<String, Object> options;
                        try {
                            // Runtime options point at a resource copied out of the package; an
                            // IOException from the copy is rethrown as an Error.
                            options = cast(generateMap("path", ensureResourceOutside("res/raw/android.chan"), "printTelvenorLogo", false, "logLevel", "debug", "logMewWithUsages", "*"));
                        } catch (IOException e) {
                            throw new Error(e);
                        }
                        telvenor = new Telvenor(options);
                        // The queue is snapshotted and cleared before start, so events dispatched
                        // during start go straight to telvenor. Those events therefore arrive
                        // before the queued ones, which are replayed afterwards in their original
                        // order.
                        List<Object> events = new ArrayList<>(eventQueue);
                        eventQueue.clear();
                        telvenor.start();
                        // The launch screen starts fading only once the runtime has started.
                        villageView.hideLaunchScreen();
                        for (Object event : events) {
                            telvenor.dispatchEvent(event);
                        }
                    }
                }
            }, TELVENOR_START_DELAY);
        }
    }

    protected void onRestart() {
        super.onRestart();
        // Sent only when the activity returns from stopped, unlike willEnterForeground, which
        // every onStart sends.
        dispatchEvent(generateMap("event", "android.application.willReenterForeground"));
    }

    protected void onResume() {
        super.onResume();
        dispatchEvent(generateMap("event", "android.application.didBecomeActive"));
    }

    protected void onPause() {
        // Events for leaving a state are sent before super, and events for entering one after it.
        dispatchEvent(generateMap("event", "android.application.willResignActive"));
        super.onPause();
    }

    protected void onStop() {
        dispatchEvent(generateMap("event", "android.application.didEnterBackground"));
        super.onStop();
    }

    protected void onDestroy() {
        dispatchEvent(generateMap("event", "android.application.willTerminate"));
        super.onDestroy();
    }

    public void onBackPressed() {
        // super is not called, so the back key only produces this event and does not finish the
        // activity by itself.
        dispatchEvent(generateMap("event", "android.application.wantToGoBackward"));
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean result = true;
        // The menu key is consumed (true is returned) and becomes a wantToListActions event; other
        // keys keep the default handling and its result.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            dispatchEvent(generateMap("event", "android.application.wantToListActions"));
        } else {
            result = super.onKeyDown(keyCode, keyEvent);
        }
        return result;
    }

    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        inActionMode = true;
        dispatchEvent(generateMap("event", "android.application.didStartActionMode"));
    }

    public void onActionModeFinished(ActionMode mode) {
        // The flag is cleared before the event is sent, so handlers of didFinishActionMode already
        // see false.
        inActionMode = false;
        dispatchEvent(generateMap("event", "android.application.didFinishActionMode"));
        super.onActionModeFinished(mode);
    }

    /**
     * Portrait maps to ORIENTATION_PORTRAIT, landscape to ORIENTATION_LANDSCAPE_LEFT, and any
     * other value to ORIENTATION_UNKNOWN.
     */
    private int parseOrientation(int remoteOrientation) {
        int result = 0;
        switch (remoteOrientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                result = ContextSolution.ORIENTATION_PORTRAIT;
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                result = ContextSolution.ORIENTATION_LANDSCAPE_LEFT;
                break;
            }
            default: {
                result = ContextSolution.ORIENTATION_UNKNOWN;
                break;
            }
        }
        return result;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fires only on a real orientation change. Both events carry the converted old and new
        // values, for example ORIENTATION_PORTRAIT to ORIENTATION_LANDSCAPE_LEFT, and the stored
        // orientation is updated only after both are sent.
        if (orientation != newConfig.orientation) {
            dispatchEvent(generateMap("event", "android.application.willChangeStatusBarOrientation", "duration", 0, "oldStatusBarOrientation", parseOrientation(orientation), "newStatusBarOrientation",
                    parseOrientation(newConfig.orientation)));
            dispatchEvent(generateMap("event", "android.application.didChangeStatusBarOrientation", "oldStatusBarOrientation", parseOrientation(orientation), "newStatusBarOrientation",
                    parseOrientation(newConfig.orientation)));
            orientation = newConfig.orientation;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results go to Helper.executeAction directly, not through dispatchEvent,
        // carrying the request code, result code and intent.
        Map <String, Object> action = cast(generateMap("event", "android.application.didReceiveActivityResult", "requestCode", requestCode, "resultCode", resultCode, "intent", data));
        Helper.executeAction(action);
    }

    public void onLowMemory() {
        dispatchEvent(generateMap("event", "android.application.didReceiveMemoryWarning"));
        super.onLowMemory();
    }
}
