/*
 * Checks LoadingView under Robolectric in two ways: playing it with a zero duration to watch how
 * loops are counted and how one-shot loop listeners fire, and drawing single frames into an
 * 800x400 bitmap to measure what each phase paints and where. The drawing helper sets the private
 * frame counter by reflection, so frames are tested without running the animation, and native
 * graphics mode makes the bitmap hold real pixels.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cn.zennozo.support.runtime.android.libmewchan.core.Script;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingViewTest {

    @Test
    public void playCountsLoopsAndFiresEachListenerOnce() throws Exception {
        final LoadingView view = new LoadingView(RuntimeEnvironment.getApplication());
        // With no duration each loop ends at once, so the waits below finish quickly.
        view.setDuration(0);
        final List<Integer> heard = new ArrayList<>();
        // The first listener adds a second one from inside its own call; the heard list then shows
        // that each registration fires for one loop only and that the new one waits for the next
        // loop, hearing 1 where the first heard 0.
        view.addListenerForNextLoop((loadingView, playedTimes) -> {
            heard.add(playedTimes);
            loadingView.addListenerForNextLoop((again, times) -> heard.add(times));
        });
        view.play();
        assertTrue(view.isPlaying());
        Script.waitFor(() -> view.getPlayedTimes() == 0);
        assertEquals(Arrays.asList(0), heard);
        view.play();
        Script.waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList(0, 1), heard);
        assertEquals(1, view.getPlayedTimes());
        // Stopping ends play but leaves the count of finished loops as it was.
        view.stop();
        assertFalse(view.isPlaying());
        assertEquals(1, view.getPlayedTimes());
    }

    /**
     * Draws the view at a frame of the animation; gives the count of pixels it painted in its
     * colour and their bounds: left, top, right and bottom.
     */
    private static int[] painted(LoadingView view, int step) throws Exception {
        Field field = LoadingView.class.getDeclaredField("step");
        field.setAccessible(true);
        field.setInt(view, step);
        Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Bounds start past the far edges so the first painted pixel sets all four; a blank frame
        // returns count 0 with left 800, top 400 and -1 for right and bottom.
        int[] painted = {0, 800, 400, -1, -1};
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 400; y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 0) {
                    // Forcing full alpha lets partly covered edge pixels pass, while any colour
                    // other than the set red fails.
                    assertEquals(Color.rgb(255, 0, 0), pixel | 0xff000000);
                    painted[0]++;
                    painted[1] = Math.min(painted[1], x);
                    painted[2] = Math.min(painted[2], y);
                    painted[3] = Math.max(painted[3], x);
                    painted[4] = Math.max(painted[4], y);
                }
            }
        }
        return painted;
    }

    @Test
    public void drawingFollowsThePhasesOfALoop() throws Exception {
        LoadingView view = new LoadingView(RuntimeEnvironment.getApplication());
        view.setColor(Color.RED);
        // Layout gives the view the same 800x400 size as the bitmap that painted draws into.
        view.layout(0, 0, 800, 400);
        int body = painted(view, 60)[0];
        int wholeBody = painted(view, 105)[0];
        int[] eyes = painted(view, 175);
        // Frames 0 and 225 paint nothing, the body grows from frame 60 to 105, the eyes at 175 add
        // more, and frame 207 still paints something.
        assertEquals(0, painted(view, 0)[0]);
        assertTrue(body > 0 && body < wholeBody && wholeBody < eyes[0]);
        assertTrue(painted(view, 207)[0] > 0);
        assertEquals(0, painted(view, 225)[0]);

        // Location factors place the drawing's 260-pixel box as the logo's: centred, or with all
        // the free space after it or before it.
        assertTrue(eyes[1] < 400 && eyes[3] > 400);
        view.setLocationFactors(new float[] {0, 1, 0, 1});
        eyes = painted(view, 175);
        assertTrue(eyes[3] < 260 && eyes[4] < 260);
        // With the 260-pixel box pushed to the far corner it spans 800-260=540 to 800 across and
        // 400-260=140 to 400 down.
        view.setLocationFactors(new float[] {1, 0, 1, 0});
        eyes = painted(view, 175);
        assertTrue(eyes[1] >= 540 && eyes[2] >= 140);
    }
}
