// Stand-in for Play in-app review's ReviewManager: the request completes with a ReviewInfo and the
// launch logs that it showed the flow; no Play Store is asked.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public final class ReviewManager {
    private static final String TAG = "ReviewManager";

    ReviewManager() {}

    public Task<ReviewInfo> requestReviewFlow() {
        Log.i(TAG, "requestReviewFlow");
        return new Task<>(new ReviewInfo(), null);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i(TAG, "launchReviewFlow showed the review flow for " + activity.getComponentName().flattenToShortString());
        return new Task<>(null, null);
    }
}
