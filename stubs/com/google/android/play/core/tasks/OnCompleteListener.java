/* Stand-in for Play Core's OnCompleteListener: hears that a Task has completed. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
