/*
 * Maps drawable resource names to int identifiers that callers can use in place of the names. The
 * 134 fields take consecutive values from 2131231202 for mbridge_banner_close to 2131231335 for
 * mbridge_video_common_half_star, with no gaps and no repeats, in the character order of their
 * names. As static final constants with literal values, they are copied into each reading class
 * when it is compiled, so a value edited here is seen only by callers rebuilt afterwards.
 */
package man.appworld.eight;

/**
 * Final class with only static members; it exists to group the drawable constants under one type.
 */
public final class R$drawable {
    /**
     * Position depends only on name order: mbridge_banner_close at 2131231202 is first because no
     * other name sorts lower, and mbridge_bottom_media_control follows at 2131231203.
     */
    public static final int mbridge_banner_close = 2131231202;
    public static final int mbridge_bottom_media_control = 2131231203;
    /**
     * A name that is a prefix of another sorts first, so mbridge_cm_alertview_cancel_bg is
     * 2131231205 and its _nor and _pressed variants follow at 2131231206 and 2131231207.
     */
    public static final int mbridge_cm_alertview_bg = 2131231204;
    public static final int mbridge_cm_alertview_cancel_bg = 2131231205;
    public static final int mbridge_cm_alertview_cancel_bg_nor = 2131231206;
    public static final int mbridge_cm_alertview_cancel_bg_pressed = 2131231207;
    public static final int mbridge_cm_alertview_confirm_bg = 2131231208;
    public static final int mbridge_cm_alertview_confirm_bg_nor = 2131231209;
    public static final int mbridge_cm_alertview_confirm_bg_pressed = 2131231210;
    /**
     * The mbridge_cm_ block spans 2131231204 to 2131231239, thirty-six entries; base names come
     * before their suffixed forms, for example backward, then backward_disabled, backward_nor and
     * backward_selected.
     */
    public static final int mbridge_cm_backward = 2131231211;
    public static final int mbridge_cm_backward_disabled = 2131231212;
    public static final int mbridge_cm_backward_nor = 2131231213;
    public static final int mbridge_cm_backward_selected = 2131231214;
    public static final int mbridge_cm_btn_shake = 2131231215;
    public static final int mbridge_cm_circle_50black = 2131231216;
    /**
     * Unrelated names slot in by spelling alone: mbridge_cm_end_animation at 2131231217 lands
     * between circle_50black and exits.
     */
    public static final int mbridge_cm_end_animation = 2131231217;
    public static final int mbridge_cm_exits = 2131231218;
    public static final int mbridge_cm_exits_nor = 2131231219;
    public static final int mbridge_cm_exits_selected = 2131231220;
    public static final int mbridge_cm_feedback_btn_bg = 2131231221;
    public static final int mbridge_cm_feedback_choice_btn_bg = 2131231222;
    public static final int mbridge_cm_feedback_choice_btn_bg_nor = 2131231223;
    public static final int mbridge_cm_feedback_choice_btn_bg_pressed = 2131231224;
    public static final int mbridge_cm_feedback_dialog_view_bg = 2131231225;
    public static final int mbridge_cm_feedback_dialog_view_btn_bg = 2131231226;
    public static final int mbridge_cm_forward = 2131231227;
    public static final int mbridge_cm_forward_disabled = 2131231228;
    public static final int mbridge_cm_forward_nor = 2131231229;
    public static final int mbridge_cm_forward_selected = 2131231230;
    public static final int mbridge_cm_head = 2131231231;
    public static final int mbridge_cm_highlight = 2131231232;
    public static final int mbridge_cm_progress = 2131231233;
    public static final int mbridge_cm_progress_drawable = 2131231234;
    public static final int mbridge_cm_progress_icon = 2131231235;
    public static final int mbridge_cm_refresh = 2131231236;
    public static final int mbridge_cm_refresh_nor = 2131231237;
    public static final int mbridge_cm_refresh_selected = 2131231238;
    public static final int mbridge_cm_tail = 2131231239;
    /**
     * The two mbridge_demo_star_ entries pair nor at 2131231240 with sel at 2131231241, n sorting
     * before s.
     */
    public static final int mbridge_demo_star_nor = 2131231240;
    public static final int mbridge_demo_star_sel = 2131231241;
    /**
     * Ordering is by character, not by meaning: mbridge_download_message_dialog_star_sel at
     * 2131231242 precedes mbridge_download_message_dilaog_star_nor at 2131231243 because a sorts
     * before l where the names first differ.
     */
    public static final int mbridge_download_message_dialog_star_sel = 2131231242;
    public static final int mbridge_download_message_dilaog_star_nor = 2131231243;
    public static final int mbridge_finger_media_control = 2131231244;
    /**
     * mbridge_icon_click_circle precedes mbridge_icon_click_hand, 2131231245 and 2131231246, since
     * c sorts before h.
     */
    public static final int mbridge_icon_click_circle = 2131231245;
    public static final int mbridge_icon_click_hand = 2131231246;
    public static final int mbridge_icon_play_bg = 2131231247;
    /**
     * Interstitial close and over take 2131231248 and 2131231249, right before the native loading
     * drawable at 2131231250.
     */
    public static final int mbridge_interstitial_close = 2131231248;
    public static final int mbridge_interstitial_over = 2131231249;
    public static final int mbridge_native_bg_loading_camera = 2131231250;
    /**
     * The mbridge_nativex_ drawables fill 2131231251 through 2131231274, twenty-four entries.
     */
    public static final int mbridge_nativex_close = 2131231251;
    public static final int mbridge_nativex_cta_land_nor = 2131231252;
    public static final int mbridge_nativex_cta_land_pre = 2131231253;
    public static final int mbridge_nativex_cta_por_nor = 2131231254;
    public static final int mbridge_nativex_cta_por_pre = 2131231255;
    public static final int mbridge_nativex_full_land_close = 2131231256;
    public static final int mbridge_nativex_full_protial_close = 2131231257;
    public static final int mbridge_nativex_fullview_background = 2131231258;
    public static final int mbridge_nativex_pause = 2131231259;
    public static final int mbridge_nativex_play = 2131231260;
    public static final int mbridge_nativex_play_bg = 2131231261;
    public static final int mbridge_nativex_play_progress = 2131231262;
    /**
     * Digits sort before the underscore, so mbridge_nativex_sound1 to sound8 take 2131231263 to
     * 2131231270 and mbridge_nativex_sound_animation follows at 2131231271.
     */
    public static final int mbridge_nativex_sound1 = 2131231263;
    public static final int mbridge_nativex_sound2 = 2131231264;
    public static final int mbridge_nativex_sound3 = 2131231265;
    public static final int mbridge_nativex_sound4 = 2131231266;
    public static final int mbridge_nativex_sound5 = 2131231267;
    public static final int mbridge_nativex_sound6 = 2131231268;
    public static final int mbridge_nativex_sound7 = 2131231269;
    public static final int mbridge_nativex_sound8 = 2131231270;
    public static final int mbridge_nativex_sound_animation = 2131231271;
    public static final int mbridge_nativex_sound_bg = 2131231272;
    public static final int mbridge_nativex_sound_close = 2131231273;
    public static final int mbridge_nativex_sound_open = 2131231274;
    public static final int mbridge_order_layout_list_bg = 2131231275;
    /**
     * The mbridge_reward_ drawables form the largest run, 2131231276 to 2131231322, forty-seven
     * entries.
     */
    public static final int mbridge_reward_activity_ad_end_land_des_rl_hot = 2131231276;
    /**
     * mbridge_reward_close at 2131231277 comes just before mbridge_reward_close_ec at 2131231278,
     * again showing a shorter prefix name sorting first.
     */
    public static final int mbridge_reward_close = 2131231277;
    public static final int mbridge_reward_close_ec = 2131231278;
    public static final int mbridge_reward_end_close_shape_oval = 2131231279;
    public static final int mbridge_reward_end_land_shape = 2131231280;
    public static final int mbridge_reward_end_pager_logo = 2131231281;
    public static final int mbridge_reward_end_shape_oval = 2131231282;
    public static final int mbridge_reward_flag_cn = 2131231283;
    public static final int mbridge_reward_flag_en = 2131231284;
    public static final int mbridge_reward_more_offer_default_bg = 2131231285;
    public static final int mbridge_reward_notice = 2131231286;
    public static final int mbridge_reward_popview_close = 2131231287;
    public static final int mbridge_reward_shape_choice = 2131231288;
    public static final int mbridge_reward_shape_choice_rl = 2131231289;
    public static final int mbridge_reward_shape_end_pager = 2131231290;
    public static final int mbridge_reward_shape_mf_selector = 2131231291;
    public static final int mbridge_reward_shape_mof_like_normal = 2131231292;
    public static final int mbridge_reward_shape_mof_like_pressed = 2131231293;
    public static final int mbridge_reward_shape_order = 2131231294;
    public static final int mbridge_reward_shape_order_history = 2131231295;
    public static final int mbridge_reward_shape_progress = 2131231296;
    public static final int mbridge_reward_shape_videoend_buttonbg = 2131231297;
    public static final int mbridge_reward_sound_close = 2131231298;
    public static final int mbridge_reward_sound_open = 2131231299;
    /**
     * Sixteen mbridge_reward_two_title_ entries, 2131231300 to 2131231315, put land before por for
     * each name part, then end with zh and zh_trad.
     */
    public static final int mbridge_reward_two_title_arabia_land = 2131231300;
    public static final int mbridge_reward_two_title_arabia_por = 2131231301;
    public static final int mbridge_reward_two_title_en_land = 2131231302;
    public static final int mbridge_reward_two_title_en_por = 2131231303;
    public static final int mbridge_reward_two_title_france_land = 2131231304;
    public static final int mbridge_reward_two_title_france_por = 2131231305;
    public static final int mbridge_reward_two_title_germany_land = 2131231306;
    public static final int mbridge_reward_two_title_germany_por = 2131231307;
    public static final int mbridge_reward_two_title_japan_land = 2131231308;
    public static final int mbridge_reward_two_title_japan_por = 2131231309;
    public static final int mbridge_reward_two_title_korea_land = 2131231310;
    public static final int mbridge_reward_two_title_korea_por = 2131231311;
    public static final int mbridge_reward_two_title_russian_land = 2131231312;
    public static final int mbridge_reward_two_title_russian_por = 2131231313;
    public static final int mbridge_reward_two_title_zh = 2131231314;
    public static final int mbridge_reward_two_title_zh_trad = 2131231315;
    public static final int mbridge_reward_user = 2131231316;
    public static final int mbridge_reward_vast_end_close = 2131231317;
    public static final int mbridge_reward_vast_end_ok = 2131231318;
    public static final int mbridge_reward_video_icon = 2131231319;
    public static final int mbridge_reward_video_progress_bg = 2131231320;
    public static final int mbridge_reward_video_progressbar_bg = 2131231321;
    public static final int mbridge_reward_video_time_count_num_bg = 2131231322;
    /**
     * After the reward run come shape, slide and splash names, 2131231323 to 2131231332, still one
     * value per step.
     */
    public static final int mbridge_shape_btn = 2131231323;
    public static final int mbridge_shape_line = 2131231324;
    public static final int mbridge_shape_splash_corners_14 = 2131231325;
    public static final int mbridge_slide_hand = 2131231326;
    public static final int mbridge_slide_rightarrow = 2131231327;
    public static final int mbridge_splash_button_bg_gray = 2131231328;
    public static final int mbridge_splash_button_bg_gray_55 = 2131231329;
    public static final int mbridge_splash_button_bg_green = 2131231330;
    public static final int mbridge_splash_close_bg = 2131231331;
    public static final int mbridge_splash_notice = 2131231332;
    /**
     * The three mbridge_video_common_ star drawables close the sequence at 2131231333 to
     * 2131231335, full and full_while before half.
     */
    public static final int mbridge_video_common_full_star = 2131231333;
    public static final int mbridge_video_common_full_while_star = 2131231334;
    public static final int mbridge_video_common_half_star = 2131231335;

    /**
     * Private so the class is never instantiated; only the static fields are used.
     */
    private R$drawable() {
    }
}
