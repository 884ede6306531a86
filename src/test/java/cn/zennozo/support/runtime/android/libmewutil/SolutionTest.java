/*
 * Tests ContextSolution and StorageSolution against a Robolectric app. Each test starts a new
 * script process and pretends a permanent menu key, which keeps the navigation bar hidden until a
 * test clears it; the status bar height is read from the platform dimension. Position codes name
 * screen and bar edges, and locations() turns a list of them into pixel coordinates for the
 * running activity.
 */
package cn.zennozo.support.runtime.android.libmewutil;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import cn.zennozo.support.runtime.android.libmewchan.core.Script;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.VillageActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowViewConfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SolutionTest {

    /**
     * Status bar height in pixels from the system dimension, used as the expected top of content.
     */
    private int statusBar;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        Script.newProcess();
        // With a menu key present the navigation bar counts as hidden; tests turn the key off to
        // bring the bar in.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        Context context = RuntimeEnvironment.getApplication();
        statusBar = context.getResources().getDimensionPixelSize(
                context.getResources().getIdentifier("status_bar_height", "dimen", "android"));
    }

    private static int[] locations(int... positions) {
        int[] result = new int[positions.length];
        for (int i = 0; i < positions.length; i++) {
            // Each code resolves against the current activity, so the result follows its bars and
            // flags at call time.
            result[i] = ContextSolution.getActivityLocationFromPosition(positions[i]);
        }
        return result;
    }

    @Test
    public void screenAndSystemBarsOfTheCurrentActivity() {
        // Without an activity the content ends at the keyboard's top.
        assertEquals(ContextSolution.KEYBOARD_TOP, ContextSolution.getActivityContentBottomPosition());
        // Launching the activity makes it the current one for ContextSolution.
        Activity activity = Robolectric.buildActivity(cn.zennozo.androidchan.Activity.class).setup().get();
        assertSame(activity, ContextSolution.getCurrentActivity());
        assertSame(activity.getApplicationContext(), ContextSolution.getApplicationContext());
        assertTrue(statusBar > 0);
        assertTrue(ContextSolution.isStatusBarVisible());
        assertEquals(statusBar, ContextSolution.getStatusBarHeight());
        assertFalse(ContextSolution.isActionBarVisible());
        assertFalse(ContextSolution.isNavigationBarVisible());
        // The default Robolectric screen is 320x470 at scale 1, and the hidden keyboard's top is
        // the screen bottom.
        assertEquals(320, ContextSolution.getScreenSize().x);
        assertEquals(470, ContextSolution.getScreenSize().y);
        assertEquals(1, ContextSolution.getScreenScale(), 0);
        assertEquals(ContextSolution.ORIENTATION_PORTRAIT, ContextSolution.getScreenOrientation());
        assertEquals(470, ContextSolution.getKeyboardFrame().top);

        assertEquals(ContextSolution.STATUS_BAR_BOTTOM, ContextSolution.getActivityContentTopPosition());
        assertEquals(ContextSolution.SCREEN_LEFT, ContextSolution.getActivityContentLeftPosition());
        assertEquals(ContextSolution.SCREEN_RIGHT, ContextSolution.getActivityContentRightPosition());
        assertEquals(ContextSolution.KEYBOARD_TOP, ContextSolution.getActivityContentBottomPosition());
        // Content runs from below the status bar to the keyboard top: statusBar, 0, 320, 470.
        assertArrayEquals(new int[] {statusBar, 0, 320, 470}, locations(ContextSolution.getActivityContentTopPosition(),
                ContextSolution.getActivityContentLeftPosition(), ContextSolution.getActivityContentRightPosition(),
                ContextSolution.getActivityContentBottomPosition()));

        // Full screen hides the status bar, so content starts at the screen top.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(ContextSolution.isStatusBarVisible());
        assertEquals(ContextSolution.SCREEN_TOP, ContextSolution.getActivityContentTopPosition());
    }

    @Test
    public void positionCodesGiveLocations() {
        VillageActivity activity = Robolectric.buildActivity(cn.zennozo.androidchan.Activity.class).setup().get();
        // With no action bar, navigation bar or keyboard those edges collapse: the action bar
        // bottom equals the status bar bottom, navigation and keyboard tops and bottoms are all
        // 470, and left and right edges are 0 and 320.
        assertArrayEquals(new int[] {0, 470, 0, statusBar, statusBar, 470, 470, 470, 470, 0, 320, 0, 320, 0, 320},
                locations(ContextSolution.SCREEN_TOP, ContextSolution.SCREEN_BOTTOM, ContextSolution.STATUS_BAR_TOP,
                        ContextSolution.STATUS_BAR_BOTTOM, ContextSolution.ACTION_BAR_BOTTOM, ContextSolution.NAVIGATION_BAR_TOP,
                        ContextSolution.NAVIGATION_BAR_BOTTOM, ContextSolution.KEYBOARD_TOP, ContextSolution.KEYBOARD_BOTTOM,
                        ContextSolution.SCREEN_LEFT, ContextSolution.SCREEN_RIGHT, ContextSolution.NAVIGATION_BAR_LEFT,
                        ContextSolution.NAVIGATION_BAR_RIGHT, ContextSolution.KEYBOARD_LEFT, ContextSolution.KEYBOARD_RIGHT));

        // An activity in action mode shows a bar under the status bar.
        activity.onActionModeStarted(null);
        assertEquals(ContextSolution.ACTION_BAR_BOTTOM, ContextSolution.getActivityContentTopPosition());
        assertEquals(statusBar + ContextSolution.getActionBarHeight(), ContextSolution.getActivityLocationFromPosition(ContextSolution.ACTION_BAR_BOTTOM));
        assertTrue(ContextSolution.getActionBarHeight() > 0);

        // Without hardware buttons the navigation bar shows at the bottom and the content ends above it.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        // Read after the menu key is gone, so this is the size of the now visible bar.
        int navigationBar = ContextSolution.getNavigationBarSize();
        assertTrue(ContextSolution.isNavigationBarVisible());
        assertTrue(navigationBar > 0);
        assertEquals(ContextSolution.NAVIGATION_BAR_TOP, ContextSolution.getActivityContentBottomPosition());
        // The bar takes navigationBar pixels at the bottom, the keyboard bottom moves up with it,
        // and the bar starts at the left edge.
        assertArrayEquals(new int[] {470 - navigationBar, 470 - navigationBar, 0},
                locations(ContextSolution.NAVIGATION_BAR_TOP, ContextSolution.KEYBOARD_BOTTOM, ContextSolution.NAVIGATION_BAR_LEFT));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void wideScreenIsLandscapeWithItsScale() {
        // 640x360 dp at xhdpi is 1280x720 pixels with scale 2.
        Robolectric.buildActivity(cn.zennozo.androidchan.Activity.class).setup();
        assertEquals(2, ContextSolution.getScreenScale(), 0);
        assertEquals(ContextSolution.ORIENTATION_LANDSCAPE_LEFT, ContextSolution.getScreenOrientation());
        assertTrue(ContextSolution.isNavigationBarOnBottom());
        // Losing the menu key moves the bar off the bottom; in this landscape it sits at the
        // right, so content ends at its left edge, 1280 minus its size.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        assertFalse(ContextSolution.isNavigationBarOnBottom());
        assertEquals(ContextSolution.NAVIGATION_BAR_LEFT, ContextSolution.getActivityContentRightPosition());
        assertEquals(1280 - ContextSolution.getNavigationBarSize(), ContextSolution.getActivityLocationFromPosition(ContextSolution.NAVIGATION_BAR_LEFT));
        // Turned half round, it is the other landscape, told apart from portrait.
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        assertEquals(0x03, ContextSolution.getScreenOrientation());
    }

    @Test
    public void storagePathsAndPackageResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String home = context.getApplicationInfo().dataDir;
        // Home is the app's data directory; paths under it are normalised, dropping doubled
        // slashes, dot parts, a .. with its parent, and the trailing slash.
        assertEquals(home, StorageSolution.getHomePath());
        assertEquals(home + "/a/b/d", StorageSolution.getHomePath("a//b/./c/../d/"));
        assertEquals(home + "/document/notes.txt", StorageSolution.getDocumentPath("notes.txt"));
        assertEquals(home + "/library", StorageSolution.getLibraryPath());
        assertEquals(context.getCacheDir().getPath() + "/tmp/x", StorageSolution.getTemporaryPath("x"));
        // Absolute resource paths pass unchanged; relative ones are joined to the package path in
        // sourceDir.
        assertEquals("/etc/x", StorageSolution.getResourcePath("/etc/x"));
        assertEquals(context.getApplicationInfo().sourceDir + "/mascot.chan", StorageSolution.getResourcePath("mascot.chan"));
        assertTrue(StorageSolution.getPackageResource("res/raw/androidchan.json").contains("\"logoPosition\""));

        // The leading slash is dropped, and the package entry is copied byte for byte under
        // home/resource.
        String copied = StorageSolution.ensureResourceOutside("/res/raw/android.chan");
        assertEquals(home + "/resource/res/raw/android.chan", copied);
        try (InputStream in = StorageSolution.getPackageInputStream("res/raw/android.chan")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(copied).toPath()));
        }
        // Copying a folder brings its two entries out and returns the outside folder.
        String folder = StorageSolution.ensureResourcesOutside("res/raw");
        assertEquals(Arrays.asList("android.chan", "androidchan.json"), Arrays.asList(new File(folder).list()).stream().sorted().collect(java.util.stream.Collectors.toList()));

        assertTrue(StorageSolution.makeDirectory(home + "/resource/made/deep"));
        // Fails where a file already stands at the path.
        assertFalse(StorageSolution.makeDirectory(copied));
        assertTrue(StorageSolution.deleteFile(new File(home + "/resource")));
        assertFalse(new File(home + "/resource").exists());
        // Deleting a path that is already gone still reports success.
        assertTrue(StorageSolution.deleteFile(new File(home + "/resource")));
    }
}
