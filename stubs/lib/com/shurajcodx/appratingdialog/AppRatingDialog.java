/* Stand-in for the rating-prompt library's AppRatingDialog (com.shurajcodx.appratingdialog, not
 * served): a dialog with a row of stars; "Rate" opens the app's store page, "Later" closes it. */
package com.shurajcodx.appratingdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class AppRatingDialog {
    public static class Builder {
        private final Activity activity;
        private int numberOfStars = 5;
        private int defaultRating;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setNumberOfStars(int numberOfStars) {
            this.numberOfStars = numberOfStars;
            return this;
        }

        public Builder setDefaultRating(int defaultRating) {
            this.defaultRating = defaultRating;
            return this;
        }

        public AppRatingDialog create() {
            return new AppRatingDialog(this);
        }
    }

    private final AlertDialog dialog;

    private AppRatingDialog(Builder builder) {
        Activity activity = builder.activity;
        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(builder.numberOfStars);
        ratingBar.setStepSize(1);
        ratingBar.setRating(builder.defaultRating);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog = new AlertDialog.Builder(activity).setView(layout).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Rate", (d, which) -> openStore(activity));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Later", (d, which) -> d.dismiss());
    }

    private static void openStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void show() {
        dialog.show();
    }
}
