/*
 * Shows one of two states from FirebaseAuth's current user: e-mail and password fields when nobody
 * is signed in, or the account's e-mail with a sign-out button. Clicks on both buttons come
 * through one onClick. Sign-in runs asynchronously and, on success, closes the screen. Sign-out
 * updates the screen at once through showUser.
 */
package at.alsanix.alsanix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Signs a user in with e-mail and password, or shows who is signed in with a sign-out button.
 * On a successful sign-in it finishes, and TagList.onResume loads that user's tags.
 */
public class SignIn extends AppCompatActivity implements View.OnClickListener {

    private FirebaseAuth mAuth;
    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        getSupportActionBar().setTitle(R.string.title_activity_sign_in);

        // showUser reads the current user from this instance, so it must be set before showUser
        // runs at the end of onCreate.
        mAuth = FirebaseAuth.getInstance();
        etEmail = (EditText) findViewById(R.id.sign_in_email);
        etPassword = (EditText) findViewById(R.id.sign_in_password);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        showUser();
    }

    // Shows the sign-in fields when nobody is signed in, else the user's e-mail and sign-out
    private void showUser() {
        FirebaseUser user = mAuth.getCurrentUser();
        // Each view gets exactly one of the two values, so the sign-in and signed-in views are
        // never visible together.
        int signedOut = user == null ? View.VISIBLE : View.GONE;
        int signedIn = user == null ? View.GONE : View.VISIBLE;
        etEmail.setVisibility(signedOut);
        etPassword.setVisibility(signedOut);
        findViewById(R.id.sign_in_button).setVisibility(signedOut);

        TextView tvUser = (TextView) findViewById(R.id.sign_in_user);
        tvUser.setVisibility(signedIn);
        // The e-mail text is set only for a signed-in user. When signed out, the label keeps its
        // old text but is hidden.
        if (user != null) {
            tvUser.setText(getString(R.string.signed_in_as, user.getEmail()));
        }
        findViewById(R.id.sign_out_button).setVisibility(signedIn);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                // The e-mail is trimmed of surrounding spaces. The password is passed as typed,
                // since spaces may belong to it.
                signIn(etEmail.getText().toString().trim(), etPassword.getText().toString());
                break;
            case R.id.sign_out_button:
                // signOut clears the current user straight away, so showUser can switch back to
                // the fields without waiting for a callback.
                mAuth.signOut();
                showUser();
                break;
        }
    }

    private void signIn(String email, String password) {
        // Empty fields are refused locally with a toast, and no request is sent. A password of
        // only spaces is not empty and goes on.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.sign_in_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Only success closes the screen. A failure keeps the typed fields so the
                        // user can correct them.
                        if (task.isSuccessful()) {
                            finish();
                        } else {
                            Toast.makeText(SignIn.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
