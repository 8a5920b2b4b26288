/*
 * Builds a yes/no alert for initialising a tag and passes the chosen button back to the host
 * activity as one boolean. The host shows the fragment and resets the tag in
 * onFinishInitConfirmDialog.
 */
package at.alsanix.alsanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether the tag is really to be initialised, which deletes all its scans. The answer goes
 * back by casting getActivity(), so the host activity must implement InitConfirmDialogListener.
 */
public class InitConfirmDialog extends DialogFragment {

    public interface InitConfirmDialogListener {
        /**
         * Receives true for the positive button and false for the negative one. Back or an outside
         * tap closes the alert without calling this, so the host must treat silence as no.
         */
        void onFinishInitConfirmDialog(boolean result);
    }

    public InitConfirmDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dialog_init_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // getActivity() is cast at click time, so a host lacking the interface fails
                    // here with ClassCastException rather than on show.
                    public void onClick(DialogInterface dialog, int which) {
                        ((InitConfirmDialogListener) getActivity()).onFinishInitConfirmDialog(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((InitConfirmDialogListener) getActivity()).onFinishInitConfirmDialog(false);
                    }
                });

        return builder.create();
    }
}
