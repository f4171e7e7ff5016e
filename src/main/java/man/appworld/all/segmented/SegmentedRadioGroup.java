/*
 * Gives each child of a radio group a background that matches its place, so the buttons read as
 * one segmented bar. The first and last children get end pieces, middle children get plain
 * segments, and a lone child gets a single-segment background.
 */
package man.appworld.all.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import man.appworld.R;

public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context,attrs);
        
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children inflated from XML only exist from this point on. Children added later in code
        // get no background from here.
        applyBackgrounds();
    }

    private void applyBackgrounds() {
        int count = super.getChildCount();
        if (count > 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.radio_button_first);
            for (int i=1;i<count-1;i++){
                super.getChildAt(i).setBackgroundResource(R.drawable.radio_button);
            }
            super.getChildAt(count-1).setBackgroundResource(R.drawable.radio_button_last);
        } else if (count == 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.radio_button_single);
        }
    }

}
