// Stand-in for Play Core's ReviewManagerFactory (not served here): there is no Play Store on this machine,
// so every review task completes unsuccessfully.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {}

    public static ReviewManager create(Context context) {
        return new NoStoreReviewManager();
    }
}

final class NoStoreReviewManager implements ReviewManager {
    @Override
    public Task<ReviewInfo> requestReviewFlow() {
        return new FailedTask<>();
    }

    @Override
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new FailedTask<>();
    }
}

/** An already completed, failed task; listeners are called on the main thread. */
final class FailedTask<ResultT> extends Task<ResultT> {
    private final RuntimeException exception =
            new IllegalStateException("Play Store is not available: in-app review cannot be requested");

    @Override
    public boolean isSuccessful() {
        return false;
    }

    @Override
    public ResultT getResult() {
        throw exception;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(FailedTask.this);
            }
        });
        return this;
    }
}
