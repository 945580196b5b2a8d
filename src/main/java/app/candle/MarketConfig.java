/*
 * Holds the store id that the rating and analytics code branch on.
 */
package app.candle;

public abstract class MarketConfig {
    public static int marketId = 1;
}
