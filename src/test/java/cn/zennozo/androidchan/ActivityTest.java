/*
 * Checks the app's launch sequence on Robolectric's paused main looper. Right after setup, the
 * village view shows its logo fully opaque while the loading view is transparent and idle. After
 * 100 ms of looper time the chan script exists at its home path and a script thread runs it. After
 * 500 ms more the logo has faded to 0 and the loading animation is fully shown and playing.
 */
package cn.zennozo.androidchan;

import android.view.View;
import android.view.ViewGroup;

import cn.zennozo.support.runtime.android.libmewchan.core.Script;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.LoadingView;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.VillageView;
import cn.zennozo.support.runtime.android.libmewutil.StorageSolution;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    @Test
    public void launchScreenGivesWayToTheLoadingAnimationOnceTheTelvenorStarts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The VillageView is expected to be the first child of the content frame.
        VillageView villageView = (VillageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The logo is taken as the village view's third child.
        View logo = villageView.getChildAt(2);
        LoadingView loadingView = villageView.getLoadingView();
        assertEquals(1, logo.getAlpha(), 0);
        assertEquals(0, loadingView.getAlpha(), 0);
        assertFalse(loadingView.isPlaying());

        // Idling advances Robolectric's clock, so tasks posted with delays up to 100 ms run now.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        String chan = StorageSolution.getHomePath("resource/res/raw/android.chan");
        assertTrue(new File(chan).isFile());
        // threadFor waits up to 10 s of real time for a thread whose engine script names this
        // path.
        assertTrue(Script.threadFor(chan).isAlive());

        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(0, logo.getAlpha(), 0);
        assertEquals(1, loadingView.getAlpha(), 0);
        assertTrue(loadingView.isPlaying());
    }
}
