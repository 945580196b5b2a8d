/*
 * Renders a candle onto a Canvas supplied by the caller, who calls advanceFrame to step through
 * the states and draw once per frame. All artwork is authored at 1080x1920 and scaled to the
 * screen through scaleMatrix. Entering state 2 decodes the flame artwork, starts the looping sound
 * and registers for accelerometer events; returning to state 0 stops both. onSensorChanged updates
 * sensorValue and maxRange, which draw reads to shift the flame tip.
 */
package app.candle;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.cisana.candle.R;

/**
 * Three states: 0 draws candleBitmap, 1 is never drawn, and 2 draws litBitmap with a warped
 * flame, looping sound and sensor-driven sway.
 */
public class CandleView implements SensorEventListener {
	// UI
	private Paint flamePaint;
	private Paint blackPaint;
    private DisplayMetrics metrics;
    private Matrix scaleMatrix;
    private Matrix flameMatrix;
    private int[] history = new int[40];

    private BitmapFactory.Options decodeOptions;

    /**
     * Screen-to-design ratios; on a 720x1280 screen both are 720/1080 = 1280/1920 ≈ 0.667.
     */
    float scaleX, scaleY;
	
	// Flame
	private Bitmap candleBitmap;
    private Bitmap flameBitmap;
    private Bitmap litBitmap;
    private int flameX;
    private int flameY;
	private int candleY;
	
	// Sound
	private SoundPool soundPool;
	private float volume;
	private int soundId;
	private int streamId;
	private int loadedSounds;
	
	// Animation
	private int frameIndex;
	private int tickCounter;
	private int swayRange;
	
	// Sensor
	private SensorManager sensorManager;
	private Sensor sensor;
	private float sensorValue;
	private float maxRange;
	private int orientation;
	
	// Device
	private Context context;
	
	// Constants
	final int initialState = 0;
	
	public CandleView(Context context) {
		super();
		this.context = context;
		init();
	}
	
	// Returns 2 when the device is turned against its natural orientation, else 1
	private int computeOrientation() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		
		Configuration config = context.getResources().getConfiguration();
		
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}
	
	private void init() {
		frameIndex = initialState;
		tickCounter = 0;
		loadedSounds = 0;
		streamId = 0;
		sensorValue = 0.0f;
		
		// Create the Paint
		flamePaint = new Paint();
		flamePaint.setAntiAlias(true);
		flamePaint.setFilterBitmap(true);
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// Counts finished loads whatever their status; advanceFrame starts the flame sound only
		// when this is above zero, so entering state 2 before loading completes stays silent.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sId, int status) {
				loadedSounds++;
		}});
		// Load flame sound
		soundId = soundPool.load(context, R.raw.candle64, 1);
		
		// Get the system volume
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Get metrics and set options
        metrics = context.getResources().getDisplayMetrics();
        decodeOptions = new BitmapFactory.Options();
        // Turns off density scaling so decoded artwork keeps its pixel size; the 1080x1920 crops
        // below need a source at least that large.
        decodeOptions.inScaled = false;

        scaleX = (float)metrics.widthPixels/1080;
        scaleY = (float)metrics.heightPixels/1920;

        scaleMatrix = new Matrix();
        scaleMatrix.postScale(scaleX, scaleY);

        // Pre load images
        flameMatrix = new Matrix();

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.spenta, decodeOptions);
        candleBitmap = Bitmap.createBitmap(bitmap, 0, 0, 1080, 1920, scaleMatrix, false);

        // With scaleY ≈ 0.667 on a 720x1280 screen, candleY = 1280 - 533 = 747 and swayRange = 720
        // / 4 = 180 pixels.
        candleY = candleBitmap.getHeight() - (int)(800.0f * scaleY);
        swayRange = candleBitmap.getWidth() / 4;

		// Create the manager of the sensors
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		if (sensor != null)
		{
			maxRange = sensor.getMaximumRange();
		}
		else
		{
			maxRange = 1.0f;
		}
		// maxRange starts at 1.0 either way and onSensorChanged raises it to the largest absolute
		// reading seen.
		maxRange = 1.0f;
		
		// Computed once here; onSensorChanged uses it to pick which accelerometer axis drives the
		// sway.
		orientation = computeOrientation();
	}
	
	public void advanceFrame() {
		// States cycle 0, 1, 2, 0; states 0 and 1 recycle a bitmap the next state no longer draws,
		// and states 0 and 2 decode what they draw.
		frameIndex++;
        if(frameIndex >= 3) {
            frameIndex = initialState;
        }
		switch (frameIndex) {
			// Candle Frame
			case 0:
				computeOrientation();
				
				// Leaving state 2 stops the looping stream and the sensor updates, so nothing
				// plays or sways while the plain candle shows.
				if (streamId != 0) {
					soundPool.stop(streamId);
					streamId = 0;
				}
				sensorManager.unregisterListener(this);

                candleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.spenta, decodeOptions);
                candleBitmap = Bitmap.createBitmap(candleBitmap, 0, 0, 1080, 1920, scaleMatrix, false);

                if (flameBitmap != null) {
                    flameBitmap.recycle();
                }

				break;
			// Unlit frame
			case 1:
				tickCounter = 0;
				if (candleBitmap != null) {
					candleBitmap.recycle();
				}
				break;

			// Burning frame
			case 2:
                flameBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fiamma, decodeOptions);
                flameBitmap = Bitmap.createBitmap(flameBitmap, 0, 0, flameBitmap.getWidth(), flameBitmap.getHeight(), scaleMatrix, false);

                litBitmap =  BitmapFactory.decodeResource(context.getResources(), R.drawable.accesa_no_fiamma, decodeOptions);
                litBitmap = Bitmap.createBitmap(litBitmap, 0, 0, 1080, 1920, scaleMatrix, false);

                // Centres the flame horizontally and puts its top 400 design pixels down, which is
                // 267 pixels on a 1280-pixel-tall screen.
                flameX = (metrics.widthPixels / 2) - flameBitmap.getWidth() / 2;
                flameY = Math.round(400.0f * scaleY);
			
				// Start flame sound
				if (loadedSounds > 0) {
					// A loop value of -1 repeats the sound until the stream is stopped in state 0
					// or by pause.
					streamId = soundPool.play(soundId, volume, volume, 1, -1, 1.0f);
				}

				// Start sensors
				if (sensor != null)
                {
					sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
				}
				break;
		}
	}

	public void draw(Canvas canvas) {
		// Rendering
		if (canvas == null) {
			return;
		}
		// Animation state
		switch (frameIndex) {
			// Candle Frame
			case 0:
				canvas.drawBitmap(candleBitmap, 0, 0, null);
				break;
			// Unlit frame
			case 1:
				// State 1 lasts only until the next draw, which moves straight to state 2 without
				// drawing anything this frame.
				advanceFrame();
				break;
			// Burning frame
			case 2:
                // Maps tilt to pixels: a reading of 4.9 with maxRange 9.8 and swayRange 180 moves
                // the tip 90 pixels, and the clamp keeps the shift within ±swayRange.
                int sensorDelta = (int)((sensorValue/maxRange)*swayRange);

                if(sensorDelta > swayRange){
                    sensorDelta = swayRange;
                } else if (sensorDelta < -swayRange){
                    sensorDelta = -swayRange;
                }

				canvas.drawBitmap(litBitmap, 0, 0, flamePaint);

                float src[] = {
						0, 0,
						flameBitmap.getWidth(), 0,
						0, flameBitmap.getHeight(),
						flameBitmap.getWidth(), flameBitmap.getHeight()
				};

                // Per-frame flicker: at scale 1, rY is 0 to 49 pixels downward and rX is -10 to 9
                // pixels, because the int casts truncate.
                int rY = (int)(Math.random() * 50 * scaleY);
                int rX = (int)(Math.random() * 20 * scaleX) - 10;

				// Only the top two corners move, so the flame base stays fixed while its tip sways
				// and flickers; four point pairs give setPolyToPoly a perspective warp.
				float dst[] = {
                            flameX + sensorDelta + rX, flameY + rY,
                            flameX + sensorDelta + flameBitmap.getWidth() + rX, flameY + rY,
                            flameX, flameY + flameBitmap.getHeight(),
                            flameX + flameBitmap.getWidth(), flameY + flameBitmap.getHeight()
				};
				
				flameMatrix.setPolyToPoly(src, 0, dst, 0, 4);
				canvas.drawBitmap(flameBitmap, flameMatrix, flamePaint);
				break;
		}
	}
	
	public int getFrame()
	{
		return frameIndex;
	}
	
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}
	
	public void pause()
	{
		if(sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		if (streamId != 0) {
			soundPool.stop(streamId);
			streamId = 0;
		}
	}
	
	public void release()
	{
		// After release the SoundPool cannot play again, so this belongs at the end of the host's
		// lifetime.
		soundPool.release();
	}
	
	public void resume()
	{
		// Only re-registers the sensor, in any state; the sound restarts only when advanceFrame
		// next enters state 2.
		if (sensorManager != null && sensor != null)
		{
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Orientation 1 reads the accelerometer's x axis and 2 reads its y axis.
		if (orientation == 1)
		{
			sensorValue = event.values[0];
		}
		else
		{
			sensorValue = event.values[1];
		}
		// Raising maxRange keeps |sensorValue| ≤ maxRange, which bounds the ratio used in draw.
		if (Math.abs(sensorValue) > maxRange)
		{
			maxRange = Math.abs(sensorValue);
		}
	}

}
