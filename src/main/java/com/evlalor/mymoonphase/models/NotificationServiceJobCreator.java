/*
 * Maps job tags to jobs for the job library. Both NotificationService tags yield a new
 * NotificationService, so they run identical code. Any other tag yields null, so this creator does
 * not handle it.
 */
package com.evlalor.mymoonphase.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class NotificationServiceJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case NotificationService.TAG:
                return new NotificationService();

            case NotificationService.TAG_NOW:
                return new NotificationService();

            default:
                return null;
        }
    }

}
