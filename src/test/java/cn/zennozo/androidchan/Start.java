/*
 * The run interleaves real sleeps with looper time, so script threads and main-thread work both
 * progress. The Telvenor is read by reflection from VillageActivity's private field. The window is
 * drawn into an ARGB bitmap. NATIVE graphics mode lets that drawing produce real pixels.
 */
package cn.zennozo.androidchan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cn.zennozo.support.runtime.android.libmewchan.telvenor.LoadingView;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.Telvenor;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.VillageActivity;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.VillageView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host would: builds the launcher activity, lets about 3 s pass, prints the
 * launch state and saves the window as target/launch.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each of the 60 rounds sleeps 50 ms so background threads can work, then runs 50 ms of
        // main-looper time so posted tasks and animations advance; 60 × 50 ms gives about 3 s of
        // each.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        View content = activity.findViewById(android.R.id.content);
        VillageView villageView = (VillageView) ((android.view.ViewGroup) content).getChildAt(0);
        LoadingView loadingView = villageView.getLoadingView();
        // The field is declared on VillageActivity, so reading it from this activity only works
        // while Activity is a VillageActivity or a subclass.
        Field field = VillageActivity.class.getDeclaredField("telvenor");
        field.setAccessible(true);
        Telvenor telvenor = (Telvenor) field.get(activity);
        // The village view's last child is taken as the launch screen.
        System.out.println("launch screen alpha: " + villageView.getChildAt(villageView.getChildCount() - 1).getAlpha());
        System.out.println("loading view shown: " + (loadingView.getAlpha() > 0) + ", playing: " + loadingView.isPlaying()
                + ", loops played: " + loadingView.getPlayedTimes());
        // Prints true only for a Telvenor that exists, has started and has not finished; a null
        // field prints false.
        System.out.println("telvenor started: " + (telvenor != null && telvenor.isStarted() && !telvenor.isFinished()));
        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is 0.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/launch.png");
    }
}
