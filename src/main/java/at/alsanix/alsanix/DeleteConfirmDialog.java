/*
 * Builds a yes/no alert for deleting a tag and hands the button pressed to the host activity as
 * one boolean. The host shows the fragment and acts in onFinishDeleteConfirmDialog.
 */
package at.alsanix.alsanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether the tag is really to be deleted. The answer goes back by casting getActivity(), so
 * the host activity must implement DeleteConfirmDialogListener.
 */
public class DeleteConfirmDialog extends DialogFragment {

    public interface DeleteConfirmDialogListener {
        /**
         * Called once per button press: true for the positive button, false for the negative one.
         * Closing the alert with back or an outside tap presses no button, so this is not called
         * at all.
         */
        void onFinishDeleteConfirmDialog(boolean result);
    }

    public DeleteConfirmDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dialog_delete_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // The cast runs only when a button is pressed, so a host without the interface
                    // fails with ClassCastException at that moment, not when the dialog is shown.
                    public void onClick(DialogInterface dialog, int which) {
                        ((DeleteConfirmDialogListener) getActivity()).onFinishDeleteConfirmDialog(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((DeleteConfirmDialogListener) getActivity()).onFinishDeleteConfirmDialog(false);
                    }
                });

        return builder.create();
    }
}
