/*
 * A dialog with a title, a body and one button per action (up to three, as an AlertDialog holds).
 * A click stores the action's index in clickedButton and wakes the threads waiting on the
 * fragment, as DSMainActivity.showDialogAndWaitForResult does. It cannot be cancelled, so the
 * waiting caller always gets a button.
 */
package com.seldera.dating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DSDialogFragment extends DialogFragment {
    /**
     * Null until a button is picked.
     */
    Integer clickedButton = null;

    public static DSDialogFragment newInstance(String title, String body, String[] actions) {
        DSDialogFragment dialog = new DSDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("body", body);
        args.putStringArray("actions", actions);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] actions = getArguments().getStringArray("actions");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("body"));
        if (actions.length > 0) {
            builder.setPositiveButton(actions[0], clickListener(0));
        }
        if (actions.length > 1) {
            builder.setNegativeButton(actions[1], clickListener(1));
        }
        if (actions.length > 2) {
            builder.setNeutralButton(actions[2], clickListener(2));
        }
        return builder.create();
    }

    private DialogInterface.OnClickListener clickListener(final int index) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                synchronized (DSDialogFragment.this) {
                    clickedButton = index;
                    DSDialogFragment.this.notifyAll();
                }
            }
        };
    }
}
