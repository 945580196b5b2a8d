package app.candle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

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
}
