/*
 * Returns a per-install identifier of the form MMPA-<random UUID> in upper case, created and saved
 * in the "UserIdentity" preferences on the first call; any failure yields empty text.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UserIdentity {


  private static String idPrefix = "MMPA";

  public static String getAppUserId(Context context) {
    try {
      SharedPreferences prefs = context.getSharedPreferences(
              "UserIdentity", Context.MODE_PRIVATE);

      String appUserID = prefs.getString("appUserID", "");
      if (appUserID.length() == 0) {
        appUserID = (idPrefix + "-" + UUID.randomUUID().toString()).toUpperCase();
        prefs.edit().putString("appUserID", appUserID).apply();
      }

      return appUserID;

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return "";
  }

}
