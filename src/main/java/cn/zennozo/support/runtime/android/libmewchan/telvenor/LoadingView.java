/*
 * Plays a looping stroke animation on a View. A Timer thread ticks every 20 ms, bumps the shared
 * step counter and posts a message to a handler on the main looper. That handler counts finished
 * loops, notifies one-shot listeners and invalidates the view. onDraw turns step into elapsed
 * time, picks the current segment of a fixed timeline (trace BODY_POINTS, pause, trace each eye
 * array, hold, fade and grow) and strokes the matching prefix of the point arrays inside a
 * 512-unit box scaled into the view. Nothing moves until play() is called, and stop() cancels the
 * timer but leaves step at its last value.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingView extends View {
	
	/**
	 * Used only in getEntireDuration, where it lengthens each loop beyond the drawn segments.
	 */
	private static final float ANIMATION_INTERVAL = 1.4f;
	
	private static final float FADING_IN_DURATION = 0.8f;
	
	private static final float BODY_DURATION = 2f;
	
	/**
	 * Divisor that turns segment times in seconds into fractions of progress; equals the default
	 * duration, so segment bounds are written for a 3-second body pass.
	 */
	private static final float ENTIRE_DURATION = 3.0f;
	
	private static final float EYE_DURATION = 0.3f;
	
	private static final float EYE_INTERVAL = 0.2f;
	
	private static final float STAY_DURATION = 1f;
	
	private static final float FADING_OUT_DURATION = 0.3f;
	
	/**
	 * Milliseconds between timer ticks, so 50 ticks a second; onDraw and the handler both turn
	 * step into elapsed time with it.
	 */
	private static final int FRAME_INTERVAL = 20;
	
	private Handler handler;
	
	private Timer timer;
	
	/**
	 * Must stay positive, because onDraw divides by duration * 1000; larger values stretch every
	 * segment and the loop.
	 */
	private float duration = 3.0f;
	
	/**
	 * Tick count since play(); the timer thread increments it and the main thread reads it to
	 * derive the frame and the loop count.
	 */
	private int step = 0;
	
	/**
	 * Starts at -1 on play() so the first tick moves it to 0 and counts as a loop boundary.
	 */
	private int playedTimes;
	
	private int color = Color.argb(0xFF, 0x32, 0xB8, 0xAD);
	
	/**
	 * One-shot listeners: the handler empties this queue each time it reports a finished loop.
	 */
	private Queue<Listener> listeners;
	
	private Drawable backgroundImage;
	
	/**
	 * Left, right, top and bottom weights for where the artwork box sits in the spare space.
	 */
	private float[] locationFactors = {1, 1, 1, 1};
	
	private static final float[] BODY_POINTS = {
		369.2f, 128.45f,
		369.666f, 131.221f,
		370.15f, 134.099f,
		370.15f, 134.099f,
		370.2f, 137.243f,
		369.875f, 140.672f,
		369.065f, 144.269f,
		368.099f, 146.999f,
		365.671f, 150.338f,
		362.049f, 152.749f,
		357.29f, 154.495f,
		351.099f, 155.299f,
		345.997f, 155.017f,
		341.129f, 153.968f,
		336.916f, 152.355f,
		332.338f, 149.746f,
		328.316f, 146.599f,
		324.5f, 142.749f,
		321.227f, 138.948f,
		318.148f, 135.152f,
		314.855f, 130.726f,
		312.001f, 126.35f,
		309.501f, 121.35f,
		305.208f, 120.306f,
		300.463f, 119.503f,
		297.505f, 119.137f,
		294.679f, 118.863f,
		290.58f, 118.574f,
		286.832f, 118.403f,
		282.651f, 118.3f,
		279.168f, 118.289f,
		275.832f, 118.341f,
		272.661f, 118.447f,
		269.326f, 118.618f,
		265.643f, 118.876f,
		262.162f, 119.186f,
		258.573f, 119.571f,
		255.134f, 120.003f,
		251.737f, 120.487f,
		248.38f, 121.023f,
		245.234f, 121.575f,
		242.086f, 122.176f,
		238.803f, 122.853f,
		235.703f, 123.54f,
		232.297f, 124.346f,
		229.004f, 125.176f,
		225.776f, 126.039f,
		222.766f, 126.885f,
		219.918f, 127.724f,
		217.337f, 128.515f,
		214.275f, 129.492f,
		210.65f, 130.701f,
		207.217f, 131.912f,
		204.23f, 133.034f,
		200.965f, 134.334f,
		198.039f, 135.567f,
		194.798f, 137.009f,
		191.691f, 138.47f,
		188.586f, 140.008f,
		185.607f, 141.558f,
		182.919f, 143.024f,
		180.169f, 144.59f,
		177.186f, 146.367f,
		174.441f, 148.076f,
		171.725f, 149.84f,
		168.8f, 151.823f,
		166.119f, 153.718f,
		163.514f, 155.632f,
		161.087f, 157.482f,
		158.442f, 159.575f,
		155.5f, 161.999f,
		152.815f, 164.3f,
		150.472f, 166.377f,
		148.036f, 168.617f,
		145.526f, 171.028f,
		143.043f, 173.542f,
		141.119f, 175.601f,
		139.043f, 177.967f,
		136.649f, 180.949f,
		137.333f, 183.366f,
		138.149f, 186.249f,
		138.928f, 188.913f,
		139.667f, 191.332f,
		140.564f, 194.117f,
		141.699f, 197.4f,
		142.684f, 200.078f,
		143.73f, 202.824f,
		144.571f, 204.969f,
		145.779f, 207.956f,
		147.349f, 211.7f,
		146.246f, 214.467f,
		145.168f, 217.168f,
		144f, 220.1f,
		143.05f, 222.933f,
		142.345f, 225.196f,
		141.554f, 227.933f,
		140.778f, 230.863f,
		140.062f, 233.848f,
		139.349f, 237.171f,
		138.837f, 239.85f,
		138.35f, 242.702f,
		137.969f, 245.343f,
		137.627f, 248.091f,
		137.341f, 250.745f,
		137.078f, 253.578f,
		136.876f, 256.083f,
		136.683f, 258.837f,
		136.514f, 261.66f,
		136.386f, 264.168f,
		136.236f, 267.672f,
		136.136f, 270.582f,
		136.05f, 273.802f,
		135.99f, 277.166f,
		135.954f, 280.172f,
		135.937f, 283.002f,
		135.944f, 286.587f,
		135.999f, 290.602f,
		133.555f, 288.596f,
		131.088f, 286.715f,
		128.673f, 284.996f,
		126.072f, 283.267f,
		124.172f, 282.075f,
		121.53f, 280.506f,
		118.649f, 278.902f,
		115.911f, 277.498f,
		112.978f, 276.133f,
		109.946f, 274.891f,
		106.839f, 273.813f,
		103.961f, 273.011f,
		100.92f, 272.399f,
		97.667f, 272.05f,
		94.486f, 272.067f,
		90.74f, 272.636f,
		86.999f, 273.952f,
		84.214f, 275.42f,
		81.989f, 276.822f,
		80.043f, 278.249f,
		77.687f, 280.277f,
		74.749f, 283.402f,
		72.941f, 285.796f,
		71.457f, 288.156f,
		70.339f, 290.299f,
		69.005f, 293.588f,
		68f, 297.252f,
		67.561f, 299.971f,
		67.353f, 302.828f,
		67.428f, 305.925f,
		67.811f, 308.967f,
		68.45f, 311.803f,
		69.329f, 314.539f,
		70.412f, 317.148f,
		71.691f, 319.67f,
		73.103f, 322.038f,
		74.444f, 324.021f,
		76.115f, 326.235f,
		78.133f, 328.628f,
		80.5f, 331.151f,
		82.453f, 332.949f,
		84.452f, 334.489f,
		86.562f, 335.873f,
		88.904f, 337.185f,
		91.433f, 338.395f,
		94.458f, 339.619f,
		97.634f, 340.694f,
		100.399f, 341.487f,
		103.36f, 342.212f,
		106.399f, 342.841f,
		109.468f, 343.375f,
		112.155f, 343.769f,
		114.832f, 344.1f,
		117.917f, 344.412f,
		120.433f, 344.619f,
		123.248f, 344.802f,
		126.413f, 344.962f,
		130.416f, 345.093f,
		133.166f, 345.134f,
		136.665f, 345.126f,
		139.746f, 345.061f,
		142.577f, 344.949f,
		144.916f, 344.817f,
		148.489f, 344.544f,
		151.85f, 344.203f,
		153.36f, 346.432f,
		155f, 348.852f,
		156.679f, 351.08f,
		158.232f, 353.017f,
		160.399f, 355.517f,
		162.751f, 357.954f,
		164.73f, 359.847f,
		166.623f, 361.553f,
		168.459f, 363.111f,
		171.061f, 365.148f,
		174.001f, 367.205f,
		172.551f, 369.854f,
		171.594f, 372.06f,
		170.928f, 374.068f,
		170.451f, 376.205f,
		170.2f, 378.581f,
		170.396f, 381.414f,
		171.164f, 383.913f,
		172.286f, 385.841f,
		174.037f, 387.741f,
		175.93f, 389.141f,
		178.201f, 390.354f,
		180.412f, 391.268f,
		182.825f, 392.065f,
		185.002f, 392.613f,
		187.927f, 393.11f,
		190.807f, 393.348f,
		193.672f, 393.351f,
		196.268f, 393.167f,
		198.695f, 392.843f,
		200.856f, 392.437f,
		203.319f, 391.844f,
		205.535f, 391.198f,
		208.63f, 390.126f,
		210.718f, 389.294f,
		212.75f, 388.405f,
		215.338f, 387.178f,
		217.89f, 385.859f,
		220.467f, 384.397f,
		222.756f, 382.974f,
		224.677f, 381.671f,
		226.962f, 379.972f,
		229.1f, 378.204f,
		231.641f, 378.718f,
		234.414f, 379.278f,
		237.088f, 379.818f,
		239.419f, 380.29f,
		241.365f, 380.685f,
		243.7f, 381.156f,
		245.931f, 381.541f,
		248.982f, 382.039f,
		251.653f, 382.444f,
		254.643f, 382.86f,
		258.173f, 383.291f,
		260.919f, 383.575f,
		263.924f, 383.828f,
		267.344f, 384.025f,
		270.999f, 384.105f,
		273.911f, 384.037f,
		277.008f, 383.841f,
		280.345f, 383.52f,
		283.719f, 383.104f,
		286.819f, 382.657f,
		289.862f, 382.167f,
		292.588f, 381.689f,
		295.817f, 381.085f,
		298.305f, 380.593f,
		300.9f, 380.057f,
		303.717f, 379.445f,
		306.697f, 378.774f,
		309.311f, 378.165f,
		311.825f, 377.557f,
		315.037f, 376.746f,
		317.999f, 375.958f,
		319.8f, 377.028f,
		321.62f, 378.111f,
		323.299f, 379.107f,
		325.617f, 380.35f,
		327.68f, 381.404f,
		329.86f, 382.461f,
		332.406f, 383.621f,
		334.186f, 384.385f,
		336.098f, 385.158f,
		338.635f, 386.105f,
		341.134f, 386.943f,
		343.604f, 387.667f,
		346.488f, 388.365f,
		349.466f, 388.895f,
		352.569f, 389.201f,
		355.684f, 389.198f,
		358.49f, 388.863f,
		360.763f, 388.301f,
		362.997f, 387.423f,
		365.599f, 385.857f,
		367.703f, 383.695f,
		368.85f, 381.143f,
		369.156f, 378.341f,
		368.734f, 375.176f,
		368.107f, 372.994f,
		367.2f, 370.657f,
		365.976f, 368.104f,
		364.74f, 365.912f,
		363.4f, 363.807f,
		362.321f, 362.307f, 361.349f,
		360.957f, 363.753f,
		359.379f, 366.077f,
		357.586f, 368.229f,
		355.737f, 370.048f,
		354.056f, 372.053f,
		352.061f, 374.133f,
		349.823f, 376.054f,
		347.585f, 377.642f,
		345.594f, 379.306f,
		343.349f, 380.732f,
		341.278f, 382.164f,
		339.041f, 383.229f,
		337.263f, 384.701f,
		334.615f, 386.098f,
		331.858f, 387.322f,
		329.263f, 388.53f,
		326.536f, 389.754f,
		323.59f, 390.893f,
		320.657f, 391.707f,
		318.435f, 392.599f,
		315.875f, 393.343f,
		313.627f, 394.08f,
		311.284f, 395.149f,
		307.657f, 395.797f,
		304.941f, 396.516f,
		301.93f, 397.079f,
		299.572f, 397.848f,
		296.356f, 400.798f,
		296.356f, 403.159f,
		296.194f, 405.495f,
		295.901f, 408.148f,
		295.407f, 410.669f,
		294.771f, 413.04f,
		294.01f, 415.808f,
		292.885f, 418.143f,
		291.697f, 420.141f,
		290.47f, 421.848f,
		289.237f, 423.975f,
		287.404f, 426.348f,
		284.855f, 428.18f,
		282.517f, 429.808f,
		280.162f, 431.37f,
		277.517f, 432.56f,
		275.057f, 433.503f,
		272.546f, 434.128f,
		270.2f, 434.545f,
		267.281f, 434.547f,
		264.405f, 434.193f,
		261.868f, 433.344f,
		259.069f, 432.191f,
		256.824f, 430.514f,
		254.67f, 429.053f,
		253.319f, 426.496f,
		251.605f, 424.017f,
		250.539f, 421.249f,
		250.049f, 418.347f,
		250.25f, 415.345f,
		251.155f, 412.904f,
		252.238f, 410.696f,
		253.155f, 408.439f,
		253.808f, 405.896f,
		253.955f, 403.207f,
		252.98f, 401.176f,
		251.143f, 399.488f,
		248.746f, 398.046f,
		245.955f, 396.943f,
		243.208f, 395.972f,
		240.521f, 395.105f,
		238.026f, 394.349f,
		235.808f, 393.745f,
		234.011f, 392.754f,
		231.03f, 391.647f,
		227.655f, 390.582f,
		224.433f, 389.538f,
		221.413f, 388.463f,
		218.443f, 387.33f,
		215.469f, 386.329f,
		212.971f, 385.415f,
		210.797f, 384.087f,
		207.827f, 382.597f,
		204.755f, 381.22f,
		202.141f, 379.722f,
		199.503f, 378.114f,
		196.888f, 376.523f,
		194.496f, 374.824f,
		192.135f, 373.257f,
		190.115f, 371.634f,
		188.172f, 369.264f,
		185.576f, 366.748f,
		183.104f
	};
	
	private static final float[] RIGHT_EYE_POINTS = {
		316.776f, 210.076f,
		315.05f, 213.101f,
		314.787f, 215.743f,
		315.349f, 219.451f,
		316.599f, 222.563f,
		318.349f, 225.001f,
		322.2f, 226.601f,
		324.7f, 223.201f,
		324.924f, 219.964f,
		324.35f, 216.851f,
		323.028f, 213.519f,
		321.401f, 211.25f,
		317.975f, 209.625f
	};
	
	private static final float[] LEFT_EYE_POINTS = {
		250.799f, 217.95f,
		248.149f, 220.5f,
		247.191f, 222.985f,
		246.799f, 226.7f,
		247.245f, 230.251f,
		248.249f, 232.85f,
		251.549f, 235.4f,
		254.849f, 232.75f,
		255.921f, 229.531f,
		256.15f, 226.55f,
		255.774f, 223.188f,
		254.75f, 220.3f,
		251.975f, 217.9f
	};
	
	/**
	 * Stroke width 14 is in 512-unit artwork space, so it shrinks or grows with the canvas scale;
	 * at size 260 px it is about 7 px on screen.
	 */
	private Paint normalPaint = new Paint();
	
	{
		normalPaint.setStrokeCap(Paint.Cap.ROUND);
		normalPaint.setStrokeJoin(Paint.Join.ROUND);
		normalPaint.setStrokeWidth(14);
		normalPaint.setStyle(Paint.Style.STROKE);
		normalPaint.setAntiAlias(true);
	}
	
	public LoadingView(Context context) {
		super(context);
		this.listeners = new LinkedList<Listener>();
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public float getDuration() {
		return duration;
	}
	
	public void setDuration(float duration) {
		this.duration = duration;
	}
	
	public int getPlayedTimes() {
		return playedTimes;
	}
	
	/**
	 * A non-null handler is the playing flag; play() and stop() set and clear it.
	 */
	public boolean isPlaying() {
		return handler != null;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public float[] getLocationFactors() {
		// Returns a copy, so changing the result does not move the drawing.
		return Arrays.copyOf(locationFactors, 4);
	}
	
	/**
	 * The argument needs at least four entries, and the sum of each pair ([0]+[1], [2]+[3]) must
	 * not be zero, or onDraw computes 0/0 for the offset.
	 */
	public void setLocationFactors(float[] locationFactors) {
		this.locationFactors[0] = locationFactors[0];
		this.locationFactors[1] = locationFactors[1];
		this.locationFactors[2] = locationFactors[2];
		this.locationFactors[3] = locationFactors[3];
		// Requests a layout pass because the artwork's position depends on these weights.
		this.requestLayout();
	}
	
	public int playedTimes() {
		return playedTimes;
	}
	
	public void play() {
		// The guard keeps repeated play() calls from starting a second timer and from resetting
		// the loop count mid-play.
		if (this.handler == null) {
			this.step = 0;
			this.playedTimes = -1;
			// The task keeps its own handler, so a tick that runs while stop() clears the field
			// still has one.
			final Handler handler = this.handler = new AnimationHandler(this);
			this.timer = new Timer();
			// Fixed-rate scheduling with no delay runs the first tick at once and keeps ticks near
			// 20 ms apart, so step * 20 tracks wall time.
			this.timer.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					++step;
					handler.sendEmptyMessage(0);
				}
				
			}, 0, FRAME_INTERVAL);
		}
	}
	
	/**
	 * step is not reset, so any later redraw shows the frame at the last tick until play()
	 * restarts from zero.
	 */
	public void stop() {
		if (this.handler != null) {
			this.handler = null;
			this.timer.cancel();
			this.timer = null;
		}
	}
	
	public Drawable getBackgroundImage() {
		return backgroundImage;
	}
	
	public void setBackgroundImage(Drawable drawable) {
		this.backgroundImage = drawable;
	}
	
	/**
	 * Loop length in seconds; at the default duration of 3 it is 3 + 1.4 + 0.3 + 1 = 5.7.
	 */
	public float getEntireDuration() {
		return duration + ANIMATION_INTERVAL + EYE_DURATION + STAY_DURATION;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The saved count is restored before every return, so the translate and scale below never
		// leak to later drawing.
		int state = canvas.save();
		
		if (this.backgroundImage != null) {
			this.backgroundImage.setBounds(0, 0, getWidth(), getHeight());
			this.backgroundImage.draw(canvas);
		}
		
		// The box is 65% of the shorter side, capped at 312 dp; a 400×800 px view at density 2
		// gives min(260, 624) = 260 px.
		float size = Math.min(
			Math.min(getWidth(), getHeight()) * 0.65f,
			312 * getContext().getResources().getDisplayMetrics().density
		);
		
		float horizontalFactor = locationFactors[0] / (locationFactors[0] + locationFactors[1]);
		float verticalFactor = locationFactors[2] / (locationFactors[2] + locationFactors[3]);
		
		// This places the size-pixel artwork box inside the view as VillageView places the logo.
		// The share of the spare space put before it is factors[0] / (factors[0] + factors[1])
		// horizontally and the same form with [2] and [3] vertically, so the default of all ones
		// centres it.
		canvas.translate((getWidth() - size) * horizontalFactor, (getHeight() - size) * verticalFactor);
		// Scaling from the box's corner maps 512 units to size pixels.
		canvas.scale(size / 512, size / 512);
		
		// Segment bounds are given on the default 3-second timeline; progress is scaled by the configured duration.
		float progress = (step * FRAME_INTERVAL) % (getEntireDuration() * 1000) / (duration * 1000);
		
		// At the default 5.7 s loop and duration 3, step 50 is 1000 ms, so progress is 1000 / 3000
		// ≈ 0.333; once the loop passes 4100 ms every segment below is over and only the
		// background is drawn until the time wraps at 5700 ms.
		float bottom = 0f;
		float top;
		
		// Reset every frame because the fade branches overwrite the paint colour with a scaled
		// alpha.
		normalPaint.setColor(color);
		
		top = bottom + BODY_DURATION;
		// The body is traced while progress is below 2 / 3; progress 0.333 gives bodyProgress 0.5,
		// so half the array is drawn.
		if (progress < top / ENTIRE_DURATION) {
			float bodyProgress = (progress - bottom / ENTIRE_DURATION) / ((top - bottom) / ENTIRE_DURATION);
			if (progress < (bottom + FADING_IN_DURATION) / ENTIRE_DURATION) {
				// During the first 0.8 s the alpha ramps from zero; step 10 gives progress 0.0667
				// and alphaProgress 0.25, so an opaque colour is drawn with alpha floor(255 ×
				// 0.25) = 63.
				float alphaProgress = (progress - bottom / ENTIRE_DURATION) / (FADING_IN_DURATION / ENTIRE_DURATION);
				normalPaint.setColor(Color.argb(
					(int) Math.floor(Color.alpha(color) * alphaProgress),
					Color.red(color),
					Color.green(color),
					Color.blue(color)
				));
			}
			// Masking with -2 clears the low bit so the end index is even and the path stops on a
			// whole x,y pair; at progress 0 it is 0 and only a moveTo is made.
			drawLines(canvas, BODY_POINTS, 0, (int) (BODY_POINTS.length * bodyProgress) & -2);
			canvas.restoreToCount(state);
			return;
		}
		
		// top accumulates through the segments, so each bound is the sum of the durations before
		// it: 2, 2.2, 2.5, 2.7, 3.0, 4.0 and 4.3 seconds on the 3-second scale.
		top += EYE_INTERVAL;
		if (progress < top / ENTIRE_DURATION) {
			drawLines(canvas, BODY_POINTS);
			canvas.restoreToCount(state);
			return;
		}
		
		// bottom marks where the timed segment starts, so progress can be rescaled to 0..1 within
		// it.
		bottom = top;
		top += EYE_DURATION;
		if (progress < top / ENTIRE_DURATION) {
			// Rescales progress to 0..1 across the 0.3 s segment, so the eye array is traced at
			// the same proportional pace as the body.
			progress -= bottom / ENTIRE_DURATION;
			progress /= (top - bottom) / ENTIRE_DURATION;
			drawLines(canvas, BODY_POINTS);
			drawLines(canvas, LEFT_EYE_POINTS, 0, (int) (LEFT_EYE_POINTS.length * progress) & -2);
			canvas.restoreToCount(state);
			return;
		}
		
		top += EYE_INTERVAL;
		if (progress < top / ENTIRE_DURATION) {
			drawLines(canvas, BODY_POINTS);
			drawLines(canvas, LEFT_EYE_POINTS);
			canvas.restoreToCount(state);
			return;
		}
		
		bottom = top;
		top += EYE_DURATION;
		if (progress < top / ENTIRE_DURATION) {
			progress -= bottom / ENTIRE_DURATION;
			progress /= (top - bottom) / ENTIRE_DURATION;
			drawLines(canvas, BODY_POINTS);
			drawLines(canvas, LEFT_EYE_POINTS);
			drawLines(canvas, RIGHT_EYE_POINTS, 0, (int) (RIGHT_EYE_POINTS.length * progress) & -2);
			canvas.restoreToCount(state);
			return;
		}
		
		top += STAY_DURATION;
		if (progress < top / ENTIRE_DURATION) {
			drawLines(canvas, BODY_POINTS);
			drawLines(canvas, LEFT_EYE_POINTS);
			drawLines(canvas, RIGHT_EYE_POINTS);
			canvas.restoreToCount(state);
			return;
		}
		
		bottom = top;
		top += FADING_OUT_DURATION;
		if (progress < top / ENTIRE_DURATION) {
			progress -= bottom / ENTIRE_DURATION;
			progress /= (top - bottom) / ENTIRE_DURATION;
			// The alpha falls as the segment runs; at its midpoint an opaque colour is drawn with
			// alpha floor(255 × 0.5) = 127.
			normalPaint.setColor(Color.argb(
				(int) Math.floor(Color.alpha(color) * (1 - progress)),
				Color.red(color),
				Color.green(color),
				Color.blue(color)
			));
			// Grows the drawing by up to 20% around (256, 256), the middle of the 512-unit box; at
			// the midpoint the factor is 1.1.
			float factor = 1 + progress * 0.2f;
			canvas.scale(factor, factor, 256, 256);
			drawLines(canvas, BODY_POINTS);
			drawLines(canvas, LEFT_EYE_POINTS);
			drawLines(canvas, RIGHT_EYE_POINTS);
			canvas.restoreToCount(state);
			return;
		}
		
		// Reached after the fade segment ends, so nothing but the background is drawn for the rest
		// of the loop.
		canvas.restoreToCount(state);
		
	}
	
	private void drawLines(Canvas canvas, float[] points) {
		drawLines(canvas, points, 0, points.length);
	}
	
	/**
	 * Builds a new Path each call from consecutive x,y pairs, from startIndex up to endIndex,
	 * joined by straight segments and stroked with the shared paint.
	 */
	private void drawLines(Canvas canvas, float[] points, int startIndex, int endIndex) {
		Path path = new Path();
		// The first pair is always used as the starting point, even when endIndex leaves nothing
		// to join to it.
		path.moveTo(points[startIndex], points[startIndex + 1]);
		for (int i = startIndex + 2; i < endIndex; i += 2) {
			path.lineTo(points[i], points[i + 1]);
		}
		canvas.drawPath(path, normalPaint);
	}
	
	/**
	 * The listener is called once, at the next loop boundary, and then dropped; to hear every loop
	 * it must register again from its callback.
	 */
	public void addListenerForNextLoop(Listener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Called on the main looper thread with the new loop count, starting at 0 for the first tick
	 * after play().
	 */
	public interface Listener {
		
		public void onLoadingViewFinishedOneLoop(LoadingView loadingView, int playedTimes);
		
	}
	
	private static class AnimationHandler extends Handler {
		
		private LoadingView loadingView;
		
		public AnimationHandler(LoadingView loadingView) {
			// Binding to the main looper makes handleMessage run on the UI thread, where
			// invalidate() is allowed.
			super(Looper.getMainLooper());
			this.loadingView = loadingView;
		}
		
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public void handleMessage(Message msg) {
			// The 1.3 s offset shifts each boundary earlier: at the default 5.7 s loop the count
			// reaches 1 at step 220 (4400 + 1300 = 5700 ms), 300 ms after the fade ends.
			int currentPlayedTimes = (int) Math.floor((loadingView.step * FRAME_INTERVAL + 1.3f * 1000) / (loadingView.getEntireDuration() * 1000));
			if (loadingView.playedTimes != currentPlayedTimes) {
				// Listeners fire only when the count rises by exactly one; a larger jump, such as
				// after a duration change, just records the new count.
				if (loadingView.playedTimes + 1 == currentPlayedTimes) {
					loadingView.playedTimes = currentPlayedTimes;
					// The queue is copied and cleared before any callback runs, so a listener that
					// re-registers lands in the next loop instead of being called again in this
					// pass.
					List<Listener> nowListeners = new ArrayList<LoadingView.Listener>(loadingView.listeners);
					loadingView.listeners.clear();
					for (Listener listener : nowListeners) {
						listener.onLoadingViewFinishedOneLoop(loadingView, currentPlayedTimes);
					}
				} else {
					loadingView.playedTimes = currentPlayedTimes;
				}
			}
			
			// Every tick redraws, whether or not a loop ended, so onDraw picks up the new step.
			loadingView.invalidate();
		}
		
	}
	
}
