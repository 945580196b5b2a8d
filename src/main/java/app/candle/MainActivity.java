/*
 * Builds the screen from a plain View whose onDraw hands the canvas to CandleView and then calls
 * invalidate, and whose clicks call CandleView.advanceFrame. The activity's pause, resume and
 * destroy callbacks go to the same CandleView. The options menu first logs the click through
 * MarketAnalytics and then starts a share chooser or a store search.
 */
package app.candle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cisana.candle.R;

/**
 * The launcher activity: shows the candle full screen, lights and blows it out on each tap, and
 * starts the analytics and the rate prompt.
 */
public class MainActivity extends Activity {
    private static final int MENU_SHARE = 1;
    private static final int MENU_OTHER_APPS = 2;

    private CandleView candleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the View, because the anonymous onDraw and the click listener both read
        // this field and must never see null.
        candleView = new CandleView(this);
        View view = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                candleView.draw(canvas);
                // Asking for a redraw from inside onDraw makes the view draw again on the next
                // frame, so the candle is redrawn continuously without a timer.
                invalidate();
            }
        };
        view.setOnClickListener(v -> candleView.advanceFrame());
        setContentView(view);

        MarketAnalytics.init(this);
        AppRater.maybeShowRatePrompt(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        candleView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        candleView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        candleView.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.share);
        menu.add(Menu.NONE, MENU_OTHER_APPS, Menu.NONE, R.string.other_apps);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case logs its click before it starts the activity. Any other item id falls through
        // to the superclass.
        switch (item.getItemId()) {
            case MENU_SHARE:
                MarketAnalytics.logShareAppClick(this);
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "market://details?id=com.example.candle");
                startActivity(Intent.createChooser(send, getString(R.string.share)));
                return true;
            case MENU_OTHER_APPS:
                MarketAnalytics.logOtherAppsClick(this);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example")));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
