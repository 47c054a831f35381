// Stand-in for Play in-app review: no store; a requested flow is granted and launching it succeeds.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        Log.i("stand-in", "review: flow requested");
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("stand-in", "review: flow launched for " + activity.getClass().getSimpleName());
        return new Task<>(null);
    }
}
