/*
 * Holds eleven dimension identifiers, 2131165716 through 2131165726, all named for one alert view
 * and ascending in name order; contentview_maxwidth at 2131165724 sits before contentview_minwidth
 * at 2131165725 because a precedes i.
 */
package man.appworld.eight;

public final class R$dimen {
    public static final int mbridge_video_common_alertview_bg_padding = 2131165716;
    public static final int mbridge_video_common_alertview_button_height = 2131165717;
    public static final int mbridge_video_common_alertview_button_margintop = 2131165718;
    public static final int mbridge_video_common_alertview_button_radius = 2131165719;
    public static final int mbridge_video_common_alertview_button_textsize = 2131165720;
    public static final int mbridge_video_common_alertview_button_width = 2131165721;
    public static final int mbridge_video_common_alertview_content_margintop = 2131165722;
    public static final int mbridge_video_common_alertview_content_size = 2131165723;
    public static final int mbridge_video_common_alertview_contentview_maxwidth = 2131165724;
    public static final int mbridge_video_common_alertview_contentview_minwidth = 2131165725;
    public static final int mbridge_video_common_alertview_title_size = 2131165726;

    /**
     * Private constructor keeps the class a pure holder of the static constants.
     */
    private R$dimen() {
    }
}
