/*
 * Sends the store identity and button clicks to Firebase Analytics through one lazily created
 * shared instance. A public method called while the instance is null creates it through init. init
 * itself sets the market user property and logs the market event, so that first call records both
 * as well. MarketConfig.marketId selects the store name, and ids outside 1 to 7 match no case.
 */
package app.candle;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class MarketAnalytics {
    /**
     * Stays null until init runs; the public methods check it first.
     */
    private static FirebaseAnalytics analytics = null;

    public static void setMarketProperty(Context context) {
        if (analytics == null) {
            init(context);
        }

        // When reached from the null branch above, init has already set the property, so it is set
        // twice with the same value.
        switch (MarketConfig.marketId) {
            case 1:
                analytics.setUserProperty("market", "googleplay");
                break;
            case 2:
                analytics.setUserProperty("market", "amazon");
                break;
            case 3:
                analytics.setUserProperty("market", "samsung");
                break;
            case 4:
                analytics.setUserProperty("market", "slideme");
                break;
            case 5:
                analytics.setUserProperty("market", "lg");
                break;
            case 6:
                analytics.setUserProperty("market", "huawei");
                break;
            case 7:
                analytics.setUserProperty("market", "aptoide");
                break;
        }
    }

    public static void init(Context context) {
        // Assigned before the calls below, because both would otherwise see null and call init
        // again.
        analytics = FirebaseAnalytics.getInstance(context);
        setMarketProperty(context);
        logMarketEvent(context);
    }

    public static void logMarketEvent(Context context) {

        // A first call taken through init logs the market event there, so it is not logged again.
        if (analytics == null) {
            init(context);
            return;
        }

        // Ids outside 1 to 7 keep this initial value in the logged event.
        String marketName = "";

        switch (MarketConfig.marketId) {
            case 1:
                marketName = "googleplay";
                break;
            case 2:
                marketName = "amazon";
                break;
            case 3:
                marketName = "samsung";
                break;
            case 4:
                marketName = "slideme";
                break;
            case 5:
                marketName = "lg";
                break;
            case 6:
                marketName = "huawei";
                break;
            case 7:
                marketName = "aptoide";
                break;
        }

        Bundle params = new Bundle();
        params.putString("name", marketName);

        analytics.logEvent("market", params);
    }

    public static void logOtherAppsClick(Context context) {
        if (analytics == null) {
            init(context);
        }

        Bundle params = new Bundle();
        // Each click logs one event with a constant count of 1.
        params.putInt("click", 1);
        analytics.logEvent("button_other_apps", params);
    }

    public static void logShareAppClick(Context context) {
        if (analytics == null) {
            init(context);
        }

        Bundle params = new Bundle();
        params.putInt("click", 1);
        analytics.logEvent("share_app", params);
    }

}
