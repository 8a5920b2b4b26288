/*
 * Shows a list dialog of six sort orders and hands the picked one to the host activity. The index
 * it passes back equals the matching SORT_ constant, because the labels are listed in the same
 * order as the constants 0 to 5, the values FBTagListDB.sortTags switches on.
 */
package at.alsanix.alsanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class SortingDialog extends DialogFragment {
    public static final int SORT_NAME_ASC = 0;
    public static final int SORT_NAME_DESC = 1;
    public static final int SORT_LAST_SCAN_TIME_ASC = 2;
    public static final int SORT_LAST_SCAN_TIME_DESC = 3;
    public static final int SORT_INIT_TIME_ASC = 4;
    public static final int SORT_INIT_TIME_DESC = 5;

    public interface  SortingDialogListener {
        void onFinishSortingDialog(int sortOption);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Keep this order in step with the constants: the label at index 2 reports 2, which is
        // SORT_LAST_SCAN_TIME_ASC.
        String[] sorting_mode_text = {getString(R.string.sort_name_asc),
                getString(R.string.sort_name_desc),
                getString(R.string.sort_last_scan_time_asc),
                getString(R.string.sort_Last_scan_time_desc),
                getString(R.string.sort_init_time_asc),
                getString(R.string.sort_init_time_desc)};

        builder.setTitle(R.string.pick_sorting_mode)
                .setItems(sorting_mode_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The host activity must implement SortingDialogListener, or this cast
                        // throws ClassCastException.
                        SortingDialogListener activity = (SortingDialogListener) getActivity();
                        activity.onFinishSortingDialog(which);
                    }
                });

        return builder.create();
    }
}
