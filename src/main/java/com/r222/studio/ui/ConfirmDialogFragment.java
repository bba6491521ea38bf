package com.r222.studio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Generic yes/no dialog. The tag is handed back unchanged to both callbacks, so one listener can
 * tell several dialogs apart.
 */
public class ConfirmDialogFragment extends DialogFragment {
    public interface ConfirmDialogListener {
        public void onConfirm(int tag);
        public void onDecline(int tag);
    }

    /**
     * Texts and tag travel in the arguments bundle and are read back in onCreateDialog. The keys
     * here and there must match.
     */
    public static ConfirmDialogFragment newInstance(String message, String yesButton, String noButton, int tag) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("GENERIC_MESSAGE", message);
        args.putString("GENERIC_YES", yesButton);
        args.putString("GENERIC_NO", noButton);
        args.putInt("GENERIC_TAG", tag);
        fragment.setArguments(args);

        return fragment;
    }

    // Use this instance of the interface to deliver action events
    public ConfirmDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Read the message to display, and the tag.
        String message = this.getArguments().getString("GENERIC_MESSAGE");
        String yesButton = this.getArguments().getString("GENERIC_YES");
        String noButton = this.getArguments().getString("GENERIC_NO");
        // Final so the button handlers can capture it. A missing key gives 0 from getInt.
        final int tag = this.getArguments().getInt("GENERIC_TAG");

        // Both buttons call the listener. A dialog recreated after a configuration change has none,
        // as the screen that asked is gone, and its buttons only close it.
        builder.setMessage(message)
                .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK, call the listener object and handle there.
                        if (listener != null) listener.onConfirm(tag);
                    }
                })
                .setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        if (listener != null) listener.onDecline(tag);
                    }
                });

        return builder.create();
    }
}
