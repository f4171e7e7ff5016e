/*
 * Holds int identifiers for two animation resources, consecutive in name order.
 */
package man.appworld.eight;

public final class R$anim {
    public static final int mbridge_reward_activity_open = 2130771999;
    public static final int mbridge_reward_activity_stay = 2130772000;

    private R$anim() {
    }
}
