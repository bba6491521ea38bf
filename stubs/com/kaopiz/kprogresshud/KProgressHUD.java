/*
 * Stand-in for KProgressHUD as the app calls it: a small working progress dialog, a spinner with
 * its label, built on the platform Dialog.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {
    public enum Style { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final TextView label;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 48, 48, 48);
        box.addView(new ProgressBar(context));
        label = new TextView(context);
        box.addView(label);
        dialog.setContentView(box);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** The platform spinner is the one style there is. */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    /** The label. */
    public KProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    /** Whether Back closes it. */
    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** The spin speed; the platform spinner keeps its own. */
    public KProgressHUD setAnimationSpeed(int speed) {
        return this;
    }

    /** How much the screen behind is dimmed. */
    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
