/*
 * Exposes one Godot-callable method that asks Play for review info and, if that asynchronous
 * request succeeds, launches the review flow over the current activity. The work is posted to the
 * UI thread. Failures are only logged, and no result reaches the caller.
 */
package com.britevan.sugarreview;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * In-app review via the Play Core ReviewManager, as a Godot Android plugin.
 * Launches the native review flow on demand.
 */
public class SugarReview extends GodotPlugin {
    private static final String TAG = "SugarReview";

    public SugarReview(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "SugarReview";
    }

    @UsedByGodot
    public void requestReview() {
        Activity activity = getActivity();
        if (activity == null) return;
        // The activity is captured here and reused by the completion listener when it launches the
        // flow.
        activity.runOnUiThread(() -> {
            try {
                ReviewManager manager = ReviewManagerFactory.create(activity);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // The Task returned by launchReviewFlow is not observed, so whether a
                        // dialog appeared is never reported.
                        manager.launchReviewFlow(activity, task.getResult());
                    } else {
                        Log.w(TAG, "review flow failed", task.getException());
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "review error", e);
            }
        });
    }
}
