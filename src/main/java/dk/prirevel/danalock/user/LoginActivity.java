/*
 * Runs the login screen. The Done key and the login button both go through attemptLogin, which
 * checks the fields and then calls login. login shows a spinner and hands the credentials to
 * UserManager; the answer comes back through loadingComplete, which either finishes with RESULT_OK
 * or hides the spinner and shows the message. Two side paths feed the same flow: a registration
 * screen whose returned credentials are logged in straight away, and a forgot-password dialog that
 * only sends a reset request. mAnim links login to loadingComplete, so a failure report must
 * follow a login call.
 */
package dk.prirevel.danalock.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.interfaces.LoadingCompleteInterface;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.UtilAnimator;

/**
 * Asks for username and password and logs in through UserManager. Returns RESULT_OK once the
 * server accepted the credentials, RESULT_CANCELED on back.
 */
public class LoginActivity extends Activity implements LoadingCompleteInterface {

    /**
     * Tells the NewUserActivity result apart from others in onActivityResult.
     */
    private static final int NEW_USER_REQUEST_CODE = 4411;

    /**
     * Set anew by each login call; loadingComplete's failure branch cancels it.
     */
    Animation mAnim;
    private EditText etUsername;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername = (EditText) findViewById(R.id.editTextLoginUsername);
        etPassword = (EditText) findViewById(R.id.editTextLoginPassword);

        // IME_NULL is what the Enter key of a hardware keyboard sends, so both Enter and Done
        // submit like the button; other actions return false and get the editor's default
        // handling.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.textViewLoginCreateUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, NewUserActivity.class);
                startActivityForResult(i, NEW_USER_REQUEST_CODE);
            }
        });

        findViewById(R.id.textViewLoginForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotPasswordDialog();
            }
        });
    }

    /**
     * Old errors are cleared first so only the current problem shows. Only empty fields are
     * rejected, and only the first empty one gets the error and focus: an empty username with
     * password "x" marks only the username. A username of spaces has length 1 and is sent as
     * typed.
     */
    private void attemptLogin() {
        etUsername.setError(null);
        etPassword.setError(null);

        String strUsername = etUsername.getText().toString();
        String strPassword = etPassword.getText().toString();

        if (strUsername.length() == 0) {
            etUsername.setError(getString(R.string.error_field_required));
            etUsername.requestFocus();
        } else if (strPassword.length() == 0) {
            etPassword.setError(getString(R.string.error_field_required));
            etPassword.requestFocus();
        } else {
            login(strUsername, strPassword);
        }
    }

    /**
     * The thinking box stays up until loadingComplete hides it on failure; on success the activity
     * finishes with it still shown.
     */
    private void login(String username, String password) {
        findViewById(R.id.thinkingBox).setVisibility(View.VISIBLE);
        mAnim = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation270);
        UtilAnimator.startAnimation(findViewById(R.id.greenThinkingCircle), mAnim);

        UserManager.getInstance().login(username, password, this, this);
    }

    /**
     * On success the message is only logged, as the role; on failure it is the text shown to the
     * user. The isFinishing check keeps a dialog from opening on an activity that is already going
     * away.
     */
    @Override
    public void loadingComplete(boolean success, String message) {
        if (success) {
            PCDebug.d("login ok, role: " + message);
            setResult(RESULT_OK);
            finish();
        } else {
            mAnim.cancel();
            mAnim.reset();
            findViewById(R.id.thinkingBox).setVisibility(View.GONE);
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(R.string.dialog_okay, null)
                        .show();
            }
        }
    }

    /**
     * Input is trimmed, so blank or space-only input closes the dialog without a request. The
     * confirmation shows only on success and only while the activity is still alive.
     */
    private void showForgotPasswordDialog() {
        final EditText et = new EditText(this);
        et.setHint(R.string.login_forgot_password_hint);
        et.setSingleLine(true);

        new AlertDialog.Builder(this)
                .setTitle(R.string.login_forgot_password)
                .setMessage(R.string.login_forgot_password_text)
                .setView(et)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String idstr = et.getText().toString().trim();
                        if (idstr.length() == 0) {
                            return;
                        }
                        // A failed request shows its error through UserManager's error handling.
                        UserManager.sendPasswordResetRequest(idstr, new LoadingCompleteInterface() {
                            @Override
                            public void loadingComplete(boolean success, String message) {
                                if (success && !isFinishing()) {
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setTitle(R.string.login_forgot_password)
                                            .setMessage(R.string.login_password_reset_sent)
                                            .setPositiveButton(R.string.dialog_okay, null)
                                            .show();
                                }
                            }
                        }, LoginActivity.this);
                    }
                }).show();
    }

    /**
     * With RESULT_OK the returned intent must carry both extras, or getStringExtra is called on
     * null data. The fields are filled first so that a failed login leaves the credentials in
     * place for another try.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new user comes back with its credentials; log in with them so the server
        // confirms the account before the keychain opens.
        if (requestCode == NEW_USER_REQUEST_CODE && resultCode == RESULT_OK) {
            String username = data.getStringExtra(NewUserActivity.USERNAME_EXTRA);
            String password = data.getStringExtra(NewUserActivity.PASSWORD_EXTRA);
            etUsername.setText(username);
            etPassword.setText(password);
            login(username, password);
        }
    }

    /**
     * setResult has to come before super.onBackPressed, which finishes the activity; a result set
     * after finish does not reach the caller.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
