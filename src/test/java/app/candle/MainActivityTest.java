/*
 * Robolectric tests that drive MainActivity with native graphics. Each test draws the content view
 * into a bitmap and reads pixels at points given in 1080×1920 art coordinates. They also check the
 * accelerometer listeners, the sound pool, the rate dialog and the FirebaseAnalytics log lines.
 * setUp sets the market id and registers an accelerometer, so it must run before start builds the
 * activity.
 */
package app.candle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.cisana.candle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * ARGB values compared with Bitmap.getPixel results at the sampled points.
     */
    static final int UNLIT = 0xFF9E9E9E, LIT = 0xFFFFF3C4, FLAME = 0xFFFF8C00;
    static final long TEN_DAYS = 10L * 24 * 60 * 60 * 1000;

    ShadowSensorManager sensors;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    View view;

    /** A screen-sized canvas that keeps the matrix and height the flame was last drawn with. */
    static class Screen extends Canvas {
        final Bitmap bitmap;
        Matrix flame;
        int flameHeight;

        Screen(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawBitmap(Bitmap b, Matrix matrix, Paint paint) {
            // Copying keeps the matrix as it was at this call. The last bitmap drawn through this
            // overload is taken to be the flame.
            flame = new Matrix(matrix);
            flameHeight = b.getHeight();
            super.drawBitmap(b, matrix, paint);
        }
    }

    @Before
    public void setUp() {
        MarketConfig.marketId = 1;
        // The accelerometer is added to the application's SensorManager so the lit candle has a
        // sensor to register with; later tests count its listeners.
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Child 0 of the content frame is the anonymous View that MainActivity passed to
        // setContentView.
        view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    Screen draw() {
        Screen screen = new Screen(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(screen);
        return screen;
    }

    int pixel(Screen screen, float xArt, float yArt) {
        // Scales art coordinates to the view's real size. For a 540×960 view, art point (540,
        // 1500) reads pixel (270, 750).
        return screen.bitmap.getPixel((int) (xArt * view.getWidth() / 1080), (int) (yArt * view.getHeight() / 1920));
    }

    void light() {
        view.performClick();
        draw();
    }

    void tilt(float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(Arrays.copyOf(values, 3)).build());
    }

    @Test
    public void opensOnTheUnlitCandle() {
        start();
        assertEquals(UNLIT, pixel(draw(), 540, 1500));
    }

    @Test
    public void tapLightsTheCandleWithFlameAndSound() {
        start();
        Object candle = ReflectionHelpers.getField(activity, "candleView");
        // Reads private fields by reflection to reach the pool, then reports the candle sound as
        // loaded before the tap that plays it.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(candle, "soundPool"));
        pool.notifyResourceLoaded(R.raw.candle64, true);
        light();
        assertTrue(pool.wasResourcePlayed(R.raw.candle64));
        // Clearing the flag first means the check below proves that drawing alone, through
        // onDraw's invalidate, requests the next frame.
        shadowOf(view).clearWasInvalidated();
        Screen lit = draw();
        assertTrue(shadowOf(view).wasInvalidated());
        assertEquals(LIT, pixel(lit, 540, 1500));
        // The flame is sampled at art height 600, well above the body point at 1500.
        assertEquals(FLAME, pixel(lit, 540, 600));
        assertEquals(1, sensors.getListeners().size());
    }

    @Test
    public void flameLeansWithTiltUpToAQuarterOfTheWidth() {
        start();
        light();
        // A tilt of 0.5 is expected to lean the flame half of a quarter width. A tilt of 50 lies
        // past the cap, so the lean stops at a quarter; both checks allow 10 pixels.
        float quarter = view.getWidth() / 4;
        tilt(0.5f);
        assertEquals(quarter / 2, lean(draw()), 10);
        tilt(50f);
        assertEquals(quarter, lean(draw()), 10);
    }

    @Test
    public void turnedAgainstItsNaturalOrientationTheFlameFollowsY() {
        // Rotating the display by 90 degrees makes the device's y axis the horizontal one, so a
        // large x tilt leaves the flame upright and a y tilt leans it fully.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        start();
        light();
        tilt(50f, 0f);
        assertEquals(0, lean(draw()), 10);
        tilt(0f, 50f);
        assertEquals(view.getWidth() / 4, lean(draw()), 10);
    }

    /**
     * Maps the flame bitmap's top-left (0,0) and bottom-left (0,h) through its last matrix. The x
     * difference is how far right the tip sits of the base, and it is negative for a lean to the
     * left.
     */
    static float lean(Screen screen) {
        float[] corners = {0, 0, 0, screen.flameHeight};
        screen.flame.mapPoints(corners);
        return corners[0] - corners[2];
    }

    @Test
    public void secondTapBlowsItOut() {
        start();
        light();
        view.performClick();
        assertEquals(UNLIT, pixel(draw(), 540, 1500));
        // Blowing the candle out must also unregister the accelerometer, not only draw the unlit
        // body.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void pauseReleasesAndResumeTakesBackTheSensor() {
        start();
        light();
        // Pausing a lit candle must drop its listener, and resuming must register exactly one
        // again.
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        assertEquals(1, sensors.getListeners().size());
    }

    @Test
    public void twentiethLaunchTenDaysOnShowsThePrompt() {
        MarketConfig.marketId = 2;
        // Seeds 19 launches so the call made in onCreate is the 20th, with the first launch 10
        // days back.
        nineteenLaunchesTenDaysAgo();
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    /**
     * Writes through the application because the activity does not exist yet; the file name must
     * match the one the prompt reads.
     */
    static void nineteenLaunchesTenDaysAgo() {
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
                .putLong("launch_count", 19)
                .putLong("date_firstlaunch", System.currentTimeMillis() - TEN_DAYS)
                .commit();
    }

    @Test
    public void playMarketAsksForTheReviewAndEndsWithoutDialogWithNoStore() {
        nineteenLaunchesTenDaysAgo();
        start();
        // Uses market id 1 from setUp. Idling the main looper runs the review work that was
        // posted; with no store on the device, it logs under PlayCore and shows no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowLog.getLogsForTag("PlayCore").isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startLogsTheMarketOnce() {
        start();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Exactly two lines are expected from onCreate: the user property first, then the market
        // event.
        assertEquals(2, logs.size());
        assertEquals("user property market=googleplay", logs.get(0).msg);
        assertEquals("event market name=googleplay", logs.get(1).msg);
    }

    @Test
    public void shareLogsAndSendsTheStoreLink() {
        start();
        choose("Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the original send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=com.example.candle", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("event share_app click=1", last());
    }

    @Test
    public void otherAppsLogsAndOpensTheStore() {
        start();
        choose("Other apps");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().startsWith("market://search"));
        assertEquals("event button_other_apps click=1", last());
    }

    /**
     * Calls the menu callbacks directly on a RoboMenu. Titles are matched against the resolved
     * string resources, so the texts must equal the default resources' "Share" and "Other apps".
     */
    void choose(String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    /**
     * Returns the newest FirebaseAnalytics log message; it throws if nothing was logged.
     */
    static String last() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        return logs.get(logs.size() - 1).msg;
    }
}
