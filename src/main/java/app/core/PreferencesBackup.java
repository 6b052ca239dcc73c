/*
 * Copies whole preference files into serialized map files in the app cache directory and writes
 * them back when the live preferences look wiped. backupValidPreferences saves five files: the
 * default preferences, the location cache, "LastSent", the MainActivity-named file and
 * "UserIdentity", each on its own background thread. restoreIfInvalid checks four preference files
 * and, only when all four are empty, restores the same five from their backups. Each backup file
 * is named after its preference file plus ".file", with "default.file" used for the default
 * preferences.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.evlalor.mymoonphase.controllers.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class PreferencesBackup {

  // Restores all preferences from their backups when every checked preference file is empty
  public static void restoreIfInvalid(Context context) {

    try {
      SharedPreferences appRaterPrefs = context
              .getSharedPreferences("apprater", Context.MODE_PRIVATE);
      SharedPreferences locationPrefs = context
              .getSharedPreferences(LocationCache.prefsName, Context.MODE_PRIVATE);
      SharedPreferences moonPrefs = context
              .getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
      SharedPreferences localLastSentPrefs =
              context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);

      Map<String, ?> appRaterValues = appRaterPrefs.getAll();
      Map<String, ?> locationValues = locationPrefs.getAll();
      Map<String, ?> moonPrefsValues = moonPrefs.getAll();
      Map<String, ?> localLastSentPrefsValues = localLastSentPrefs.getAll();

      // All four must be empty; a single remaining key in any of them skips the restore. A fresh
      // install also passes this test, and then each restore simply finds no backup file and
      // returns.
      if (appRaterValues.size() == 0 && locationValues.size() == 0 && moonPrefsValues.size() == 0 && localLastSentPrefsValues.size() == 0) {
        System.err.println("Preferences - Invalid preferences found.");

        // Restore preference
        PreferencesBackup.restorePreferences(context, "");
        PreferencesBackup.restorePreferences(context, LocationCache.prefsName);
        PreferencesBackup.restorePreferences(context, "LastSent");
        PreferencesBackup.restorePreferences(context, MainActivity.class.getSimpleName());
        PreferencesBackup.restorePreferences(context, "UserIdentity");

        System.err.println("Preferences - Invalid preferences restored.");

      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  public static void restorePreferences(Context context, String sharedPrefsName) {

    ObjectInputStream inputStream = null;

    try {

      SharedPreferences.Editor prefsEditor;

      // An empty name selects the default preferences and the "default.file" backup, matching
      // backupPreferences.
      if(sharedPrefsName.equals("")) {
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator + "default" + ".file";
        File file = new File(filePath);

        if(!file.exists()) {
          System.err.println("No preference backup found.");
          return;
        }

        inputStream = new ObjectInputStream(new FileInputStream(filePath));
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      } else {
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator + sharedPrefsName + ".file";
        File file = new File(filePath);

        if(!file.exists()) {
          System.err.println("No preference backup found.");
          return;
        }

        inputStream = new ObjectInputStream(new FileInputStream(filePath));
        prefsEditor = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE).edit();
      }

      // The editor's clear takes effect before the puts when applied, so the live file ends up
      // holding exactly the backed-up entries; if reading fails, apply is never reached and the
      // live values stay.
      prefsEditor.clear();

      // The file must hold the Map written by backupPreferences; any other object makes the cast
      // throw, and the restore is abandoned.
      Map<String, ?> entries = (Map<String, ?>) inputStream.readObject();

      for (Map.Entry<String, ?> entry : entries.entrySet()) {
        Object v = entry.getValue();
        String key = entry.getKey();

        // Only boolean, float, int, long and string values are restored; a value of any other
        // type, such as a string set, is dropped.
        if (v instanceof Boolean)
          prefsEditor.putBoolean(key, ((Boolean) v).booleanValue());
        else if (v instanceof Float)
          prefsEditor.putFloat(key, ((Float) v).floatValue());
        else if (v instanceof Integer)
          prefsEditor.putInt(key, ((Integer) v).intValue());
        else if (v instanceof Long)
          prefsEditor.putLong(key, ((Long) v).longValue());
        else if (v instanceof String)
          prefsEditor.putString(key, ((String) v));
      }

      prefsEditor.apply();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closed in finally, so the stream is released after a successful read and after a failed
      // one.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  public static void backupValidPreferences(Context context) {
    try {
      System.err.println("Preferences - Backing up valid preferences.");

      // Back up preferences
      PreferencesBackup.backupPreferences(context, "");
      PreferencesBackup.backupPreferences(context, LocationCache.prefsName);
      PreferencesBackup.backupPreferences(context, "LastSent");
      PreferencesBackup.backupPreferences(context, MainActivity.class.getSimpleName());
      PreferencesBackup.backupPreferences(context, "UserIdentity");

      System.err.println("Preferences - Backing up valid preferences complete.");

    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }


  // Backs up preferences to a file in the cache directory
  // When active preferences are invalid, we can restore values from this backup
  public static void backupPreferences(Context context, String sharedPrefsName) {

    try {

      String filePath;
      SharedPreferences prefs;

      if(sharedPrefsName.equals("")) {
        filePath = context.getCacheDir().getAbsolutePath() + File.separator + "default" + ".file";
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
      } else {
        filePath = context.getCacheDir().getAbsolutePath() + File.separator + sharedPrefsName + ".file";
        prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
      }

      // Values are read on the calling thread before the new thread starts, so the file reflects
      // the preferences as they were at call time.
      final Map<String, ?> data = prefs.getAll();

      final String path = filePath;

      // Each call starts its own thread and returns at once, so the file may not be written yet
      // when the method returns.
      new Thread(new Runnable() {

        @Override
        public void run() {
          // FileOutputStream replaces any earlier backup, and try-with-resources closes both
          // streams even if writing fails.
          try (FileOutputStream file = new FileOutputStream(path);
               ObjectOutputStream stream = new ObjectOutputStream(file)) {
            stream.writeObject(data);
            stream.flush();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

      }).start();


    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
