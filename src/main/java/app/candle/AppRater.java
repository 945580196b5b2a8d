/*
 * Decides when to ask the user to rate the app and shows the request. maybeShowRatePrompt counts
 * calls and keeps the first call time in a private preferences file. Once both thresholds are met,
 * it passes its still-open editor to showRatePrompt. showRatePrompt branches on
 * MarketConfig.marketId: two ids show nothing, id 1 runs the Play in-app review flow, and any
 * other id builds a dialog whose decline button writes the stop flag through that same editor.
 */
package app.candle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisana.candle.R;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public abstract class AppRater {

    /**
     * Runs when the review-info request finishes; on success it starts the review flow, which
     * needs context to be an Activity or the cast throws ClassCastException.
     */
    private static void onReviewRequestComplete(ReviewManager reviewManager, Context context, Task<ReviewInfo> request) {
        if (request.isSuccessful()) {
			// We got Reviewinfo object
			ReviewInfo reviewInfo = request.getResult();
			Task<Void> flow = reviewManager.launchReviewFlow((Activity) context, reviewInfo);
			flow.addOnCompleteListener(result -> {
				onReviewComplete(result);
			});
		} else {
            // The request failed; its error code is read but not handled
			((ReviewException) request.getException()).getErrorCode();
		}
    }

    private static void onReviewComplete(Task<Void> result) {
    }

    public static void maybeShowRatePrompt(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false))
            return;
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first-launch time is stored yet, so the first call records the current
        // time and later calls keep it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= 20) {
            if (System.currentTimeMillis() >= date_firstLaunch + 
                    (10 * 24 * 60 * 60 * 1000)) {
                showRatePrompt(context, editor);
            }
        }
        
        // Commits the counter and first-launch time after showRatePrompt returns; the dialog's
        // decline button may commit this same editor again later.
        editor.commit();
    }   
    
    public static void showRatePrompt(final Context context, final SharedPreferences.Editor editor) {
	
        if (MarketConfig.marketId == 5) {
			return;
		}
		
		if (MarketConfig.marketId == 7) {
			return;
		}
		
		// The review result arrives asynchronously, and this path never sets the stop flag, so
		// each qualifying launch requests the flow again.
		if (MarketConfig.marketId == 1) {
			final ReviewManager reviewManager = ReviewManagerFactory.create(context);
			Task<ReviewInfo> request = reviewManager.requestReviewFlow();
			request.addOnCompleteListener(task -> {
				onReviewRequestComplete(reviewManager, context, task);
			});
			return;
		}
		
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(context.getString(R.string.rate) + " VirtualCandle");
        
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        // Text
        TextView tv = new TextView(context);
        tv.setText(context.getString(R.string.rate_request));
        tv.setHorizontalScrollBarEnabled(false);
        tv.setSingleLine(false);
        tv.setPadding(8, 0, 8, 10);
        ll.addView(tv);

        // "Rate" button
        Button rateButton = new Button(context);
        rateButton.setText(context.getString(R.string.rate) + " VirtualCandle");
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing without setting the stop flag, so the prompt returns on
                // the next qualifying launch.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.candle")));
                dialog.dismiss();
            }
        });
        ll.addView(rateButton);

        // "Later" button
        Button laterButton = new Button(context);
        laterButton.setText(context.getString(R.string.remind_me_later));
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(laterButton);

        // "Don't show again" button
        Button noButton = new Button(context);
        noButton.setText(context.getString(R.string.no_thanks));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editor may be null, and then declining only closes the dialog, so the prompt can
                // come back.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(noButton);

        dialog.setContentView(ll);        
        dialog.show();        
    }
}
