/*
 * Hosts a Crosswalk web view beneath a loading animation view and cross-fades between them as
 * pages load. browse marks a load as pending, fades the page out and the loading view in, then
 * loads the URL. When the load finishes, the resource client calls showWebView once the loading
 * view has completed a loop; showWebView fades the loading view out, optionally plays a sound, and
 * fades the page in. A load error sets hasError and, at the end of the current loop, turns the
 * loading view to the error color and makes it clickable, so that a tap retries lastURL. The flags
 * loading, hasError, showLoading and loadingVisible are shared state across these callbacks.
 */
package cn.zennozo.support.runtime.android.libmewgarden;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.zennozo.support.runtime.android.libmewchan.telvenor.FlexibleLayoutHelper;
import cn.zennozo.support.runtime.android.libmewchan.telvenor.LoadingView;
import cn.zennozo.support.runtime.android.libmewutil.ContextSolution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.chromium.base.CommandLine;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class GardenView extends ViewGroup implements FlexibleLayoutHelper.FlexibleLayoutSubview {
    static {
        String[] switches = {"Xwalk", "--disable-pull-to-refresh-effect", "--disable-overscroll-edge-effect"};
        // Initialize only when nothing has initialized the command line yet, so switches set
        // elsewhere are kept.
        if (!CommandLine.isInitialized()) {
            CommandLine.init(switches);
        }

        // These preferences are process-wide and set when the class loads, so they apply to the
        // web view of every instance.
        XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, false);
        XWalkPreferences.setValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW, true);
        XWalkPreferences.setValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW, false);
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, false);
        XWalkPreferences.setValue(XWalkPreferences.SUPPORT_MULTIPLE_WINDOWS, false);
    }

    private WebView webView;
    /**
     * Set by a load error during a pending browse and cleared only by the retry listener; while
     * true, onLoadFinished does not reveal the page.
     */
    private boolean hasError;
    /**
     * True from browse until a load finishes without error. It decides whether browse fades again
     * and whether load errors are counted.
     */
    private boolean loading;
    /**
     * The argument of the last browse call, reused when retrying.
     */
    private boolean showLoading;
    private int normalColor;
    private int errorColor;
    /**
     * URL of the most recently started load, reported by the resource client; retry reloads it.
     */
    private String lastURL;
    /**
     * Opaque value kept for FlexibleLayoutHelper and only stored and returned here.
     */
    private int flexibleLayoutParameters;
    /**
     * True once the loading view has been faded in by browse, or set by setLoadingView with a
     * visible view. showWebView uses it to choose the fade-out outro over a plain stop.
     */
    private boolean loadingVisible;
    private LoadingView loadingView;
    private boolean playReadySound;
    /**
     * Kept so that setLoadingView can attach the same retry behaviour to a replacement view.
     */
    private OnClickListener retryListener;

    public GardenView() {
        this(ContextSolution.getCurrentActivity());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public GardenView(Context context) {
        super(context);

        // The web view is added first, so the loading view added below draws above it.
        initializeWebView();

        loadingView = new LoadingView(context);
        // Starts invisible; browse fades it in.
        loadingView.setAlpha(0);
        normalColor = Color.argb(255, 50, 184, 173);
        errorColor = Color.argb(255, 219, 90, 93);
        // Taps do nothing unless an error was recorded. Retrying clears hasError so the next
        // finish can reveal the page. loading is still true from the failed attempt, so browse
        // loads directly without a new fade, and play restarts the animation here.
        loadingView.setOnClickListener(retryListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasError) {
                    hasError = false;
                    loadingView.stop();
                    loadingView.setColor(normalColor);
                    browse(lastURL, showLoading);
                    loadingView.setClickable(false);
                    loadingView.play();
                }
            }
        });
        loadingView.setClickable(false);

        setBackgroundColor(Color.TRANSPARENT);
        addView(loadingView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children receive touches only while this view has some opacity, and the event is then
        // consumed whatever they return. A fully transparent view returns false, so touches pass
        // to views beneath.
        if (getAlpha() > 0) {
            super.dispatchTouchEvent(ev);
            return true;
        }

        return false;
    }

    @Override
    public int getFlexibleLayoutParameters() {
        return flexibleLayoutParameters;
    }

    public void setFlexibleLayoutParameters(int parameter) {
        flexibleLayoutParameters = parameter;
    }

    private void initializeWebView() {
        // Built on the current activity rather than the constructor's context.
        webView = new WebView(ContextSolution.getCurrentActivity());

        webView.setResourceClient(new XWalkResourceClient(webView) {
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                // Finishes outside a pending browse, or after an error, are ignored so the page
                // never replaces the error state.
                if (loading && !hasError) {
                    loading = false;

                    // Reveal at once if the animation has already played a loop; otherwise wait
                    // for the current loop to end, so the page never appears before one full loop.
                    if (loadingView.getPlayedTimes() > 0) {
                        showWebView();
                    } else {
                        loadingView.addListenerForNextLoop(new LoadingView.Listener() {
                            @Override
                            public void onLoadingViewFinishedOneLoop(LoadingView loadingView, int times) {
                                showWebView();
                            }
                        });
                    }
                }
            }

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                lastURL = url;
            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingURL) {
                // Errors outside a pending browse are ignored. The color and clickability change
                // only when the current loop ends.
                if (loading) {
                    hasError = true;

                    loadingView.addListenerForNextLoop(new LoadingView.Listener() {
                        @Override
                        public void onLoadingViewFinishedOneLoop(LoadingView loadingView, int times) {
                            GardenView.this.loadingView.setClickable(true);
                            GardenView.this.loadingView.setColor(errorColor);
                        }
                    });
                }
            }
        });
        webView.setUIClient(new XWalkUIClient(webView) {
        });
        webView.setBackgroundColor(Color.WHITE);

        addView(webView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are resized only when the bounds change; the web view is measured to exactly
        // this view's size and placed at the origin.
        if (changed) {
            webView.measure(
                MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY)
            );
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());

            // Only laid out while it is a child of this view; setLoadingView detaches the old one
            // and lays out the new one.
            if (loadingView.getParent() == this) {
                loadingView.layout(0, 0, right - left, bottom - top);
            }
        }
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    public String getURL() {
        return webView.getUrl();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void browse(String url, boolean showLoading) {
        // Example: a first browse(url, true) sees wasLoading false and takes the fade path. A
        // second call before the load finishes sees wasLoading true and just loads, leaving the
        // animation running. browse(url, false) loads at once without touching either view's
        // alpha.
        boolean wasLoading = loading;
        loading = true;
        this.showLoading = showLoading;

        if (wasLoading || !this.showLoading) {
            webView.load(url, null);
        } else {
            loadingVisible = true;

            // If the animation is already playing, the URL is only loaded. Otherwise the animation
            // is reset, the loading view fades in and the page fades out over 500 ms, and the load
            // starts when the fade stops.
            if (!loadingView.isPlaying()) {
                loadingView.stop();

                if (this.showLoading) {
                    // Fade in loading view.
                    loadingView.animate().alpha(1).setDuration(500).setListener(null);
                }

                // Fade out web view.
                webView.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    // Runs from both the end and cancel callbacks, so the load and the animation
                    // start even if the fade is interrupted.
                    private void onAnimationFinished(boolean normal) {
                        webView.load(url, null);
                        if (GardenView.this.showLoading) {
                            loadingView.play();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        onAnimationFinished(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        onAnimationFinished(false);
                    }
                });
            } else {
                webView.load(url, null);
            }
        }
    }

    public LoadingView getLoadingView() {
        return loadingView;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setLoadingView(LoadingView loadingView) {
        // Re-setting the same view returns early; otherwise it would be stopped and removed.
        if (loadingView == this.loadingView) {
            return;
        }

        this.loadingView.stop();

        // The old view is removed only while it is still a child of this view.
        if (this.loadingView.getParent() == this) {
            removeView(this.loadingView);
        }

        this.loadingView = loadingView;
        // The new view takes the old one's place: above the web view, filling this view, with the
        // retry listener and unclickable until an error loop ends.
        this.loadingView.setOnClickListener(retryListener);
        this.loadingView.setClickable(false);
        addView(this.loadingView);
        // Laid out at once with the current size, because onLayout repositions children only when
        // the bounds change.
        this.loadingView.layout(0, 0, getWidth(), getHeight());

        // An already visible replacement counts as shown, so the next showWebView fades it out.
        if (this.loadingView.getAlpha() > 0) {
            loadingVisible = true;
        }
    }

    public int getNormalColor() {
        return normalColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;

        // The recolor waits for the end of the current loop and is checked again then, so an error
        // that arrives in the meantime keeps the error color.
        if (!hasError) {
            loadingView.addListenerForNextLoop(new LoadingView.Listener() {
                @Override
                public void onLoadingViewFinishedOneLoop(LoadingView loadingView, int times) {
                    if (!hasError) {
                        GardenView.this.loadingView.setColor(GardenView.this.normalColor);
                    }
                }
            });
        }
    }

    public int getErrorColor() {
        return errorColor;
    }

    public void setErrorColor(int errorColor) {
        this.errorColor = errorColor;

        // Mirrors setNormalColor: applied at the end of the loop and only if the error still holds
        // then.
        if (hasError) {
            loadingView.addListenerForNextLoop(new LoadingView.Listener() {
                @Override
                public void onLoadingViewFinishedOneLoop(LoadingView loadingView, int times) {
                    if (hasError) {
                        GardenView.this.loadingView.setColor(GardenView.this.errorColor);
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Resumes the animation when the view is reattached while a browse that showed the loading
        // view is still pending; onDetachedFromWindow stops it.
        if (loading && showLoading && !loadingView.isPlaying()) {
            loadingView.play();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (loadingView.isPlaying()) {
            loadingView.stop();
        }
    }

    /**
     * Decodes the embedded sound into a new randomly named file in the cache directory, marked for
     * deletion on exit, and returns it for playback.
     */
    private File prepareReadySound() throws IOException {
        byte[] rawData = Base64.decode(ReadySound.BASE64_CONTENT, Base64.DEFAULT);
        File targetFile = File.createTempFile(UUID.randomUUID().toString(), "mp3", getContext().getCacheDir());

        targetFile.deleteOnExit();

        FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
        fileOutputStream.write(rawData);
        fileOutputStream.close();

        return targetFile;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void showWebView() {
        // Matches the 500 ms fades in browse.
        final int animationDuration = 500;

        // The outro runs only if the loading view was shown; otherwise the animation is just
        // stopped.
        if (loadingVisible) {
            loadingVisible = false;

            if (isPlayReadySound()) {
                MediaPlayer mediaPlayer = new MediaPlayer();

                // The player releases itself on completion, or at once if it cannot play; nothing
                // else holds it.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp.isPlaying()) {
                            mp.stop();
                        }

                        mp.reset();
                        mp.release();
                    }
                });

                // I/O failures while writing or playing the sound are ignored, so the page is
                // still revealed; the player is then released, and the file is closed either way.
                try (FileInputStream fileInputStream = new FileInputStream(prepareReadySound())) {
                    mediaPlayer.setDataSource(fileInputStream.getFD());

                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    mediaPlayer.release();
                }
            }

            // Perform outro when loading view is visible.
            loadingView.animate().alpha(0).scaleX(1.1f).scaleY(1.1f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                // Resets scale and alpha so the next browse fades the view in at normal size.
                private void onAnimationFinished(boolean normal) {
                    loadingView.stop();
                    loadingView.setScaleX(1);
                    loadingView.setScaleY(1);
                    loadingView.setAlpha(0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    onAnimationFinished(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationFinished(false);
                }
            });
        } else {
            loadingView.stop();
        }

        // The page fades in on both paths.
        webView.animate().alpha(1).setDuration(animationDuration).setListener(null);
    }

    /**
     * Read only when the page is revealed, so a change takes effect at the next reveal.
     */
    public boolean isPlayReadySound() {
        return playReadySound;
    }

    public void setPlayReadySound(boolean playReadySound) {
        this.playReadySound = playReadySound;
    }
}
