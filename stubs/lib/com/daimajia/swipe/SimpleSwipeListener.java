/* Stand-in for the swipe library's SimpleSwipeListener (com.daimajia.swipe, not served): SwipeLayout
 * calls onOpen when a row has been swiped open. */
package com.daimajia.swipe;

public class SimpleSwipeListener {
    public void onOpen(SwipeLayout layout) {
    }
}
