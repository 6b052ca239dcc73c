/*
 * Tracks app launches in the "apprater" preferences and, once enough launches and days have
 * passed, asks the in-app review API for a review a single time. countLaunch increments the count,
 * stamps the first-launch time and calls requestReview, which fetches review info asynchronously
 * and hands it to launchReviewFlow. The same preference file also holds a one-time flag for the
 * notification setup dialog. getFirstLaunchSeconds exposes the stamped time, which Onboarding
 * uses.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.evlalor.mymoonphase.R;

public class AppRater {

  private static boolean reviewFlowStarted = false;

  /**
   * Meant to run once per launch; every read here comes before the single commit at the end, so
   * the count, first-launch time and shown flag are written together.
   */
  public static void countLaunch(Activity activity) {
    SharedPreferences prefs =
            activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    boolean dontShow = prefs.getBoolean("dontshowagain", false);
    boolean hasShownPaidDialog = prefs.getBoolean("pro_dialog", false);
    boolean proDialog = prefs.getBoolean("pro_found_dialog", false);

    SharedPreferences.Editor editor = prefs.edit();

    long launch_count = prefs.getLong("launch_count", 0);

    launch_count++;
    editor.putLong("launch_count", launch_count);

    // Get date of first launch
    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    // A stored 0 means no launch has been recorded yet, so the first call stamps the current time
    // in milliseconds.
    if (date_firstLaunch == 0) {
      date_firstLaunch = System.currentTimeMillis();
      editor.putLong("date_firstlaunch", date_firstLaunch);
    }

    if(hasShownPaidDialog) {
      try {
        boolean hasShownNew = prefs.getBoolean("has_shown_new_pro_dialog", false);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Wait for at least 5 launches and 4 days before asking for a review
    if (launch_count >= 5) {
      if (!dontShow) {
        // 86400000 ms is one day, so the gap is 345,600,000 ms; a first launch at time T allows
        // the request on the fifth or later launch at T + 345,600,000 or after.
        if (System.currentTimeMillis() >= date_firstLaunch + (86400000 * 4)) {

          requestReview(activity, editor);

          // Set as soon as the asynchronous request starts, not when it finishes, so a failed
          // review flow is never retried.
          editor.putBoolean("dontshowagain", true);

        }
      }

    }

    editor.commit();
  }

  public static long getFirstLaunchSeconds(Context context) {
    SharedPreferences prefs =
            context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    return prefs.getLong("date_firstlaunch", 0) / 1000;
  }

  /**
   * Only a successful task yields ReviewInfo; a failed task or an exception from the launch ends
   * quietly, with no review shown.
   */
  private static void launchReviewFlow(final ReviewManager reviewManager, final Activity activity, Task<ReviewInfo> task) {
    try {
      if (task.isSuccessful()) {
        ReviewInfo reviewInfo = task.getResult();
        reviewManager.launchReviewFlow(activity, reviewInfo);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void setReviewFlowStarted() {
    reviewFlowStarted = true;
  }

  /**
   * True while any gate still holds: fewer than 5 launches, less than 4 days since the first
   * launch, or no cached weather entries. Example: 7 launches over 5 days with an empty or null
   * weather list still returns true.
   */
  public static boolean isRatingDeferred(Activity activity) {
    SharedPreferences prefs =
            activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    long launch_count = prefs.getLong("launch_count", 0);
    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    boolean hasWeatherData = WeatherCache.getWeatherEntries() != null && WeatherCache.getWeatherEntries().size() > 0;

    return launch_count < 5 || System.currentTimeMillis() < date_firstLaunch + (86400000 * 4) || !hasWeatherData;
  }

  public static void showNotificationDialog(Context context) {

    SharedPreferences prefs =
            context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    boolean hasShownNotificationDialog = prefs.getBoolean("notification_dialog", false);

    if(hasShownNotificationDialog) {
      return;
    }

    SharedPreferences.Editor editor = prefs.edit();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(context.getString(R.string.notification_setup_title));
    builder.setMessage(context.getString(R.string.notification_setup_msg)).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    Dialog notificationDialog = builder.create();
    try {
      notificationDialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The shown flag is written even when show() threw, so the dialog is attempted at most once.
    if (editor != null) {
      editor.putBoolean("notification_dialog", true);
      editor.commit();
    }
  }

  public static void requestReview(final Activity activity, final SharedPreferences.Editor editor) {

    try {
      final ReviewManager reviewManager = ReviewManagerFactory.create(activity);

      Task<ReviewInfo> request = reviewManager.requestReviewFlow();

      request.addOnCompleteListener(task -> {

        launchReviewFlow(reviewManager, activity, task);

      });
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

}
