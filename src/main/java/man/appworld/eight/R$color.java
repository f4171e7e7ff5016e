/*
 * Maps each color resource name to a fixed int identifier, so code can pass a checked constant to
 * resource lookups instead of a string name. The 58 values climb by exactly one per field in
 * alphabetical order of name, from 2131099910 for mbridge_black up to 2131099967 for
 * mbridge_white. Every field is static final with a constant initializer, so Java copies the
 * number into any class that reads it at compile time.
 */
package man.appworld.eight;

/**
 * Final and never instantiated, the class acts only as a namespace; since readers hold inlined
 * copies, a changed value reaches them only when they are recompiled as well.
 */
public final class R$color {
    /**
     * Each name maps to one identifier and no two fields share a value, so a lookup by any of
     * these constants reaches exactly one entry.
     */
    public static final int mbridge_black = 2131099910;
    public static final int mbridge_black_66 = 2131099911;
    public static final int mbridge_black_alpha_50 = 2131099912;
    /**
     * Sort order compares whole names character by character, so
     * mbridge_cm_feedback_dialog_chice_bg_pressed at 2131099913 comes before
     * mbridge_cm_feedback_rb_text_color_color_list at 2131099914 because d precedes r.
     */
    public static final int mbridge_cm_feedback_dialog_chice_bg_pressed = 2131099913;
    public static final int mbridge_cm_feedback_rb_text_color_color_list = 2131099914;
    public static final int mbridge_color_999999 = 2131099915;
    public static final int mbridge_color_cc000000 = 2131099916;
    public static final int mbridge_common_white = 2131099917;
    /**
     * The eight mbridge_cpb_ entries take the unbroken run 2131099918 to 2131099925.
     */
    public static final int mbridge_cpb_blue = 2131099918;
    public static final int mbridge_cpb_blue_dark = 2131099919;
    public static final int mbridge_cpb_green = 2131099920;
    public static final int mbridge_cpb_green_dark = 2131099921;
    public static final int mbridge_cpb_grey = 2131099922;
    public static final int mbridge_cpb_red = 2131099923;
    public static final int mbridge_cpb_red_dark = 2131099924;
    public static final int mbridge_cpb_white = 2131099925;
    public static final int mbridge_dd_grey = 2131099926;
    public static final int mbridge_ee_grey = 2131099927;
    public static final int mbridge_interstitial_black = 2131099928;
    public static final int mbridge_interstitial_white = 2131099929;
    public static final int mbridge_more_offer_list_bg = 2131099930;
    public static final int mbridge_nativex_cta_txt_nor = 2131099931;
    public static final int mbridge_nativex_cta_txt_pre = 2131099932;
    public static final int mbridge_nativex_land_cta_bg_nor = 2131099933;
    public static final int mbridge_nativex_por_cta_bg_nor = 2131099934;
    public static final int mbridge_nativex_por_cta_bg_pre = 2131099935;
    public static final int mbridge_nativex_sound_bg = 2131099936;
    public static final int mbridge_purple_200 = 2131099937;
    public static final int mbridge_purple_500 = 2131099938;
    public static final int mbridge_purple_700 = 2131099939;
    public static final int mbridge_reward_black = 2131099940;
    public static final int mbridge_reward_cta_bg = 2131099941;
    public static final int mbridge_reward_desc_textcolor = 2131099942;
    public static final int mbridge_reward_endcard_hor_bg = 2131099943;
    public static final int mbridge_reward_endcard_land_bg = 2131099944;
    public static final int mbridge_reward_endcard_line_bg = 2131099945;
    public static final int mbridge_reward_endcard_vast_bg = 2131099946;
    public static final int mbridge_reward_kiloo_background = 2131099947;
    public static final int mbridge_reward_layer_text_bg = 2131099948;
    public static final int mbridge_reward_minicard_bg = 2131099949;
    public static final int mbridge_reward_six_black_transparent = 2131099950;
    public static final int mbridge_reward_six_black_transparent1 = 2131099951;
    public static final int mbridge_reward_six_black_transparent2 = 2131099952;
    public static final int mbridge_reward_title_textcolor = 2131099953;
    public static final int mbridge_reward_white = 2131099954;
    public static final int mbridge_teal_200 = 2131099955;
    public static final int mbridge_teal_700 = 2131099956;
    public static final int mbridge_video_common_alertview_bg = 2131099957;
    /**
     * The ten mbridge_video_common_alertview_ colors occupy 2131099957 through 2131099966, each
     * default entry sitting just before its pressed partner because d sorts before p.
     */
    public static final int mbridge_video_common_alertview_cancel_button_bg_default = 2131099958;
    public static final int mbridge_video_common_alertview_cancel_button_bg_pressed = 2131099959;
    public static final int mbridge_video_common_alertview_cancel_button_textcolor = 2131099960;
    public static final int mbridge_video_common_alertview_confirm_button_bg_default = 2131099961;
    public static final int mbridge_video_common_alertview_confirm_button_bg_pressed = 2131099962;
    public static final int mbridge_video_common_alertview_confirm_button_textcolor = 2131099963;
    public static final int mbridge_video_common_alertview_content_textcolor = 2131099964;
    public static final int mbridge_video_common_alertview_feedback_rb_bg = 2131099965;
    public static final int mbridge_video_common_alertview_title_textcolor = 2131099966;
    public static final int mbridge_white = 2131099967;

    /**
     * Private and empty, so no code can create an instance and every access goes through the
     * static fields.
     */
    private R$color() {
    }
}
