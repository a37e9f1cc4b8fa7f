/* Stand-in for the Facebook SDK's AppEventsLogger: logs with android.util.Log the app events it
 * would send. */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

/**
 * Nothing is sent: newLogger ignores its context, and activateApp and logPurchase only write a
 * line to the Android log.
 */
public class AppEventsLogger {
    private static final String TAG = "FacebookSDK";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        logPurchase(purchaseAmount, currency, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        StringBuilder text = new StringBuilder("{");
        if (parameters != null) {
            for (String key : new TreeSet<>(parameters.keySet())) {
                if (text.length() > 1) {
                    text.append(", ");
                }
                text.append(key).append('=').append(parameters.get(key));
            }
        }
        text.append('}');
        Log.i(TAG, "logPurchase amount=" + purchaseAmount.toPlainString()
                + " currency=" + currency.getCurrencyCode() + " parameters=" + text);
    }
}
