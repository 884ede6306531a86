/*
 * Reports the screen, system-bar and keyboard layout of the app's foreground activity, finding
 * both the application and the current activity through reflection on android.app.ActivityThread
 * instead of being given a Context. Visibility checks for the status, navigation and action bars
 * and size lookups from system dimension resources, the theme and the real display size are
 * combined in two places: getActivityLocationFromPosition turns a position constant into a pixel
 * coordinate, and the getActivityContent*Position methods choose which constant bounds the content
 * area. Only the application context is cached; every other call re-reads the current activity and
 * its window flags, so results reflect the state at call time.
 */
package cn.zennozo.support.runtime.android.libmewutil;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

// get context solution
public class ContextSolution {


    /**
     * Position identifiers accepted by getActivityLocationFromPosition: values 0x00 to 0x09 name
     * vertical edges and resolve to y coordinates, and the rest name horizontal edges and resolve
     * to x coordinates.
     */
    public static final int SCREEN_TOP = 0x00;
    public static final int SCREEN_BOTTOM = 0x01;
    public static final int STATUS_BAR_TOP = 0x02;
    public static final int STATUS_BAR_BOTTOM = 0x03;
    public static final int ACTION_BAR_TOP = 0x04;
    public static final int ACTION_BAR_BOTTOM = 0x05;
    public static final int NAVIGATION_BAR_TOP = 0x06;
    public static final int NAVIGATION_BAR_BOTTOM = 0x07;
    public static final int KEYBOARD_TOP = 0x08;
    public static final int KEYBOARD_BOTTOM = 0x09;
    public static final int SCREEN_LEFT = 0x0A;
    public static final int SCREEN_RIGHT = 0x0B;
    public static final int NAVIGATION_BAR_LEFT = 0x0C;
    public static final int NAVIGATION_BAR_RIGHT = 0x0D;
    public static final int KEYBOARD_LEFT = 0x0E;
    public static final int KEYBOARD_RIGHT = 0x10;


    /**
     * Values returned by getScreenOrientation; UNKNOWN is returned when no application context is
     * found or the display rotation is not one of the four Surface constants.
     */
    public static final int ORIENTATION_UNKNOWN = -0x01;
    public static final int ORIENTATION_PORTRAIT = 0x00;
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 0x01;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 0x03;
    public static final int ORIENTATION_LANDSCAPE_LEFT = 0x02;

    /**
     * Counts the status bar as hidden when either the window's FLAG_FULLSCREEN or the decor view's
     * SYSTEM_UI_FLAG_FULLSCREEN is set; with no current activity it answers true.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean isStatusBarVisible() {
        Activity activity = getCurrentActivity();
        if (null != activity) {
            int winFlags = activity.getWindow().getAttributes().flags;
            int visiFlags = activity.getWindow().getDecorView().getWindowSystemUiVisibility();
            if ((winFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 || (visiFlags & View.SYSTEM_UI_FLAG_FULLSCREEN) !=0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the platform dimension status_bar_height through the activity's resources, whether or
     * not the bar is shown; returns 0 when there is no activity or getIdentifier returns 0 because
     * the resource is not found.
     */
    public static int getStatusBarHeight() {
        int res = 0;
        Activity activity = getCurrentActivity();
        if (null != activity) {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                res = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return res;
    }

    /**
     * Visible only when there are no hardware navigation buttons, an activity exists, and its
     * decor view lacks SYSTEM_UI_FLAG_HIDE_NAVIGATION; every other case answers false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean isNavigationBarVisible() {
        if (!hasHardwareNavigationButtons()) {
            Activity activity = getCurrentActivity();
            if (null != activity) {
                int visiFlags = activity.getWindow().getDecorView().getWindowSystemUiVisibility();
                if ((visiFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the platform dimension by bar placement: a bottom bar in landscape uses
     * navigation_bar_height_landscape, while a bottom bar in portrait and a side bar both use
     * navigation_bar_height. Returns 0 with no activity or when the resource is not found.
     */
    public static int getNavigationBarSize() {
        int res = 0;
        Activity activity = getCurrentActivity();
        if (null != activity) {
            int resourceId;
            if (isNavigationBarOnBottom()) {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    resourceId = activity.getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                } else {
                    resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                }
            } else {
                resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            }
            if (resourceId > 0) {
                res = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return res;
    }

    /**
     * Treats a permanent menu key as the sign of hardware navigation buttons; without an
     * application context it answers false, which the navigation-bar checks then treat as an
     * on-screen bar.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasHardwareNavigationButtons() {
        Context ctx = getApplicationContext();
        if (null != ctx) {
            return ViewConfiguration.get(ctx).hasPermanentMenuKey();
        }
        return false;
    }

    /**
     * A bar can move to the side only on a non-square screen whose smallestScreenWidthDp is under
     * 600; such a screen has a bottom bar only in portrait. Examples: a 1080x1920 phone gives
     * true, the same phone at 1920x1080 gives false, and a screen with sw 800 always gives true.
     * Hardware buttons or no activity also give true.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static boolean isNavigationBarOnBottom() {
        if (!hasHardwareNavigationButtons()) {
            Context ctx = getCurrentActivity();
            if (null != ctx) {
                final Resources res = ctx.getResources();
                final Configuration cfg = res.getConfiguration();
                final DisplayMetrics dm = res.getDisplayMetrics();
                boolean canMove = (dm.widthPixels != dm.heightPixels && cfg.smallestScreenWidthDp < 600);
                return (!canMove || dm.widthPixels < dm.heightPixels);
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isActionBarVisible() {
        boolean visible = true;
        Activity activity = getCurrentActivity();
        if (null != activity) {
            if (null == activity.getActionBar() || !activity.getActionBar().isShowing()) {
                visible = false;
            }
        }
        // Checked even when the platform action bar is absent or hidden, so an activity that
        // implements CompatibleActivity and is in action mode still counts as showing a bar.
        if (activity instanceof CompatibleActivity) {
            visible = visible || ((CompatibleActivity) activity).isInActionMode();
        }
        return visible;
    }

    /**
     * Resolves the theme attribute actionBarSize and converts its complex dimension to pixels with
     * the activity's display metrics. It does not check visibility, and returns 0 when there is no
     * activity or the attribute does not resolve.
     */
    public static int getActionBarHeight() {
        int res = 0;
        Activity activity = getCurrentActivity();
        if (activity != null) {
            TypedValue tv = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                res = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            }
        }
        return res;
    }

    /**
     * Chooses the content's top edge: below the action bar when one is visible, otherwise below
     * the status bar when that is visible, otherwise the screen top.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int getActivityContentTopPosition() {
        int res = SCREEN_TOP;
        if (isActionBarVisible()) {
            res = ACTION_BAR_BOTTOM;
        } else if (isStatusBarVisible()) {
            Activity activity = getCurrentActivity();
            int visiFlags = activity.getWindow().getDecorView().getWindowSystemUiVisibility();
            // Content sits below the status bar unless the window lays out behind it with both
            // LAYOUT_FULLSCREEN and LAYOUT_STABLE set.
            if ((visiFlags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0 ||
                    (visiFlags & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) == 0) {
                res = STATUS_BAR_BOTTOM;
            }
        }
        return res;
    }

    /**
     * The left edge is always the screen's left edge.
     */
    public static int getActivityContentLeftPosition() {
        return SCREEN_LEFT;
    }
    /**
     * Content ends at the navigation bar's left edge only when a visible bar sits on the side, as
     * decided by isNavigationBarOnBottom; otherwise it ends at the screen's right edge.
     */
    public static int getActivityContentRightPosition() {
        return (isNavigationBarVisible() && !isNavigationBarOnBottom()) ? NAVIGATION_BAR_LEFT : SCREEN_RIGHT;
    }

    /**
     * Chooses the content's bottom edge. A visible bottom navigation bar gives NAVIGATION_BAR_TOP,
     * a visible side bar leaves SCREEN_BOTTOM, and a hidden bar gives KEYBOARD_TOP unless both
     * layout flags are set.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int getActivityContentBottomPosition() {
        int res = SCREEN_BOTTOM;
        Activity activity = getCurrentActivity();
        if (isNavigationBarVisible()) {
            if (isNavigationBarOnBottom()) {
                if (activity != null) {
                    int winFlags = activity.getWindow().getAttributes().flags;
                    // A translucent navigation bar lets content extend behind it, so the result
                    // then stays SCREEN_BOTTOM.
                    if ((winFlags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0) {
                        res = NAVIGATION_BAR_TOP;
                    }
                } else {
                    res = NAVIGATION_BAR_TOP;
                }
            }
        } else {
            // Without an activity the flags count as none set.
            int visiFlags = activity != null ? activity.getWindow().getDecorView().getWindowSystemUiVisibility() : 0;
            if ((visiFlags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0 ||
                    (visiFlags & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) == 0) {
                res = KEYBOARD_TOP;
            }
        }
        return res;
    }

    /**
     * Display.getRealSize includes the system bars in the size; returns (0, 0) when no application
     * context is found.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Point getScreenSize() {
        Context ctx = getApplicationContext();
        if (null != ctx) {
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point res = new Point();
            display.getRealSize(res);
            return res;
        } else {
            return new Point(0, 0);
        }
    }

    /**
     * Turns a position constant into a pixel coordinate, measured from the screen's top edge for
     * vertical positions and from its left edge for horizontal ones. Example: with the status bar
     * visible at 63 px and the action bar visible at 147 px, ACTION_BAR_BOTTOM gives 63 + 147 =
     * 210. STATUS_BAR_TOP and any value not listed stay 0.
     */
    public static int getActivityLocationFromPosition(int from) {
        int res = 0;
        switch (from) {
            case SCREEN_TOP: res = 0; break;
            case SCREEN_BOTTOM: res = getScreenSize().y; break;
            case STATUS_BAR_BOTTOM: res = isStatusBarVisible() ? getStatusBarHeight() : 0; break;
            case ACTION_BAR_TOP: res = isStatusBarVisible() ? getStatusBarHeight() : 0; break;
            case ACTION_BAR_BOTTOM:
                res = 0;
                if (isStatusBarVisible()) {
                    res += getStatusBarHeight();
                }
                if (isActionBarVisible()) {
                    res += getActionBarHeight();
                }
                break;
            // On a 1920 px tall screen with a visible 126 px bottom bar this gives 1920 - 126 =
            // 1794, or 1920 when the bar is hidden. For a side bar the case leaves 0.
            case NAVIGATION_BAR_TOP:
                if (isNavigationBarOnBottom()) {
                    if (isNavigationBarVisible()) {
                        res = getScreenSize().y - getNavigationBarSize();
                    } else {
                        res = getScreenSize().y;
                    }
                } break;
            case NAVIGATION_BAR_BOTTOM: res = getScreenSize().y; break;
            case KEYBOARD_TOP: res = getKeyboardFrame().top; break;
            case KEYBOARD_BOTTOM: res = getKeyboardFrame().bottom; break;

            case SCREEN_LEFT: res = 0; break;
            case SCREEN_RIGHT: res = getScreenSize().x; break;
            // For a visible side bar this is the screen width minus the bar size, for example 1920
            // - 126 = 1794, or the full width when the bar is hidden. For a bottom bar the result
            // is 0.
            case NAVIGATION_BAR_LEFT: res = !isNavigationBarOnBottom() ?
                    (isNavigationBarVisible() ? getScreenSize().x - getNavigationBarSize() : getScreenSize().x) : 0;  break;
            case NAVIGATION_BAR_RIGHT: res = getScreenSize().x; break;
            case KEYBOARD_LEFT: res = getKeyboardFrame().left; break;
            case KEYBOARD_RIGHT: res = getKeyboardFrame().right; break;
        }
        return res;
    }

    /**
     * Estimates the keyboard rectangle from the full screen width down to the screen bottom,
     * excluding whichever edge a visible navigation bar occupies. It needs a current activity.
     */
    public static Rect getKeyboardFrame() {
        Activity activity = getCurrentActivity();
        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Rect outRect = new Rect();
        final View decorView = activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(outRect);

        final Rect res = new Rect();
        res.left = 0;
        // The keyboard is taken to start where the window's visible display frame ends, so top
        // equals that frame's bottom edge.
        res.top = outRect.bottom;
        Point screenSize = getScreenSize();
        // A bottom bar shortens the frame's height and a side bar shortens its width, each by
        // getNavigationBarSize.
        if (isNavigationBarVisible()) {
            if (isNavigationBarOnBottom()) {
                res.right = screenSize.x;
                res.bottom = screenSize.y - getNavigationBarSize();
            } else {
                res.right = screenSize.x - getNavigationBarSize();
                res.bottom = screenSize.y;
            }
        } else {
            res.right = screenSize.x;
            res.bottom = screenSize.y;
        }
        return res;
    }

    /**
     * Decides landscape versus portrait from the real display size rather than the rotation alone,
     * then splits each by rotation. ROTATION_0 and ROTATION_90 map to LANDSCAPE_LEFT or PORTRAIT;
     * ROTATION_180 and ROTATION_270 map to LANDSCAPE_RIGHT or PORTRAIT_UPSIDE_DOWN.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getScreenOrientation() {
        Context ctx = getApplicationContext();
        int res = ORIENTATION_LANDSCAPE_LEFT;
        if (null != ctx) {
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            Point realSize = new Point();
            display.getRealSize(realSize);
            if (realSize.x > realSize.y) {
                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        res = ORIENTATION_LANDSCAPE_LEFT;
                        break;
                    case Surface.ROTATION_180:
                        res = ORIENTATION_LANDSCAPE_RIGHT;
                        break;
                    case Surface.ROTATION_270:
                        res = ORIENTATION_LANDSCAPE_RIGHT;
                        break;
                    default:
                        res = ORIENTATION_UNKNOWN;
                }

            } else {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        res = ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                        res = ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_180:
                        res = ORIENTATION_PORTRAIT_UPSIDE_DOWN;
                        break;
                    case Surface.ROTATION_270:
                        res = ORIENTATION_PORTRAIT_UPSIDE_DOWN;
                        break;
                    default:
                        res = ORIENTATION_UNKNOWN;
                }
            }
        } else {
            res = ORIENTATION_UNKNOWN;
        }
        return res;
    }

    /**
     * Returns the default display's density factor, where 3.0 means 3 pixels per
     * density-independent pixel, or 1 when no application context is found.
     */
    public static float getScreenScale() {
        Context ctx = getApplicationContext();
        float res = 1;
        if (ctx != null) {
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            res = outMetrics.density;
        }
        return res;
    }



    /**
     * Set after the first successful reflective lookup. While lookups fail it stays null, and the
     * next call tries again.
     */
    private static Context applicationContext;

    /**
     * Invokes the static ActivityThread.currentApplication by reflection. The four reflection
     * exceptions are swallowed and give null, which callers here and in StorageSolution treat as
     * having no context.
     */
    public static Context getApplicationContext() {
        if (null != applicationContext) {
            return applicationContext;
        }
        Context ret = null;
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            Application app = (Application) method.invoke(null, (Object[]) null);
            applicationContext = app.getApplicationContext();
            ret = applicationContext;
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        } catch (NoSuchMethodException ignored) {
        } catch (ClassNotFoundException ignored) {
        }
        return ret;
    }

    /**
     * Same as getCurrentActivity(true), so a paused activity is returned when none is resumed.
     */
    public static Activity getCurrentActivity() {
        return getCurrentActivity(true);
    }

    /**
     * Reads ActivityThread's mActivities map by reflection and returns the activity of the first
     * record whose paused field is false. If none is resumed, it returns the first record's
     * activity when fallbackInUi is set, or null otherwise. Any reflection failure throws Error
     * rather than returning null.
     */
    public static Activity getCurrentActivity(boolean fallbackInUi) {
        Class activityThreadClass;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
        } catch (ClassNotFoundException exception) {
            throw new Error("Impossible");
        }

        Object activityThread;
        try {
            activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        } catch (IllegalAccessException exception) {
            throw new Error("Impossible");
        } catch (InvocationTargetException exception) {
            throw new Error("Impossible");
        } catch (NoSuchMethodException exception) {
            throw new Error("Impossible");
        }

        Field activitiesField;
        try {
            activitiesField = activityThreadClass.getDeclaredField("mActivities");
        } catch (NoSuchFieldException exception) {
            throw new Error("Impossible");
        }
        // setAccessible lets the reflective read succeed whatever the field's declared access.
        activitiesField.setAccessible(true);

        Map activities;
        try {
            activities = (Map)activitiesField.get(activityThread);
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
            throw new Error("Impossible");
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new Error("Impossible");
        }

        Collection<Object> activityRecords = activities.values();
        // first activity found, used as a fallback when none is resumed
        Activity paused = null;
        for (Object activityRecord: activityRecords) {
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField;
            try {
                pausedField = activityRecordClass.getDeclaredField("paused");
            } catch (NoSuchFieldException exception) {
                throw new Error("Impossible");
            }
            pausedField.setAccessible(true);
            try {
                // The activity is read when the record is resumed or when no fallback has been
                // chosen yet, so the fallback is the first record in map iteration order.
                if (!pausedField.getBoolean(activityRecord) || paused == null) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity)activityField.get(activityRecord);
                    if (paused == null) {
                        paused = activity;
                    }
                    if (!pausedField.getBoolean(activityRecord)) {
                        return activity;
                    }
                }
            } catch (IllegalAccessException exception) {
                throw new Error("Impossible");
            } catch (NoSuchFieldException exception) {
                throw new Error("Impossible");
            }
        }
        return fallbackInUi ? paused : null;
    }

    /**
     * 可以让 Activity 实现这个接口，从而获取其何时进入了action mode
     */
    public interface CompatibleActivity {
        /**
         * When this returns true, isActionBarVisible reports a visible bar even if the platform
         * action bar is hidden.
         */
        boolean isInActionMode();
    }
}
