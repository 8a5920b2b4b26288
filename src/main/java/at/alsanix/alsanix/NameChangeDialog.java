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
 * Results go back by casting getActivity(), so the host activity must implement
 * NameChangeDialogListener.
 */
public class NameChangeDialog extends DialogFragment implements TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Same string value as CommentChangeDialog.KEY_ORIGINAL_STRING.
     */
    public static final String KEY_ORIGINAL_STRING = "at.attagged.attagged.namechangedialog.ORIGINAL_STRING";

    private EditText mEditText;
    private String originalString;

    public interface NameChangeDialogListener {
        void onFinishNameChangeDialog(String text);
    }

    public NameChangeDialog() {
        // Empty constructor required for DialogFragment
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Return input text back to activity through the implemented listener
            NameChangeDialogListener activity = (NameChangeDialogListener) getActivity();
            // Done and the button report the same text. There is no delete path here.
            activity.onFinishNameChangeDialog(mEditText.getText().toString());
            // Close the dialog and return back to the parent activity
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.dialog_edit_name_button:
                NameChangeDialogListener activity = (NameChangeDialogListener) getActivity();
                activity.onFinishNameChangeDialog(mEditText.getText().toString());
                dismiss();
                break;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Pass null as the parent view because its going in the dialog layout
        View v = View.inflate(getActivity(), R.layout.dialog_name_change, null);
        mEditText = (EditText) v.findViewById(R.id.dialog_edit_name);
        Button mButton = (Button) v.findViewById(R.id.dialog_edit_name_button);
        mButton.setOnClickListener(this);

        // getArguments() is dereferenced without a null check, so this dialog must always be given
        // an arguments Bundle.
        if(getArguments().containsKey(KEY_ORIGINAL_STRING)) {
                // Set the old name to the EditText
                mEditText.setText(getArguments().getString(KEY_ORIGINAL_STRING));
            }
        // Focus is requested before soft input on focus is enabled, so the keyboard opens over the
        // current name.
        mEditText.requestFocus();
        mEditText.setOnEditorActionListener(this);
        // Show soft keyboard when focused
        mEditText.setShowSoftInputOnFocus(true);

        builder.setTitle(R.string.dialog_name_change_title)
               .setView(v)
               .setCancelable(true);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
