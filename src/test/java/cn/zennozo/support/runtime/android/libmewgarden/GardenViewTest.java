/*
 * Tests GardenView inside a launched activity: browsing a page with and without the loading view,
 * the ready sound, turning the loading view into a retry button after a failed load, stopping it
 * when the view leaves its window, and letting touches through when transparent. open() builds the
 * view and keeps its web view and loading view in fields; page() makes file URLs that can be left
 * missing at first.
 */
package cn.zennozo.support.runtime.android.libmewgarden;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.zennozo.androidchan.Activity;
import cn.zennozo.support.runtime.android.libmewchan.core.Script;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.LoadingView;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.VillageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GardenViewTest {

    /**
     * The garden's first child, used as its web view.
     */
    private View webView;
    private LoadingView loadingView;

    /** Builds the view as the script does, on the running activity, with a short loading loop. */
    private GardenView open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GardenView garden = new GardenView();
        ((VillageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).addView(garden);
        // Lays the garden out at the 320x470 screen size so its children get a size.
        garden.layout(0, 0, 320, 470);
        webView = garden.getChildAt(0);
        loadingView = garden.getLoadingView();
        // A zero duration makes loops end at once, so the waits below resolve quickly.
        loadingView.setDuration(0);
        return garden;
    }

    private static String page(String name, boolean exists) throws Exception {
        File file = new File(Files.createTempDirectory("garden").toFile(), name);
        // Leaving the file unwritten gives a URL that fails to load until the test writes it.
        if (exists) {
            Files.write(file.toPath(), "<p>garden</p>".getBytes("UTF-8"));
        }
        return file.toURI().toString();
    }

    @Test
    public void browseShowsTheLoadingViewThenRevealsThePageAtALoopEnd() throws Exception {
        final List<Object> sounds = new ArrayList<>();
        // Records each media source the player prepares, so one entry marks the ready sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        final GardenView garden = open();
        garden.setPlayReadySound(true);
        String url = page("page.html", true);
        final float[] atLoop = {0, 1};
        // Samples both alphas at a loop end: the loading view is shown and the web view hidden
        // while the page waits.
        loadingView.addListenerForNextLoop((view, times) -> {
            atLoop[0] = view.getAlpha();
            atLoop[1] = webView.getAlpha();
        });
        garden.browse(url, true);

        // The loading view loops in front of the faded web view, then the page is revealed with the ready sound.
        Script.waitFor(() -> sounds.size() == 1);
        assertEquals(1, atLoop[0], 0);
        assertEquals(0, atLoop[1], 0);
        assertEquals(url, garden.getURL());
        Script.waitFor(() -> webView.getAlpha() == 1 && loadingView.getAlpha() == 0 && !loadingView.isPlaying());

        // Browsing with false skips the loading view; once the looper idles, the page is shown
        // straight away.
        garden.browse(page("next.html", true), false);
        ShadowLooper.idleMainLooper();
        assertTrue(garden.getURL().endsWith("next.html"));
        assertEquals(1, webView.getAlpha(), 0);
        assertEquals(0, loadingView.getAlpha(), 0);
    }

    @Test
    public void aLoadErrorTurnsTheLoadingViewIntoARetryButton() throws Exception {
        GardenView garden = open();
        // A loading view set in place of the stock one is shown and laid out, and serves as the retry button.
        loadingView = new LoadingView(garden.getContext());
        // A new loading view with zero duration replaces the stock one; setting it adds it to the
        // garden and lays it out at full width.
        loadingView.setDuration(0);
        garden.setLoadingView(loadingView);
        assertSame(garden, loadingView.getParent());
        assertEquals(320, loadingView.getWidth());
        String url = page("later.html", false);
        garden.browse(url, true);
        // On a failed load the loading view becomes clickable and switches to the error colour,
        // and the web view stays hidden.
        Script.waitFor(loadingView::isClickable);
        assertEquals(Color.argb(255, 219, 90, 93), loadingView.getColor());
        assertEquals(0, webView.getAlpha(), 0);
        // A new error colour also reaches a loading view that is already in error.
        garden.setErrorColor(Color.BLACK);
        Script.waitFor(() -> loadingView.getColor() == Color.BLACK);

        // Writing the page makes the retry succeed; the click drops clickability and goes back to
        // the normal colour.
        Files.write(new File(new java.net.URI(url)).toPath(), "<p>garden</p>".getBytes("UTF-8"));
        assertTrue(loadingView.performClick());
        assertFalse(loadingView.isClickable());
        assertEquals(Color.argb(255, 50, 184, 173), loadingView.getColor());
        Script.waitFor(() -> webView.getAlpha() == 1 && loadingView.getAlpha() == 0);

        // Taken out of its window, the view stops a loading view that plays.
        garden.browse(page("gone.html", false), true);
        // Waits until the failing page has the loading view playing; the removal below must then
        // stop it.
        Script.waitFor(loadingView::isPlaying);
        ((ViewGroup) garden.getParent()).removeView(garden);
        assertFalse(loadingView.isPlaying());
    }

    @Test
    public void touchesPassThroughWhileTransparent() {
        GardenView garden = open();
        MotionEvent touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertTrue(garden.dispatchTouchEvent(touch));
        // At alpha 0 the garden declines the touch, so dispatch reports it unhandled.
        garden.setAlpha(0);
        assertFalse(garden.dispatchTouchEvent(touch));
    }
}
