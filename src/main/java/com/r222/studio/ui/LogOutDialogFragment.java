package com.r222.studio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quavira.studio.R;

/**
 * Asks before logging out. Only the confirm button reaches the listener.
 */
public class LogOutDialogFragment extends DialogFragment {
    public interface LogOutListener {
        public void onLogOutConfirmed();
    }

    // Use this instance of the interface to deliver action events
    public LogOutListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The builder takes the resource id directly here. The caller sets listener; a dialog
        // recreated after a configuration change takes its activity.
        if (listener == null) listener = (LogOutListener) getActivity();
        builder.setMessage(R.string.SETTINGS_LOG_OUT_ASK_CONFIRM)
                .setPositiveButton(R.string.SETTINGS_LOG_OUT_CONFIRM, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked "Log out" button, call the listener object and act there.
                        listener.onLogOutConfirmed();
                    }
                })
                .setNegativeButton(R.string.SETTINGS_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        return builder.create();
    }
}
