/* Stand-in for Play Core's ReviewManager: the Play Store's review card, which here is only logged
 * (tag "PlayReview") when it is shown. */
package com.google.android.play.core.review;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public final class ReviewManager {

    private static final String TAG = "PlayReview";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;

    ReviewManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Log.i(TAG, "requestReviewFlow " + packageName);
        ReviewTask<ReviewInfo> task = new ReviewTask<>();
        task.complete(new ReviewInfo());
        return task;
    }

    /** Completes once the card has been shown, on a later turn of the main looper. */
    public Task<Void> launchReviewFlow(final Activity activity, ReviewInfo info) {
        final ReviewTask<Void> task = new ReviewTask<>();
        mainHandler.post(() -> {
            Log.i(TAG, "review card shown for " + packageName + " over " + activity.getClass().getName());
            task.complete(null);
        });
        return task;
    }

    /** A task that never fails; used on the main thread only. */
    private final class ReviewTask<ResultT> extends Task<ResultT> {
        private final List<OnCompleteListener<ResultT>> listeners = new ArrayList<>();
        private boolean complete;
        private ResultT result;

        void complete(ResultT result) {
            this.result = result;
            complete = true;
            for (OnCompleteListener<ResultT> listener : listeners) {
                post(listener);
            }
            listeners.clear();
        }

        @Override
        public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
            if (complete) {
                post(listener);
            } else {
                listeners.add(listener);
            }
            return this;
        }

        @Override
        public boolean isSuccessful() {
            return complete;
        }

        @Override
        public ResultT getResult() {
            return result;
        }

        private void post(final OnCompleteListener<ResultT> listener) {
            mainHandler.post(() -> listener.onComplete(this));
        }
    }
}
