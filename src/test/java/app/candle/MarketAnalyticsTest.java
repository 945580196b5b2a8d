/*
 * Checks MarketAnalytics through the log lines of the Firebase stub. An unmapped market id sets no
 * user property and logs an event with an empty name. Calling logMarketEvent first still writes
 * the property and the event exactly once.
 */
package app.candle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketAnalyticsTest {
    @Test
    public void unknownMarketSetsNoPropertyAndLogsAnEmptyName() {
        MarketConfig.marketId = 9;
        MarketAnalytics.init(RuntimeEnvironment.getApplication());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(1, logs.size());
        assertEquals("event market name=", logs.get(0).msg);
    }

    @Test
    public void marketEventAsTheFirstCallIsLoggedOnce() {
        MarketConfig.marketId = 2;
        // Clearing this private static field by reflection makes the call below the first one, so
        // it has to set up analytics itself.
        ReflectionHelpers.setStaticField(MarketAnalytics.class, "analytics", null);
        MarketAnalytics.logMarketEvent(RuntimeEnvironment.getApplication());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(2, logs.size());
        assertEquals("user property market=amazon", logs.get(0).msg);
        assertEquals("event market name=amazon", logs.get(1).msg);
    }
}
