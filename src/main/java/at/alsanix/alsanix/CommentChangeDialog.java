package at.alsanix.alsanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog for editing or deleting one scan comment. Results go back by casting getActivity(), so
 * the hosting activity must implement CommentChangeDialogListener or the cast throws.
 */
public class CommentChangeDialog extends DialogFragment implements TextView.OnEditorActionListener,
        View.OnClickListener {

    public interface CommentChangeDialogListener {
        void onFinishCommentChangeDialog(String text, boolean delete, int position);
    }

    /**
     * ScanListAdapter.ViewHolder.onClick fills the arguments under these keys. KEY_ORIGINAL_STRING
     * has the same value as NameChangeDialog.KEY_ORIGINAL_STRING.
     */
    public static final String KEY_ORIGINAL_STRING = "at.attagged.attagged.namechangedialog.ORIGINAL_STRING";
    public static final String KEY_SCAN_LIST_POSITION = "at.attagged.attagged.namechangedialog.SCAN_LIST_POSITION";

    private EditText mEditText;
    private Button mButton, mDeleteButton;

    public CommentChangeDialog() {
        // Empty constructor required for DialogFragment
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Return input text back to activity through the implemented listener
            CommentChangeDialogListener activity = (CommentChangeDialogListener) getActivity();
            // Like the buttons, Done reports the position stored in the arguments.
            activity.onFinishCommentChangeDialog(mEditText.getText().toString(), false,
                    getArguments().getInt(KEY_SCAN_LIST_POSITION));
            // Close the dialog and return back to the parent activity
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        CommentChangeDialogListener activity = (CommentChangeDialogListener) getActivity();
        switch(v.getId()) {
            case R.id.dialog_edit_comment_button:
                activity.onFinishCommentChangeDialog(mEditText.getText().toString(), false, getArguments().getInt
                        (KEY_SCAN_LIST_POSITION));
                dismiss();
                break;
            case R.id.dialog_edit_comment_delete_button:
                // Delete sends an empty string with delete set to true, so the listener must
                // branch on the flag rather than on the text.
                activity.onFinishCommentChangeDialog("", true, getArguments().getInt
                        (KEY_SCAN_LIST_POSITION));
                dismiss();
                break;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Pass null as the parent view because its going in the dialog layout
        View v = View.inflate(getActivity(), R.layout.dialog_comment_change, null);
        mEditText = (EditText) v.findViewById(R.id.dialog_edit_comment);
        mButton = (Button) v.findViewById(R.id.dialog_edit_comment_button);
        mDeleteButton = (Button) v.findViewById(R.id.dialog_edit_comment_delete_button);
        if(getArguments() != null) {
            if(getArguments().containsKey(KEY_ORIGINAL_STRING)) {
                // Set the old comment to the EditText
                mEditText.setText(getArguments().getString(KEY_ORIGINAL_STRING));
            }
        }
        // Focus is requested before soft input on focus is enabled, so the keyboard opens with the
        // old comment already in the field.
        mEditText.requestFocus();
        mEditText.setOnEditorActionListener(this);
        mEditText.setShowSoftInputOnFocus(true);
        mButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);

        builder.setTitle(R.string.dialog_comment_change_title)
               .setView(v)
               .setCancelable(true);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
