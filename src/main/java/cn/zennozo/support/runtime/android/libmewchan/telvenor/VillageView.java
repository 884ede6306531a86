/*
 * Shows a launch screen, a background image and a brand logo, over a LoadingView, and hosts
 * further views that are laid out by FlexibleLayoutHelper. The built-in views are brought back in
 * front whenever another view is added through addView(View). hideLaunchScreen fades the launch
 * images and, if no other view has been added by then, reveals and plays the loading view.
 * onLayout fills the view with the background and loading view, sizes the logo relative to the
 * screen, and places it using the loading view's location factors.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.zennozo.support.runtime.android.libmewchan.R;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess") @SuppressLint("ViewConstructor") public class VillageView extends ViewGroup {
    /**
     * Set once any view other than the three built-in ones is added; it stops hideLaunchScreen
     * from revealing the loading view.
     */
    private boolean viewAdded;
    /**
     * Size from the previous layout pass, passed to FlexibleLayoutHelper together with the current
     * size.
     */
    private int lastWidth;
    private int lastHeight;
    private ImageView launchBackgroundImageView;
    private ImageView launchBrandLogoImageView;
    private LoadingView loadingView;
    /**
     * Built-in colors, overridable through the activity's configuration.
     */
    private int normalColor = Color.argb(0xff, 50, 184, 173);
    private int errorColor = Color.argb(0xff, 219, 90, 93);
    /**
     * Added non-built-in views in the order they were added; these are the views
     * FlexibleLayoutHelper lays out.
     */
    private ArrayList<View> subviews;
    private Delegate delegate;

    public VillageView(Context context) {
        super(context);
        // The loading view starts invisible and stopped, and is added first so it sits below both
        // launch images.
        loadingView = new LoadingView(context);
        loadingView.setAlpha(0);
        loadingView.stop();
        launchBackgroundImageView = new ImageView(context);
        launchBackgroundImageView.setImageResource(R.drawable.mewvillage_launch_background);
        launchBackgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        launchBrandLogoImageView = new ImageView(context);
        launchBrandLogoImageView.setImageResource(R.drawable.mewvillage_brand_logo);
        launchBrandLogoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        subviews = new ArrayList<>();
        addView(loadingView);
        addView(launchBackgroundImageView);
        addView(launchBrandLogoImageView);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public int getNormalColor() {
        return normalColor;
    }

    public void setNormalColor(final int color) {
        this.normalColor = color;
        // The new color reaches the loading view only when its current loop finishes, not
        // immediately; the field is updated at once.
        this.loadingView.addListenerForNextLoop(new LoadingView.Listener() {
            public void onLoadingViewFinishedOneLoop(LoadingView loadingView, int playedTimes) {
                VillageView.this.loadingView.setColor(color);
            }
        });
    }

    public int getErrorColor() {
        return errorColor;
    }

    public void setErrorColor(int errorColor) {
        this.errorColor = errorColor;
    }

    public void setLoadingView(LoadingView loadingView) {
        // Swapping views puts the new one at the old one's index with the old one's alpha. It is
        // the loadingView, so it does not count as a scripted subview.
        if (this.loadingView != loadingView) {
            int index = indexOfChild(this.loadingView);
            loadingView.setAlpha(this.loadingView.getAlpha());
            removeView(this.loadingView);
            this.loadingView = loadingView;
            addView(this.loadingView, index);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the animation on reattach only when the loading view is already visible and not
        // playing.
        if (loadingView.getAlpha() > 0 && !loadingView.isPlaying()) loadingView.play();
    }

    public LoadingView getLoadingView() {
        return loadingView;
    }

    public Drawable getBackgroundImage() {
        return loadingView.getBackgroundImage();
    }

    public void setBackgroundImage(Drawable backgroundImage) {
        loadingView.setBackgroundImage(backgroundImage);
    }

    public void addView(View child) {
        super.addView(child);
        // The three built-in views are excluded; any other child is tracked and pushed behind them
        // by bringing the built-in views to the front in turn.
        if (child != loadingView && child != launchBackgroundImageView && child != launchBrandLogoImageView) {
            viewAdded = true;
            subviews.add(child);
            loadingView.bringToFront();
            launchBackgroundImageView.bringToFront();
            launchBrandLogoImageView.bringToFront();
        }
    }

    public void hideLaunchScreen() {
        final int duration = 500;
        // Both images fade over 500 ms. Only the logo animation carries a listener, so its end or
        // cancellation alone decides what follows.
        launchBackgroundImageView.animate().setDuration(duration).alpha(0).setListener(null);
        launchBrandLogoImageView.animate().setDuration(duration).alpha(0).setListener(new AnimatorListenerAdapter() {
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                onAnimationFinished(false);
            }

            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onAnimationFinished(true);
            }

            private void onAnimationFinished(boolean completely) {
                // Both a completed and a cancelled fade reveal and play the loading view, as long
                // as no other view was added.
                if (!viewAdded) {
                    loadingView.setAlpha(1);
                    loadingView.play();
                }
            }
        });
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        loadingView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        loadingView.layout(0, 0, loadingView.getMeasuredWidth(), loadingView.getMeasuredHeight());
        launchBackgroundImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        launchBackgroundImageView.layout(0, 0, launchBackgroundImageView.getMeasuredWidth(), launchBackgroundImageView.getMeasuredHeight());
        // The logo's longer side is 65% of the shorter screen side, capped at 312 dp. For example,
        // 1080 by 1920 at density 3 gives min(702, 936) = 702.
        int brandLogoSize = (int) Math.min(Math.min(width, height) * 0.65, 312.0f * getResources().getDisplayMetrics().density);
        int drawableWidth = launchBrandLogoImageView.getDrawable().getIntrinsicWidth();
        int drawableHeight = launchBrandLogoImageView.getDrawable().getIntrinsicHeight();
        float scale = (float) brandLogoSize / drawableWidth;
        // The scale fits the drawable's longer side to that size, so a 400 by 200 drawable becomes
        // 702 by 351.
        if (drawableWidth < drawableHeight) scale = (float) brandLogoSize / drawableHeight;
        float[] locationFactors = loadingView.getLocationFactors();
        // Each factor is before / (before + after), so equal factors centre the logo. On 1080 by
        // 1920, the logo above lands at x 189, y 785.
        float horizontalFactor = locationFactors[0] / (locationFactors[0] + locationFactors[1]);
        float verticalFactor = locationFactors[2] / (locationFactors[2] + locationFactors[3]);
        drawableWidth = Math.round(drawableWidth * scale);
        drawableHeight = Math.round(drawableHeight * scale);
        int x = Math.round((width - drawableWidth) * horizontalFactor);
        int y = Math.round((height - drawableHeight) * verticalFactor);
        launchBrandLogoImageView.measure(MeasureSpec.makeMeasureSpec(drawableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(drawableHeight,
                MeasureSpec.EXACTLY));
        launchBrandLogoImageView.layout(x, y, x + launchBrandLogoImageView.getMeasuredWidth(), y + launchBrandLogoImageView.getMeasuredHeight());
        // Added views are laid out with both the current and the previous size. lastWidth and
        // lastHeight change only afterwards, so the helper sees the old values.
        FlexibleLayoutHelper.layout(width, height, lastWidth, lastHeight, subviews);
        lastWidth = width;
        lastHeight = height;
    }

    public static interface Delegate {
        void setRequestedOrientation(int requestedOrientation);
    }

    /**
     * Orientation requests are forwarded to the delegate, which for VillageActivity is the
     * activity's own setRequestedOrientation. With no delegate set, the call does nothing.
     */
    public void setSupportedInterfaceOrientations(int orientations) {
        if (delegate != null) delegate.setRequestedOrientation(orientations);
    }
}
