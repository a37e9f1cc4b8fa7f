/* Stand-in for the Facebook SDK's GraphRequestBatch: runs its requests in order, posted, then calls
 * its callbacks. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs requests on the main thread in one posted task; the SDK sends batches off the main thread.
 */
public class GraphRequestBatch {
    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }

    private final List<GraphRequest> requests = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();

    public GraphRequestBatch() {
    }

    public void add(GraphRequest request) {
        requests.add(request);
    }

    public boolean isEmpty() {
        return requests.isEmpty();
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void executeAsync() {
        final List<GraphRequest> toRun = new ArrayList<>(requests);
        final List<Callback> toCall = new ArrayList<>(callbacks);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (GraphRequest request : toRun) {
                    request.complete(request.execute());
                }
                for (Callback callback : toCall) {
                    callback.onBatchCompleted(GraphRequestBatch.this);
                }
            }
        });
    }
}
