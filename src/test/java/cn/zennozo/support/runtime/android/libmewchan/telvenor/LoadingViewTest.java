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
        view.setDuration(0);
        final List<Integer> heard = new ArrayList<>();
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
        view.stop();
        assertFalse(view.isPlaying());
        assertEquals(1, view.getPlayedTimes());
    }

    /** Draws the view at a frame of the animation and counts the pixels it painted in its colour in each half. */
    private static int[] painted(LoadingView view, int step) throws Exception {
        Field field = LoadingView.class.getDeclaredField("step");
        field.setAccessible(true);
        field.setInt(view, step);
        Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] count = {0, 0};
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 400; y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 0) {
                    assertEquals(Color.rgb(255, 0, 0), pixel | 0xff000000);
                    count[x < 400 ? 0 : 1]++;
                }
            }
        }
        return count;
    }

    private static int total(int[] count) {
        return count[0] + count[1];
    }

    @Test
    public void drawingFollowsThePhasesOfALoop() throws Exception {
        LoadingView view = new LoadingView(RuntimeEnvironment.getApplication());
        view.setColor(Color.RED);
        view.layout(0, 0, 800, 400);
        int body = total(painted(view, 60));
        int wholeBody = total(painted(view, 105));
        int[] eyes = painted(view, 175);
        assertEquals(0, total(painted(view, 0)));
        assertTrue(body > 0 && body < wholeBody && wholeBody < total(eyes));
        assertTrue(total(painted(view, 207)) > 0);
        assertEquals(0, total(painted(view, 225)));

        // Location factors move the drawing from the middle to either side.
        assertTrue(eyes[0] > 0 && eyes[1] > 0);
        view.setLocationFactors(new float[] {0, 1, 1, 1});
        assertEquals(0, painted(view, 175)[1]);
        view.setLocationFactors(new float[] {1, 0, 1, 1});
        assertEquals(0, painted(view, 175)[0]);
    }
}
