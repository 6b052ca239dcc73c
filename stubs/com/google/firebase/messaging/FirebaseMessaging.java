// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (its push server and Firebase project
// can't be had here). getToken() answers this install's token: a random id made on first use and
// kept in the app's SharedPreferences, so it stays the same until the app's data is cleared.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        // Callers pass no context: the token lives with the running application.
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        // The task is already complete with a 32-hex-digit id; the library's task completes later
        // with a token from FCM's servers, and can fail.
        return Tasks.forResult(token);
    }
}
