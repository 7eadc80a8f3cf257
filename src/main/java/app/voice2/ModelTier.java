/*
 * Seven model tiers, each pairing a lowercase key, a numeric code that rises from 0 to 6 in
 * declaration order, and a display label. UNKNOWN has an empty label, and BET2_COMPACT and COMPACT
 * share the same label string, so a label alone does not identify a tier.
 */
package app.voice2;

import scrolling.HdrPackageParser;

public enum ModelTier {
    UNKNOWN("unknown", 0, ""),
    BET2_COMPACT("bet2_compact", 1, "\u538b\u7f29"),
    COMPACT("compact", 2, "\u538b\u7f29"),
    BET1_STANDARD("bet1_standard", 3, "\u6807\u51c6"),
    PLUS("plus", 4, "\u589e\u5f3a"),
    PREMIUM("premium", 5, "\u4f18\u5316"),
    PREMIUM_HIGH("premium_high", 6, "\u6700\u4f73");

    public static final HdrPackageParser companion = HdrPackageParser.INSTANCE;
    public final int code;
    public final String label;
    public final String key;

    ModelTier(String key, int code, String label) {
        this.key = key;
        this.label = label;
        this.code = code;
    }
}
