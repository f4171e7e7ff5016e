/*
 * Holds four style identifiers, 2132018092 through 2132018095, each one above the previous in name
 * order.
 */
package man.appworld.eight;

public final class R$style {
    public static final int mbridge_common_activity_style = 2132018092;
    public static final int mbridge_reward_theme = 2132018093;
    public static final int mbridge_transparent_common_activity_style = 2132018094;
    public static final int mbridge_transparent_theme = 2132018095;

    private R$style() {
    }
}
