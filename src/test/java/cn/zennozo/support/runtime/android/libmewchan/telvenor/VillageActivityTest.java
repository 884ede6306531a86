/*
 * Drives the launch activity under Robolectric and checks what reaches the script and what the
 * VillageView shows. A helper registers an event receiver through the script's own Java bridge,
 * with js.callFunction imported so that events delivered to the script land in a synchronized
 * list. names() drains that list, so each assertion sees only the events since the last drain.
 * Other tests cover keyboard frames in scaled units, orientation changes, the order and fade of
 * launch-screen children, a package copy with its own configuration, and how FlexibleLayoutHelper
 * shares out a size change.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.zennozo.androidchan.Activity;
import cn.zennozo.support.runtime.android.libmewchan.core.Script;
import cn.zennozo.support.runtime.android.libmewchan.core.Thread;
import cn.zennozo.support.runtime.android.libmewchan.core.WrapperFunction;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;
import cn.zennozo.support.runtime.android.libmewutil.ContextSolution;
import cn.zennozo.support.runtime.android.libmewutil.StorageSolution;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VillageActivityTest {

    /**
     * Named in the rewritten configuration, so the test can tell that the configured class was
     * built instead of the stock one.
     */
    public static class OwnLoadingView extends LoadingView {
        public OwnLoadingView(Context context) {
            super(context);
        }
    }

    /**
     * Synchronized because the receiver may add events from the script's thread while the test
     * reads and clears them.
     */
    private final List<Map<?, ?>> events = Collections.synchronizedList(new ArrayList<Map<?, ?>>());

    /** Plays the script: on the app's Telvenor thread it registers an event receiver. */
    private void registerReceiver() throws Exception {
        // Finds the script thread for the android.chan copy under the home path.
        final Thread thread = Script.threadFor(StorageSolution.getHomePath("resource/res/raw/android.chan"));
        Script.on(thread, () -> {
            // Imported on that thread so that calls into the script function arrive here; the
            // second argument is the list of event maps.
            thread.importFunction("js.callFunction", new WrapperFunction(arguments -> {
                for (Object event : (List<?>) arguments.get(1)) {
                    events.add((Map<?, ?>) event);
                }
                return null;
            }));
            // Gets the current Telvenor and registers the receiver by its script name, marked
            // !jsFunction, so events follow the same bridge a real script uses.
            Object telvenor = Script.mew("java.invokeMethod", Script.mew("java.getClass", Telvenor.class.getName()),
                    "getCurrentTelvenor", Collections.emptyList());
            return Script.mew("java.invokeMethod", telvenor, "registerEventReceiver",
                    Arrays.asList(CollectionSolution.generateMap("!jsFunction", "receiver")));
        });
    }

    private List<Object> names() {
        List<Object> names = new ArrayList<>();
        for (Map<?, ?> event : events) {
            // Strips the shared prefix so lists compare by short names; the clear below starts the
            // next batch empty.
            names.add(((String) event.get("event")).replace("android.application.", ""));
        }
        events.clear();
        return names;
    }

    @Before
    public void newProcess() throws ReflectiveOperationException {
        // A fresh process for each test keeps script threads and receivers from earlier tests out.
        Script.newProcess();
    }

    private static VillageView villageView(android.app.Activity activity) {
        // The VillageView is the content view's first child.
        return (VillageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void appEventsReachTheScriptInOrder() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // These key events come before any receiver exists; the assertion below shows they were
        // held and delivered, in order, after the launch events.
        activity.onBackPressed();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Lets posted work on the main looper run for 100 ms of looper time before the receiver
        // registers.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        registerReceiver();
        assertEquals(Arrays.asList("willFinishLaunching", "didFinishLaunching", "willEnterForeground", "didBecomeActive",
                "wantToGoBackward", "wantToListActions"), names());

        activity.onActionModeStarted(null);
        // While action mode runs, the action bar counts as visible.
        assertTrue(ContextSolution.isActionBarVisible());
        activity.onActionModeFinished(null);
        activity.onLowMemory();
        // Restarting a stopped activity yields willReenterForeground before the usual
        // willEnterForeground and didBecomeActive.
        controller.pause().stop().restart().resume();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("didStartActionMode", "didFinishActionMode", "didReceiveMemoryWarning",
                "willResignActive", "didEnterBackground", "willReenterForeground", "willEnterForeground", "didBecomeActive",
                "willResignActive", "didEnterBackground", "willTerminate"), names());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void keyboardFramesAreReportedInScaledUnits() throws Exception {
        // At xhdpi the 640x940-pixel screen is 320x470 units. The keyboard is read from how far
        // the display falls short of 940: 540 pixels gives a 400-pixel keyboard, and 740 gives 200
        // pixels, which is y 370 and height 100 in units.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        registerReceiver();
        // Drops the events from setup so the batches below hold only keyboard events.
        names();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        View decorView = activity.getWindow().getDecorView();

        display.setHeight(540);
        // Keyboard changes are picked up on global layout, so each height change is followed by a
        // dispatch.
        decorView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList("willShowKeyboard", "willChangeKeyboardFrame", "didChangeKeyboardFrame", "didShowKeyboard"), names());

        display.setHeight(740);
        decorView.getViewTreeObserver().dispatchOnGlobalLayout();
        // A second layout at the same height reports nothing more.
        decorView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList("willChangeKeyboardFrame", "didChangeKeyboardFrame"), names());

        display.setHeight(940);
        decorView.getViewTreeObserver().dispatchOnGlobalLayout();
        // Copied before names() clears the list, so the frames can be inspected afterwards.
        List<Map<?, ?>> hiding = new ArrayList<>(events);
        assertEquals(Arrays.asList("willHideKeyboard", "willChangeKeyboardFrame", "didChangeKeyboardFrame", "didHideKeyboard"), names());
        // The old frame is the 740-pixel state: 740/2=370 for y and (940-740)/2=100 for height;
        // the new frame sits at 940/2=470 with no height.
        assertEquals(CollectionSolution.generateMap("origin", CollectionSolution.generateMap("x", 0, "y", 370),
                "size", CollectionSolution.generateMap("width", 320, "height", 100)), hiding.get(1).get("oldKeyboardFrame"));
        assertEquals("none", hiding.get(1).get("animationEasing"));
        assertEquals(CollectionSolution.generateMap("origin", CollectionSolution.generateMap("x", 0, "y", 470),
                "size", CollectionSolution.generateMap("width", 320, "height", 0)), hiding.get(2).get("keyboardFrame"));
    }

    @Test
    public void orientationEventsOnlyOnAChange() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        registerReceiver();
        names();
        // Each call below changes only the orientation of a copy of the current configuration.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(configuration);
        activity.onConfigurationChanged(configuration);
        configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(configuration);
        configuration.orientation = Configuration.ORIENTATION_UNDEFINED;
        activity.onConfigurationChanged(configuration);
        // Each change is told twice, before and after, with the old and new codes.
        List<Object> changes = new ArrayList<>();
        for (Map<?, ?> event : events) {
            if (((String) event.get("event")).endsWith("ChangeStatusBarOrientation")) {
                changes.add(Arrays.asList(event.get("oldStatusBarOrientation"), event.get("newStatusBarOrientation")));
            }
        }
        // Portrait is code 0, landscape 2 and undefined -1; the repeated landscape call adds no
        // pair.
        assertEquals(Arrays.asList(Arrays.asList(0, 2), Arrays.asList(0, 2), Arrays.asList(2, 0), Arrays.asList(2, 0),
                Arrays.asList(0, -1), Arrays.asList(0, -1)), changes);
        // Clears the list; the same undefined orientation sent again must report nothing.
        names();
        activity.onConfigurationChanged(configuration);
        assertTrue(names().isEmpty());
    }

    @Test
    public void scriptedSubviewsStayUnderTheLaunchScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VillageView villageView = villageView(activity);
        View subview = new View(activity);
        // An added subview goes beneath the loading view and the launch screen rather than on top.
        villageView.addView(subview);
        assertSame(subview, villageView.getChildAt(0));
        assertSame(villageView.getLoadingView(), villageView.getChildAt(1));
        // Child 3 is the 208-pixel logo, centred in the 320-pixel width at (320-208)/2=56.
        View logo = villageView.getChildAt(3);
        assertEquals(208, logo.getWidth());
        assertEquals((320 - 208) / 2, logo.getLeft());

        subview.layout(10, 10, 110, 60);
        // Factors {0,1,1,0} put the logo against the left and bottom edges.
        villageView.getLoadingView().setLocationFactors(new float[] {0, 1, 1, 0});
        // Growing from 320x470 to 640x940 doubles the subview's frame, from 10,10,110,60 to
        // 20,20,220,120.
        villageView.layout(0, 0, 640, 940);
        assertEquals(Arrays.asList(20, 20, 220, 120), Arrays.asList(subview.getLeft(), subview.getTop(), subview.getRight(), subview.getBottom()));
        assertEquals(0, logo.getLeft());
        assertEquals(940, logo.getBottom());

        // After 700 ms of looper time the stock logo and loading view are hidden and the loading
        // view is not playing.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(0, logo.getAlpha(), 0);
        assertEquals(0, villageView.getLoadingView().getAlpha(), 0);
        assertFalse(villageView.getLoadingView().isPlaying());

        // An orientation set on the view is passed on to the activity as its requested
        // orientation.
        villageView.setSupportedInterfaceOrientations(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void configurationChoosesLoadingViewColoursAndLogoPosition() throws Exception {
        // The same package with another configuration.
        String sourceDir = ContextSolution.getApplicationContext().getApplicationInfo().sourceDir;
        // Builds a copy of the package in which only res/raw/androidchan.json is replaced.
        File configured = File.createTempFile("configured", ".ap_");
        try (ZipFile original = new ZipFile(sourceDir); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(configured))) {
            for (ZipEntry entry : Collections.list(original.entries())) {
                if (!entry.getName().equals("res/raw/androidchan.json")) {
                    ZipEntry copy = new ZipEntry(entry);
                    // A copied entry may compress to a different size, so its stored compressed
                    // size is cleared; ZipOutputStream would otherwise reject the mismatch.
                    copy.setCompressedSize(-1);
                    zip.putNextEntry(copy);
                    original.getInputStream(entry).transferTo(zip);
                }
            }
            zip.putNextEntry(new ZipEntry("res/raw/androidchan.json"));
            // The configuration names OwnLoadingView, red for normal, blue for error, and logo
            // weights x [0,1] and y [3,1].
            zip.write(("{\"loadingView\": {\"class\": \"" + OwnLoadingView.class.getName() + "\","
                    + " \"normalColor\": {\"red\": 1, \"green\": 0, \"blue\": 0}, \"errorColor\": {\"blue\": 1, \"red\": 0, \"green\": 0}},"
                    + " \"logoPosition\": {\"x\": [0, 1], \"y\": [3, 1]}}").getBytes("UTF-8"));
        }
        // Pointing sourceDir at the copy makes the activity built here see the new configuration;
        // finally restores the original for later tests.
        ContextSolution.getApplicationContext().getApplicationInfo().sourceDir = configured.getPath();
        VillageView villageView;
        try {
            villageView = villageView(Robolectric.buildActivity(Activity.class).setup().get());
        } finally {
            ContextSolution.getApplicationContext().getApplicationInfo().sourceDir = sourceDir;
        }
        assertTrue(villageView.getLoadingView() instanceof OwnLoadingView);
        assertEquals(Color.RED, villageView.getNormalColor());
        assertEquals(Color.BLUE, villageView.getErrorColor());
        // The x and y weight pairs join into one factor array, x first.
        assertTrue(Arrays.equals(new float[] {0, 1, 3, 1}, villageView.getLoadingView().getLocationFactors()));
        // The configured loading view takes the stock one's place: hidden under the launch screen until the fade.
        LoadingView loadingView = villageView.getLoadingView();
        assertSame(loadingView, villageView.getChildAt(0));
        assertEquals(0, loadingView.getAlpha(), 0);
        assertFalse(loadingView.isPlaying());
        View logo = villageView.getChildAt(villageView.getChildCount() - 1);
        assertEquals(0, logo.getLeft());
        // The top is the free height split 3:1, (470-208)*3/4=196.5, rounded to 197; an x weight
        // of 0 before the logo puts it at the left.
        assertEquals(Math.round((470 - 208) * 0.75f), logo.getTop());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // Unlike the stock case, the configured loading view ends the fade shown and playing.
        assertEquals(1, loadingView.getAlpha(), 0);
        assertTrue(loadingView.isPlaying());
    }

    @Test
    public void flexibleLayoutSplitsTheChangeAmongFlexibleParts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> subviews = new ArrayList<>();
        // Three subviews share one frame but differ in flags: flexible width and top margin;
        // flexible left and bottom margins and height; none.
        for (final int flags : new int[] {FlexibleLayoutHelper.FLEXIBLE_WIDTH | FlexibleLayoutHelper.FLEXIBLE_TOP_MARGIN,
                FlexibleLayoutHelper.FLEXIBLE_LEFT_MARGIN | FlexibleLayoutHelper.FLEXIBLE_BOTTOM_MARGIN | FlexibleLayoutHelper.FLEXIBLE_HEIGHT,
                FlexibleLayoutHelper.FLEXIBLE_NONE}) {
            // A local class in each loop pass captures that pass's flags.
            class Flexible extends View implements FlexibleLayoutHelper.FlexibleLayoutSubview {
                Flexible() {
                    super(activity);
                }

                public int getFlexibleLayoutParameters() {
                    return flags;
                }
            }
            View view = new Flexible();
            view.layout(20, 30, 80, 70);
            subviews.add(view);
        }
        // The parent goes from 100x100 to 200x150, so there are 100 pixels across and 50 down to
        // share among each subview's flexible parts.
        FlexibleLayoutHelper.layout(200, 150, 100, 100, subviews);
        // First subview: width alone takes the 100, growing from 60 to 160; top margin alone takes
        // the 50, growing from 30 to 80.
        assertEquals(Arrays.asList(20, 80, 180, 120), Arrays.asList(subviews.get(0).getLeft(), subviews.get(0).getTop(),
                subviews.get(0).getRight(), subviews.get(0).getBottom()));
        // Second subview: the left margin takes all 100 across; down, height 40 and bottom margin
        // 30 share 50 by size, so height gains 50*40/70, about 28.6, kept as 28, and the bottom is
        // 98.
        assertEquals(Arrays.asList(120, 30, 180, 98), Arrays.asList(subviews.get(1).getLeft(), subviews.get(1).getTop(),
                subviews.get(1).getRight(), subviews.get(1).getBottom()));
        // With no flexible parts the frame stays as it was.
        assertEquals(Arrays.asList(20, 30, 80, 70), Arrays.asList(subviews.get(2).getLeft(), subviews.get(2).getTop(),
                subviews.get(2).getRight(), subviews.get(2).getBottom()));
    }
}
