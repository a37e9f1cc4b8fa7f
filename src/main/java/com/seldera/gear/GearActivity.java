/*
 * The engine's base activity: its content is a FrameLayout holding the GearView, and it is
 * reachable statically from onCreate to onDestroy. It creates the store (Google's, the one this
 * program has) and passes its lifecycle on to it.
 */
package com.seldera.gear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class GearActivity extends Activity {
    private static GearActivity instance;
    private static FrameLayout root;
    private static GearView view;

    public static GearActivity getInstance() {
        return instance;
    }

    public static ViewGroup getRoot() {
        return root;
    }

    public static GearView getView() {
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        root = new FrameLayout(this);
        view = new GearView(this);
        root.addView(view);
        setContentView(root);

        // BillingAndroid reads getInstance() while it is built.
        if (Billing.Instance() == null) {
            Billing.Create(Billing.GOOGLE);
        }
        if (Billing.Instance() != null) {
            Billing.Instance().onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Billing.Instance() != null) {
            Billing.Instance().onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Billing.Instance() != null) {
            Billing.Instance().onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (Billing.Instance() != null) {
            Billing.Instance().onDestroy();
        }
        if (GearView.s_loop != null) {
            GearView.s_loop.Stop();
            GearView.s_loop = null;
        }
        super.onDestroy();
        if (instance == this) {
            instance = null;
            root = null;
            view = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Billing.Instance() != null) {
            Billing.Instance().onActivityResult(requestCode, resultCode, data);
        }
    }
}
