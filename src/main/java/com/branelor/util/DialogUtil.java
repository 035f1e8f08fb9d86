package com.branelor.util;

import android.app.AlertDialog;
import android.content.Context;

public final class DialogUtil {

    private DialogUtil() {
    }

    /** A dialog with that title and message and an OK button. */
    public static void showMessage(Context context, int title, int message) {
        // title and message are string resource ids. OK only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
