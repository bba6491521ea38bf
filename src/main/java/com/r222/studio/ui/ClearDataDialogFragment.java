package com.r222.studio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quavira.studio.R;

/**
 * Asks before clearing data. Only the confirm button reaches the listener, and cancel just
 * dismisses.
 */
public class ClearDataDialogFragment extends DialogFragment {
    public interface ClearDataListener {
        public void onClearConfirmed();
    }

    // Use this instance of the interface to deliver action events
    public ClearDataListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The caller sets listener. It is a plain field, not part of the arguments, so a dialog
        // recreated after a configuration change takes its activity.
        if (listener == null) listener = (ClearDataListener) getActivity();
        builder.setMessage(this.getString(R.string.SETTINGS_DATA_ASK_CONFIRM))
                .setPositiveButton(R.string.SETTINGS_DATA_CLEAR_CONFIRM, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User confirmed clearing the data, call the listener object and act there.
                        listener.onClearConfirmed();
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
