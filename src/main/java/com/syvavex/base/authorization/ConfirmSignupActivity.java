/*
 * Lets a user whose signup is pending confirm it with a code and password, then logs in and opens
 * the main hall. The username comes from HTTPClient and is shown read-only. Submit checks that
 * both fields are non-empty, then an AsyncTask posts them to the confirm_email API off the UI
 * thread and handles the reply on it. On success, an alert's OK button runs LoginActivity.login,
 * and its callback connects the shared TCP client, marks registration and email as confirmed,
 * reveals and selects the MAIN_HALL tab, and closes this screen.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClient;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

/**
 * Поддержка подтверждения регистрации
 */
public class ConfirmSignupActivity extends BaseActivity {
    EditText codeEdit;
    EditText passEdit;
    EditText userNameEdit;
    String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.confirm_signup_layout);

        codeEdit = (EditText)findViewById(R.id.codeEdit);
        passEdit = (EditText)findViewById(R.id.passEdit);
        userNameEdit = (EditText)findViewById(R.id.usernameEdit);

        // The name is taken from the HTTP client's stored user and locked, so only the code and
        // password are entered here.
        username = HTTPClient.getInstance().getUser();
        userNameEdit.setText(username);
        userNameEdit.setEnabled(false);
    }

    public void cancelButtonClick(View v) {
        finish();
    }

    public void submitButtonClick(View v) {
        // Both fields must be non-empty; input made only of spaces still passes this check.
        if ((codeEdit.getText().toString().length() == 0) || (passEdit.getText().toString().length() == 0)) {
            MessageBox.show(this, R.string.error, R.string.vip_signup_validation);
        } else {
            AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
                // message carries the exception text from the background thread to onPostExecute,
                // and is then reused for the success text.
                private String message;
                private ProgressDialog dialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // The progress dialog has no body text and is dismissed in onPostExecute
                    // whatever the outcome.
                    dialog = ProgressDialog.show(ConfirmSignupActivity.this, getString(R.string.wait), null);
                }

                @Override
                protected Map<String, String> doInBackground(Void... unused) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("password", passEdit.getText().toString());
                    // confirm_email expects the typed code under the name num, next to password.
                    params.put("num", codeEdit.getText().toString());
                    Map<String, String> result = null;
                    try {
                        result = ApiWrapper.api_request_ex("confirm_email", params);
                    } catch (Exception e) {
                        // Any failure becomes a null result plus a message, so onPostExecute tells
                        // the cases apart by checking the result for null.
                        message = e.getMessage();
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Map<String, String> result) {
                    super.onPostExecute(result);

                    dialog.dismiss();

                    if (result != null) {
                        // The reply's code field is a decimal string; 0 means success, and any
                        // other value shows the server's descr text.
                        int code = Integer.parseInt(result.get("code"));
                        if (code == 0) {
                            message = getString(R.string.confirm_signup_complete);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmSignupActivity.this);
                            AlertDialog alertDialog = builder
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final HTTPClient client = HTTPClient.getInstance();

                                            // Logs in with the credentials held by HTTPClient, not
                                            // with the password typed on this screen.
                                            LoginActivity.login(client.getUser(), client.getPassword(),
                                                    new LoginActivity.ConnectAfterLogin() {
                                                        @Override
                                                        public void ConnectToTCP(String host, int port) {
                                                            try {
                                                                // Connecting comes first, so if it throws, the flags
                                                                // and tabs stay unchanged and the retry message is
                                                                // shown.
                                                                TCPClient.getSharedClient().setHost(host, port);
                                                                TCPClient.getSharedClient().connect();
                                                                client.setRegistrationComplete(true);
                                                                client.setEmailConfirmed(true);
                                                                MainHallActivity.JUST_CONNECTED = true;
                                                                // The tab is made visible first because switchToTab
                                                                // throws IllegalStateException for a hidden tab.
                                                                TabBarActivity.setTabVisible(TabBarActivity.Tab.MAIN_HALL, true);
                                                                TabBarActivity.switchToTab(TabBarActivity.Tab.MAIN_HALL);
                                                                finish();
                                                            } catch (Exception e) {
                                                                MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.try_again);
                                                            }
                                                        }
                                                    });
                                        }
                                    })
                                    .setMessage(message)
                                    .setTitle(R.string.success).create();
                            alertDialog.show();
                        }
                        else {
                            MessageBox.show(ConfirmSignupActivity.this, R.string.error, result.get("descr"));
                        }
                    }
                    else {
                        // Reached only when the request threw; shows the exception's message.
                        MessageBox.show(ConfirmSignupActivity.this, R.string.error, message);
                    }
                }
            };
            async.execute();
        }
    }
}
