/*
 * Shows a login form in an AlertDialog, sends the typed email and password to the shared user's
 * login call, and reports the outcome to the host activity. onAttach casts the host to
 * LoginDialogInterface. onCreateDialog builds the dialog and keeps the view references that the
 * other methods share. The positive button's handler is replaced in onShow, so tapping Login does
 * not close the dialog; it closes only after a successful login or through reset. show and reset
 * act on the AlertDialog directly, so onCreateDialog must have run first.
 */
package ca.dalrerix.mobi.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Models.VP_User;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class LoginDialog extends DialogFragment implements View.OnClickListener {
    private static String DEBUG_TAG = "LOGIN DIALOG DEBUG";
    /**
     * Set in onAttach; every login result and each dismissal is sent here.
     */
    LoginDialogInterface mListener;
    private AlertDialog mAlertDialog;
    private TextView mErrorMessageView;
    private EditText mEmailView;
    private EditText mPasswordView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.VP_Theme_DialogTheme);
        View view = View.inflate(getActivity(), R.layout.fragment_login_dialog, null);
        mAlertDialog = builder
                .setIcon(R.drawable.ic_action_accounts)
                .setTitle(R.string.login_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.login, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // getButton returns null until the dialog is shown, so the custom click handler can only
        // be attached here.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // onShow runs on every showing, so each time the email is refilled with the last
                // used address and the password is cleared.
                mEmailView.setText(VP_Services.getUser().getLastEmail());
                mPasswordView.setText("");

                // Focus goes to the email field when no last email exists; otherwise it goes
                // straight to the password.
                if (mEmailView.getText().length() == 0) {
                    mEmailView.requestFocus();
                } else {
                    mPasswordView.requestFocus();
                }

                // This replaces AlertDialog's default button handling, which would dismiss the
                // dialog on tap, so the dialog stays open while the request runs and after a
                // failure.
                mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(LoginDialog.this);
            }
        });

        mErrorMessageView = (TextView) view.findViewById(R.id.login_error);
        mEmailView = (EditText) view.findViewById(R.id.login_email);
        mPasswordView = (EditText) view.findViewById(R.id.login_password);

        return mAlertDialog;
    }

    @Override
    public void onClick(View v) {
        if (v == mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)) {
            showWorking(true);
            // login returns a promise: on success the host gets the user and the dialog closes; on
            // failure the form comes back with an error message.
            VP_Services.getUser().login(mEmailView.getText().toString(), mPasswordView.getText().toString()).done(new DoneCallback<VP_User>() {
                @Override
                public void onDone(VP_User result) {
                    mListener.onLoginDialogSuccess(result);
                    mAlertDialog.dismiss();
                }
            }).fail(new FailCallback<VP_HttpRequestRejected>() {
                @Override
                public void onFail(VP_HttpRequestRejected result) {
                    mListener.onLoginDialogFail(result);
                    showWorking(false);
                    String message = result.getMessage();

                    // A cancelled request or an empty server message both show the generic
                    // server-error text; any other rejection shows the server's own message.
                    if (result.getFailedReason() == VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED || message.length() == 0) {
                        message = "We couldn't log you in because of a server error, please try again";
                    }

                    mErrorMessageView.setText(message);
                    mErrorMessageView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (LoginDialogInterface) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement LoginDialogListener");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A cancel also leads to a dismiss, so this tells the host once for either.
        mListener.onLoginDialogDismissed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    public void showWorking(boolean working) {
        // While working, the title changes, the progress bar appears, and the fields fade to alpha
        // 0; they still take up space, so the dialog keeps its size.
        mAlertDialog.setTitle((working) ? R.string.login_dialog_title_loggingin : R.string.login_dialog_title);
        mAlertDialog.findViewById(R.id.login_progressbar).setVisibility((working) ? View.VISIBLE : View.INVISIBLE);
        mAlertDialog.findViewById(R.id.login_fields).setAlpha((working) ? 0.0f : 1.0f);
    }

    /**
     * Returns to the idle look, hides the error with GONE, and dismisses, which reaches the host
     * through onDismiss.
     */
    public void reset() {
        showWorking(false);
        mErrorMessageView.setVisibility(View.GONE);
        mAlertDialog.dismiss();
    }

    /**
     * Shows the AlertDialog directly rather than through a FragmentManager.
     */
    public void show() {
        mAlertDialog.show();
    }

    /**
     * Interface for communicating back to parent activity
     */
    public interface LoginDialogInterface {
        public void onLoginDialogFail(VP_HttpRequestRejected rejection);

        public void onLoginDialogSuccess(VP_User loggedInUser);

        public void onLoginDialogDismissed();
    }
}
