/*
 * Queues intents for this JobIntentService under one fixed job id. The library runs them one at a
 * time on a background thread, calling onHandleWork for each.
 */
package tr.gov.dalrolix.manisasehirhastanesi.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Background work queued by the splash after a successful sign-in.
 */
public class MedricsService extends JobIntentService {

    /**
     * JobIntentService needs the same job id for every enqueue of this class.
     */
    private static final int JOB_ID = 1000;

    public static void startMedricsWork(Context context, Intent work) {
        enqueueWork(context, MedricsService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The only caller queues an empty intent and nothing reads a result, so there is no work
        // to do here.
    }
}
