/*
 * Maps 22 string resource names to int identifiers, 2131951901 through 2131951922, one higher per
 * field in name order, for use with resource lookups in place of the names.
 */
package man.appworld.eight;

public final class R$string {
    /**
     * The twelve mbridge_cm_feedback_ strings hold 2131951901 to 2131951912, with btn_text first
     * because b sorts before d.
     */
    public static final int mbridge_cm_feedback_btn_text = 2131951901;
    public static final int mbridge_cm_feedback_dialog_close_close = 2131951902;
    public static final int mbridge_cm_feedback_dialog_close_submit = 2131951903;
    public static final int mbridge_cm_feedback_dialog_content_fraud = 2131951904;
    public static final int mbridge_cm_feedback_dialog_content_misleading = 2131951905;
    public static final int mbridge_cm_feedback_dialog_content_not_play = 2131951906;
    public static final int mbridge_cm_feedback_dialog_content_other = 2131951907;
    public static final int mbridge_cm_feedback_dialog_content_por_violence = 2131951908;
    public static final int mbridge_cm_feedback_dialog_content_sound_problems = 2131951909;
    public static final int mbridge_cm_feedback_dialog_privacy_des = 2131951910;
    public static final int mbridge_cm_feedback_dialog_submit_notice = 2131951911;
    public static final int mbridge_cm_feedback_dialog_title = 2131951912;
    /**
     * The ten mbridge_reward_ strings follow at 2131951913 to 2131951922, appdesc before apptitle
     * since d precedes t.
     */
    public static final int mbridge_reward_appdesc = 2131951913;
    public static final int mbridge_reward_apptitle = 2131951914;
    public static final int mbridge_reward_clickable_cta_btntext = 2131951915;
    public static final int mbridge_reward_endcard_ad = 2131951916;
    public static final int mbridge_reward_endcard_vast_notice = 2131951917;
    public static final int mbridge_reward_heat_count_unit = 2131951918;
    public static final int mbridge_reward_install = 2131951919;
    public static final int mbridge_reward_video_view_reward_time_complete = 2131951920;
    public static final int mbridge_reward_video_view_reward_time_left = 2131951921;
    public static final int mbridge_reward_viewed_text_str = 2131951922;

    /**
     * Private and empty, so the class only groups constants and is never created.
     */
    private R$string() {
    }
}
