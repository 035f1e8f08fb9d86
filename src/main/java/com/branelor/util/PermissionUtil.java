/*
 * Helpers for runtime permissions that a fragment asks for. A request either shows a rationale
 * dialog first or shows a toast and asks at once. The answer comes back to the fragment's
 * onRequestPermissionsResult under the same requestCode, where isPermissionGranted picks one
 * permission out of the answer's arrays. A refusal can then be reported with
 * PermissionDeniedDialog, which may also close the activity.
 */
package com.branelor.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    /** Runtime permissions apply from API 23 on. */
    public static boolean shouldRequestPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Asks for permission under requestCode. messages holds the rationale, shown in a dialog whose
     * OK asks where Android says to show one, and the toast shown otherwise before asking.
     */
    public static void requestPermission(final Fragment fragment, final int requestCode, final String permission,
                                         int[] messages) {
        // In the rationale branch the request is made only when OK is tapped. Closing the dialog
        // any other way asks nothing, and the fragment gets no answer.
        if (fragment.shouldShowRequestPermissionRationale(permission)) {
            new AlertDialog.Builder(fragment.requireContext())
                    .setMessage(messages[0])
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.requestPermissions(new String[]{permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            // messages[1] is read only here and messages[0] only above, so the array needs two
            // entries or this branch throws ArrayIndexOutOfBoundsException.
            ToastUtil.show(fragment.requireContext(), messages[1]);
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /** True when permission is in the answer and was granted. */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        // Bounding by both lengths copes with arrays of different sizes. An empty answer, as after
        // a cancelled request, gives false. If the permission appears twice, the first entry
        // decides.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permissions[i].equals(permission)) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /** Tells that a permission was refused; OK closes the activity where finishActivity is set. */
    public static class PermissionDeniedDialog extends DialogFragment {

        private static final String FINISH_ACTIVITY = "finishActivity";
        private static final String MESSAGE = "message";

        /**
         * The values go into the arguments so the dialog is rebuilt with them after recreation.
         */
        public static PermissionDeniedDialog newInstance(boolean finishActivity, int message) {
            Bundle args = new Bundle();
            args.putBoolean(FINISH_ACTIVITY, finishActivity);
            args.putInt(MESSAGE, message);
            PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read once and kept final so the click handler can use it.
            final boolean finishActivity = requireArguments().getBoolean(FINISH_ACTIVITY);
            return new AlertDialog.Builder(requireContext())
                    .setMessage(requireArguments().getInt(MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With finishActivity false, OK only closes the dialog.
                            if (finishActivity) {
                                requireActivity().finish();
                            }
                        }
                    })
                    .create();
        }
    }
}
