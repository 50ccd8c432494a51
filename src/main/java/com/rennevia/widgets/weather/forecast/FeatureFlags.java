/*
 * Fixed build switches parsed from string literals: debug, test mode and analytics are off, and
 * production is on.
 */
package com.rennevia.widgets.weather.forecast;

public final class FeatureFlags {
    public static final boolean isDebugBuild = Boolean.parseBoolean("false");
    public static final boolean isTestMode = Boolean.parseBoolean("false");
    public static final boolean isProduction = Boolean.parseBoolean("true");
    public static final boolean isAnalyticsEnabled = Boolean.parseBoolean("false");
}
