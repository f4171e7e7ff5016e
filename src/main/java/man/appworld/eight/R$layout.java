/*
 * Maps layout resource names to int identifiers for use in place of the names in resource lookups.
 * The 38 values run without gaps from 2131624164 for mbridge_bt_container to 2131624201 for
 * mbridge_same_choice_one_layout_portrait, ascending in the character order of the names. They are
 * compile-time constants, so each reading class holds its own copy taken when it was compiled.
 */
package man.appworld.eight;

public final class R$layout {
    public static final int mbridge_bt_container = 2131624164;
    public static final int mbridge_cm_alertview = 2131624165;
    public static final int mbridge_cm_feedback_notice_layout = 2131624166;
    public static final int mbridge_cm_feedbackview = 2131624167;
    public static final int mbridge_cm_loading_layout = 2131624168;
    public static final int mbridge_interstitial_activity = 2131624169;
    public static final int mbridge_more_offer_activity = 2131624170;
    public static final int mbridge_nativex_fullbasescreen = 2131624171;
    public static final int mbridge_nativex_fullscreen_top = 2131624172;
    public static final int mbridge_nativex_mbmediaview = 2131624173;
    public static final int mbridge_nativex_playerview = 2131624174;
    /**
     * The three mbridge_order_layout_ entries take 2131624175 to 2131624177, item first, then
     * landscape before portrait.
     */
    public static final int mbridge_order_layout_item = 2131624175;
    public static final int mbridge_order_layout_list_landscape = 2131624176;
    public static final int mbridge_order_layout_list_portrait = 2131624177;
    public static final int mbridge_playercommon_player_view = 2131624178;
    /**
     * Twenty-one mbridge_reward_ layouts fill 2131624179 to 2131624199; a base name sorts ahead of
     * its suffixed form, as templete before templete_transparent.
     */
    public static final int mbridge_reward_activity_video_templete = 2131624179;
    public static final int mbridge_reward_activity_video_templete_transparent = 2131624180;
    public static final int mbridge_reward_clickable_cta = 2131624181;
    public static final int mbridge_reward_end_card_layout_landscape = 2131624182;
    public static final int mbridge_reward_end_card_layout_portrait = 2131624183;
    public static final int mbridge_reward_end_card_more_offer_item = 2131624184;
    public static final int mbridge_reward_endcard_h5 = 2131624185;
    public static final int mbridge_reward_endcard_native_half_landscape = 2131624186;
    public static final int mbridge_reward_endcard_native_half_portrait = 2131624187;
    public static final int mbridge_reward_endcard_native_hor = 2131624188;
    public static final int mbridge_reward_endcard_native_land = 2131624189;
    public static final int mbridge_reward_endcard_vast = 2131624190;
    /**
     * mbridge_reward_layer_floor is 2131624191 and its numbered forms 302, 802 and 904 follow in
     * digit order before _bottom at 2131624195, since digits sort below letters.
     */
    public static final int mbridge_reward_layer_floor = 2131624191;
    public static final int mbridge_reward_layer_floor_302 = 2131624192;
    public static final int mbridge_reward_layer_floor_802 = 2131624193;
    public static final int mbridge_reward_layer_floor_904 = 2131624194;
    public static final int mbridge_reward_layer_floor_bottom = 2131624195;
    public static final int mbridge_reward_more_offer_view = 2131624196;
    public static final int mbridge_reward_videoend_cover = 2131624197;
    public static final int mbridge_reward_videoview_item = 2131624198;
    public static final int mbridge_reward_view_tag_item = 2131624199;
    /**
     * The last pair keeps landscape before portrait, ending the sequence at 2131624201.
     */
    public static final int mbridge_same_choice_one_layout_landscape = 2131624200;
    public static final int mbridge_same_choice_one_layout_portrait = 2131624201;

    private R$layout() {
    }
}
