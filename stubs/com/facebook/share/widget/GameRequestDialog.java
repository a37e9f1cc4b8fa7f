/* Stand-in for the Facebook SDK's GameRequestDialog: with no screen, show sends the app request to
 * the content's recipients (see com.facebook.StandInData) and answers the callback, posted. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInData;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    /** callback may be null: then the outcome is not reported. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    /** With no recipients (an invite, where the person would pick friends) the dialog is cancelled. */
    public void show(final GameRequestContent content) {
        final FacebookCallback<Result> listener = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<String> recipients = content.getRecipients();
                if (recipients == null || recipients.isEmpty()) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    return;
                }
                StandInData.sendRequest(content.getData(), content.getMessage(), recipients);
                if (listener != null) {
                    listener.onSuccess(new Result(recipients));
                }
            }
        });
    }

    public static final class Result {
        private final List<String> requestRecipients;

        Result(List<String> requestRecipients) {
            this.requestRecipients = new ArrayList<>(requestRecipients);
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }

        @Override
        public String toString() {
            return "GameRequestDialog.Result{requestRecipients=" + requestRecipients + "}";
        }
    }
}
