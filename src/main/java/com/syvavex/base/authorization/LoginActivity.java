/*
 * Logs a user in to the game server over HTTP and then opens a TCP game connection. The Login
 * button sends a "login" API request on a background task and stores the returned session, user
 * and status flags in the shared HTTPClient. It then either connects at once or first asks the
 * "account" request whether registration is finished, which ends in TabBarActivity on the main
 * hall or in VipSignupActivity. The static login() path sends the same request but passes host and
 * port to a ConnectAfterLogin callback instead of connecting itself. The screen also remembers the
 * user name in shared preferences and shows a banner chosen by screen width, first from assets and
 * then from the network.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.httpserver.HTTPUserInfo;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.support.WebViewActivity;
import com.sebbia.utils.InternetConnection;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;
import com.sebbia.utils.SharedHTTPClient;

import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class LoginActivity extends BaseActivity {
    /**
     * Static and shared: each login() call replaces it, so only the latest static login task is
     * referenced here.
     */
    static LoginTask loginTask;
    /**
     * Static so the static LoginTask can reach it; each run sets it in onPreExecute and dismisses
     * it in onCancelled or onPostExecute.
     */
    static ProgressDialog pD;

    /**
     * The callback must be stored in the static connectInterface before the task starts, because
     * LoginTask.onPostExecute reads it from there. login and passwd arrive in doInBackground as
     * params[0] and params[1].
     */
    static void login(String login, String passwd, ConnectAfterLogin connectInterface) {
        LoginActivity.connectInterface = connectInterface;
        loginTask = new LoginTask();
        loginTask.execute(login, passwd);
    }

    /**
     * Sends the same request as the Login button, but reports the result through connectInterface.
     * It does not check the account.
     */
    static class LoginTask extends AsyncTask<String, Void, Map<String, String>> {
        /**
         * Filled from the params in doInBackground; onPostExecute later copies passwd into
         * HTTPClient.
         */
        String login;
        String passwd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog's context is whichever activity getCurrentActivity returns when the task
            // starts.
            Context context = LoginActivity.getCurrentActivity();
            pD = ProgressDialog.show(context, context.getString(R.string.wait), context.getString(R.string.loading));

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            pD.dismiss();
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            // Form fields of the login request: user name, password, and the game id and app
            // identifier from the Game singleton.
            Map<String, String> param_values = new HashMap<String, String>();
            this.login = params[0];
            this.passwd = params[1];
            param_values.put("usr", params[0]);
            param_values.put("password", params[1]);
            param_values.put("game_id", Integer.toString(Game.getInstance().getGameId()));
            param_values.put("app", Game.getInstance().getAppIdentifier());
            Map<String, String> result = null;
            try {
                // Any exception becomes a null result, which onPostExecute reports to the
                // callback as a failed login.
                result = ApiWrapper.api_request_ex("login", param_values);
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Failed to login");
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);

            // Dismissed before any branch, so the dialog closes whatever the outcome.
            pD.dismiss();
            if (result != null) {

                // The code field must be present and numeric; a missing or non-numeric value
                // throws NumberFormatException on the UI thread.
                Integer code = Integer.parseInt(result.get("code"));
                // Success needs a code of zero or below and a non-empty session. For example, code
                // 0 with session "abc" succeeds, while code 0 with an empty session falls through
                // to the branches below.
                if (code <= 0 && result.containsKey("session") && result.get("session").length() != 0) {
                    // status holds the player flags as a bit mask, parsed as a long for the AND
                    // tests below.
                    long flags = Long.parseLong(result.get("status"));
                    HTTPClient httpClient = HTTPClient.getInstance();
                    httpClient.setSession(result.get("session"));
                    httpClient.setUser(result.get("usr"));
                    // The password saved from params[1] in doInBackground.
                    httpClient.setPassword(passwd);
                    // Both flags start false here; this path never runs checkRegistrationComplete
                    // to update them.
                    httpClient.setEmailConfirmed(false);
                    httpClient.setRegistrationComplete(false);

                    HTTPUserInfo httpUserInfo = httpClient.currentUserInfo;
                    // A balance of "null" means no balance
                    httpUserInfo.accountBalance = result.containsKey("acct_value") && !"null".equals(result.get("acct_value")) ? Float.parseFloat(result.get("acct_value")) : null;
                    httpUserInfo.userName = httpClient.getUser();
                    // A flag is set when its bit is present. If BADGUY's value were 4 and status
                    // were 6, then 4 & 6 = 4 > 0 and badGuy becomes true.
                    httpUserInfo.badGuy = (Player.Flag.BADGUY.value & flags) > 0;
                    httpUserInfo.bonusTickets = (Player.Flag.PROMO.value & flags) > 0;
                    httpUserInfo.isVip = (Player.Flag.VIP.value & flags) > 0;
                    httpUserInfo.uid = result.get("user_id");
                    // On success the callback gets the host and the port, which must parse as an
                    // int.
                    LoginActivity.connectInterface.ConnectToTCP(result.get("host"), Integer.parseInt(result.get("port")));
                } else if (code == 75) {
                    // Client version is outdated
                    showUpdateDialog(getCurrentActivity());
                }  else if (result.containsKey("descr")) {
                    // A failure that carries a description is reported as host null and port 0.
                    LoginActivity.connectInterface.ConnectToTCP(null, 0);
                }
            } else {
                // A null result, meaning the request threw, is reported the same way.
                LoginActivity.connectInterface.ConnectToTCP(null, 0);
            }
        }
    }

    /**
     * Id of the single help item added in onCreateOptionsMenu.
     */
    public static final int MENU_HELP = Menu.FIRST;

    /**
     * Set by login() and read by LoginTask.onPostExecute. It is static so the static task can
     * reach it.
     */
    static ConnectAfterLogin connectInterface;
    TextView header;
    EditText passwd;
    EditText login;
    CheckBox remember;
    ProgressBar progressImg;
    Button loginButton;

    /**
     * The same string serves as the preferences file name and as the key of the remembered user
     * name.
     */
    private static final String LOGIN_USERNAME = "LOGIN_USERNAME";
    private static final String PREFERANCES_NAME = LOGIN_USERNAME;

    /**
     * Callback for the static login path. ConnectToTCP gets the server host and port on success,
     * or null and 0 on failure.
     */
    static public interface ConnectAfterLogin {

        void ConnectToTCP(String host, int port);
    }


    static final String LOGIN_AFTER_SIGNUP = "LOGIN_AFTER_SIGNUP";
    /**
     * Banner addresses chosen by screen width in getBanner. Each has a bundled asset under the
     * same file name.
     */
    private static final String BANNER_HIGH = "http://www.portal.example/ads/android_ad_800.jpg";
    private static final String BANNER_HIGH2 = "http://www.portal.example/ads/android_ad_854.jpg";
    private static final String BANNER_MEDIUM = "http://www.portal.example/ads/android_ad_480.jpg";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        passwd = (EditText) this.findViewById(R.id.passwdEdit);
        login = (EditText) this.findViewById(R.id.loginEdit);
        remember = (CheckBox) this.findViewById(R.id.rememberCheckbox);
        progressImg = (ProgressBar) this.findViewById(R.id.progress);
        loginButton = (Button) this.findViewById(R.id.loginButton);
        header = (TextView) this.findViewById(R.id.loginHeaderText);

        if (BaseApplication.getInstance().isLogEnabled()) {
            passwd.setText("12345");
        }

        // Prefills the login field with the name saved by shareLogin. A non-empty name also checks
        // remember, so the next Login keeps saving it.
        SharedPreferences pref = getSharedPreferences(PREFERANCES_NAME, MODE_PRIVATE);
        String strLogin = pref.getString(LOGIN_USERNAME, "");

        login.setText(strLogin);
        if (!TextUtils.isEmpty(strLogin)) {
            remember.setChecked(true);
        }

        // Enter on the password field only hides the keyboard and does not start a login. Only the
        // key-up is consumed; the key-down returns false and passes on.
        passwd.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwd.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Starts loading the banner; the network part finishes asynchronously.
        getBanner();
    }


    /**
     * True between onResume and onPause. showErrorDialog checks it so no dialog opens while the
     * screen is not in the foreground.
     */
    private boolean isRunning;

    @Override
    protected void onResume() {
        super.onResume();

        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    public static void shareLogin(String login, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERANCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        edit.putString(LOGIN_USERNAME, login);

        // commit writes synchronously, so the name is stored before Login goes on to the request.
        edit.commit();
    }

    /**
     * Called when remember is unchecked, so a later onCreate shows an empty login field.
     */
    public static void deleteShareLogin(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERANCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(LOGIN_USERNAME);
        edit.commit();
    }

    public void Login(View button) {

        // Nothing more happens when notifyUserIfNoConnection returns true.
        if (!InternetConnection.notifyUserIfNoConnection(this)) {
            // An empty password is rejected before any network work; the login field is not
            // checked.
            if (TextUtils.isEmpty(passwd.getText().toString())) {
                MessageBox.show(this, R.string.error, R.string.login_empty_password);
            } else {
                // The spinner replaces the button until onPostExecute swaps them back, so the
                // button can't be tapped again meanwhile.
                progressImg.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.INVISIBLE);
                if (remember.isChecked()) {
                    shareLogin(login.getText().toString(), this);
                } else {
                    deleteShareLogin(this);
                }
                // Clears the previous user and session before the request, so a failed login
                // leaves none behind in HTTPClient.
                HTTPClient.getInstance().setUser(null);
                HTTPClient.getInstance().setSession(null);
                AsyncTask<String, Void, Map<String, String>> asTask = new AsyncTask<String, Void, Map<String, String>>() {
                    @Override
                    protected Map<String, String> doInBackground(String... params) {
                        // Guards against running without both values; the execute call below
                        // always passes two.
                        if (params.length < 2) {
                            throw new IllegalArgumentException("Login and Password parametrs are missing");
                        }
                        Map<String, String> param_values = new HashMap<String, String>();
                        param_values.put("usr", params[0]);
                        param_values.put("password", params[1]);
                        param_values.put("game_id", Integer.toString(Game.getInstance().getGameId()));
                        param_values.put("app", Game.getInstance().getAppIdentifier());
                        Map<String, String> result = null;
                        try {
                            result = ApiWrapper.api_request_ex("login", param_values);
                        } catch (Exception e) {
                            if (Log.LOG_ENABLED) {
                                Log.e("Failed to login");
                                e.printStackTrace();
                            }
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Map<String, String> result) {
                        super.onPostExecute(result);
                        // The button comes back on every outcome, including failures.
                        progressImg.setVisibility(View.INVISIBLE);
                        loginButton.setVisibility(View.VISIBLE);

                        if (result != null) {

                            Integer code = Integer.parseInt(result.get("code"));
                            if (code <= 0 && result.containsKey("session") && result.get("session").length() != 0) {
                                long flags = Long.parseLong(result.get("status"));
                                HTTPClient httpClient = HTTPClient.getInstance();
                                httpClient.setSession(result.get("session"));
                                httpClient.setUser(result.get("usr"));
                                httpClient.setPassword(passwd.getText().toString());

                                HTTPUserInfo httpUserInfo = httpClient.currentUserInfo;
                                // A balance of "null" means no balance
                                httpUserInfo.accountBalance = result.containsKey("acct_value") && !"null".equals(result.get("acct_value")) ? Float.parseFloat(result.get("acct_value")) : null;
                                httpUserInfo.userName = httpClient.getUser();
                                httpUserInfo.badGuy = (Player.Flag.BADGUY.value & flags) > 0;
                                httpUserInfo.bonusTickets = (Player.Flag.PROMO.value & flags) > 0;
                                httpUserInfo.isVip = (Player.Flag.VIP.value & flags) > 0;
                                httpUserInfo.uid = result.get("user_id");
                                // tries stays 0 when the field is missing or non-numeric.
                                // Integer.parseInt(null) also throws NumberFormatException, so an
                                // absent field lands in the catch too.
                                int tries = 0;
                                try {
                                    tries = Integer.parseInt(result.get("tries"));
                                } catch (NumberFormatException e) {
                                    //do nothing 
                                }
                                // The registration check decides between connecting and opening
                                // the signup screen.
                                checkRegistrationComplete(tries, result.get("host"), Integer.parseInt(result.get("port")));
                            } else if (code == 75) {
                                // Client version is outdated
                                showUpdateDialog(LoginActivity.this);
                            } else {
                                // The server's descr text is preferred; without it a generic
                                // connection error is shown.
                                String message;
                                if (result.containsKey("descr")) {
                                    message = result.get("descr");
                                } else {
                                    message = getString(R.string.login_connection_error);
                                }
                                showErrorDialog(message);
                            }
                        } else {
                            // A null result means the request threw.
                            showErrorDialog(getString(R.string.login_connection_error));
                        }
                    }
                };
                asTask.execute(login.getText().toString(), passwd.getText().toString());
            }
        }
    }

    public void Signup(View button) {
        if (!InternetConnection.notifyUserIfNoConnection(this)) {
            Intent intent = new Intent(this, SignupActivity.class);
            startActivity(intent);
        }

    }


    /**
     * Picks a banner by exact screen width in pixels. Widths 480, 800 and 854 get their own image;
     * other widths above 854 use the 854 image and narrower ones the 480 image. For example, width
     * 720 gets the 480 image at medium density, and 1080 gets the 854 image at high density.
     */
    private void getBanner() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        String bannerURL = null;
        int dpi = 0;

        switch (width) {
            case 480:
                dpi = DisplayMetrics.DENSITY_MEDIUM;
                bannerURL = BANNER_MEDIUM;
                break;
            case 800:
                dpi = DisplayMetrics.DENSITY_HIGH;
                bannerURL = BANNER_HIGH;
                break;
            case 854:
                bannerURL = BANNER_HIGH2;
                dpi = DisplayMetrics.DENSITY_HIGH;
                break;
            default:
                if (width > 854) {
                    bannerURL = BANNER_HIGH2;
                    dpi = DisplayMetrics.DENSITY_HIGH;
                } else {
                    bannerURL = BANNER_MEDIUM;
                    dpi = DisplayMetrics.DENSITY_MEDIUM;
                }

                break;
        }

        // Asset file name that matches the chosen address.
        String bannerStr = null;


        if (bannerURL.equals(BANNER_MEDIUM)) {
            bannerStr = "android_ad_480.jpg";
        } else if (bannerURL.equals(BANNER_HIGH)) {
            bannerStr = "android_ad_800.jpg";
        } else if (bannerURL.equals(BANNER_HIGH2)) {
            bannerStr = "android_ad_854.jpg";
        }

        // Show the bundled banner first, then replace it with the downloaded one
        Bitmap myBitmap = null;
        // A missing or unreadable asset is only logged; the ImageView keeps its layout content
        // until the download finishes.
        try {
            InputStream asset = getAssets().open(bannerStr);
            myBitmap = BitmapFactory.decodeStream(asset);
            asset.close();
        } catch (Exception e) {
            Log.e("No cached banner in assets: " + bannerStr);
        }
        if (myBitmap != null) {
            // The density makes the bitmap scale as a medium- or high-density image when drawn.
            myBitmap.setDensity(dpi);
            ImageView iw = (ImageView) findViewById(R.id.LoginBanner);
            iw.setImageBitmap(myBitmap);
        }

        // Copied to final locals so the anonymous task can read them.
        final String url = bannerURL;
        final int finalDpi = dpi;

        AsyncTask<String, Void, HttpResponse> asTask = new AsyncTask<String, Void, HttpResponse>() {
            @Override

            protected HttpResponse doInBackground(String... params) {
                return SharedHTTPClient.executeGet(params[0], null);
            }

            @Override
            protected void onPostExecute(HttpResponse response) {
                super.onPostExecute(response);
                // A null response leaves the asset banner in place.
                if (response != null) {
                    // Only 2xx responses replace the image. Any stream or decode error, including
                    // a null bitmap, is caught and logged, and the current banner stays.
                    if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
                        ImageView iw = (ImageView) findViewById(R.id.LoginBanner);

                        try {
                            InputStream is = response.getEntity().getContent();
                            Bitmap bmp = BitmapFactory.decodeStream(is);
                            is.close();
                            bmp.setDensity(finalDpi);
                            iw.setImageBitmap(bmp);
                        } catch (Exception e) {
                            if (Log.LOG_ENABLED) {
                                Log.e("Failed to perform http request for url: " + response.getLastHeader("Location"));
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        };
        asTask.execute(url);


    }

    /**
     * While paused the dialog is skipped, so an error that arrives after the user left is dropped.
     */
    private void showErrorDialog(String message) {
        if (isRunning) {
            MessageBox.show(this, R.string.error, message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds the single help item; selecting it opens WebViewActivity.
        MenuItem item = menu.add(0, MENU_HELP, 0, this.getString(R.string.help));
        item.setIcon(R.drawable.ic_menu_help);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_HELP: {
                Intent i = new Intent(this, WebViewActivity.class);
                // The help page path is passed as the extra's key, with the value true.
                i.putExtra("help/help.html", true);
                this.startActivity(i);
                break;
            }
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * tries == -1 connects at once. Otherwise the "account" request decides. "email_verified" set
     * to anything other than "null" or "N" means complete and confirmed. "N" or "email_new" means
     * complete but unconfirmed. Anything else means incomplete, and then more than 3 tries opens
     * VipSignupActivity. For example, tries 4 with neither key opens signup; tries 3 connects.
     */
    private void checkRegistrationComplete(int tries, final String host, final int port) {
        // tries == -1 means the registration is already complete
        boolean registrationComplete = tries == -1;
        // Both flags get the same provisional value; the account request may overwrite them.
        HTTPClient.getInstance().setRegistrationComplete(registrationComplete);
        HTTPClient.getInstance().setEmailConfirmed(registrationComplete);


        // Built on every call but executed only when registration is not yet known to be complete.
        AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Map<String, String> doInBackground(Void... params) {
                Map<String, String> response = null;
                try {
                    // Any exception gives null, and onPostExecute then shows the try-again error,
                    // leaving the user on this screen.
                    response = ApiWrapper.api_request_ex("account", null);
                } catch (Exception e) {
                }
                return response;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                super.onPostExecute(result);

                if (result != null) {
                    boolean registrationComplete = false;

                    String emailVerified = result.get("email_verified");
                    if (emailVerified != null && !emailVerified.equals("null") && !emailVerified.equals("N")) {
                        HTTPClient.getInstance().setEmailConfirmed(true);
                        registrationComplete = true;
                    } else if ("N".equals(emailVerified) || result.containsKey("email_new")) {
                        HTTPClient.getInstance().setEmailConfirmed(false);
                        // Also clears the static flag read by MainHallActivity.
                        MainHallActivity.IS_EMAIL_CONFIRM = false;
                        registrationComplete = true;
                    }
                    HTTPClient.getInstance().setRegistrationComplete(registrationComplete);


                    if (tries > 3 && !registrationComplete) {
                        Intent intent = new Intent(LoginActivity.this, VipSignupActivity.class);
                        startActivity(intent);
                    } else {
                        try {
                            // The host must be set before connect(). After any exception below the
                            // user stays on this screen, with the try-again error.
                            TCPClient.getSharedClient().setHost(host, port);
                            TCPClient.getSharedClient().connect();
                            // Marks the connection as new for MainHallActivity before it opens.
                            MainHallActivity.JUST_CONNECTED = true;
                            Intent tabBarIntent = new Intent(LoginActivity.this, TabBarActivity.class);
                            // SINGLE_TOP reuses a TabBarActivity already on top instead of
                            // stacking another one.
                            tabBarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Asks TabBarActivity to add the main hall and invites tabs and to
                            // switch to the main hall.
                            tabBarIntent.putExtra("intent_param_add_screens",
                                    EnumSet.of(TabBarActivity.Tab.MAIN_HALL, TabBarActivity.Tab.INVITES));
                            tabBarIntent.putExtra("intent_param_switch_to_tab", TabBarActivity.Tab.MAIN_HALL);
                            startActivity(tabBarIntent);
                        } catch (Exception ex) {
                            showErrorDialog(getString(R.string.try_again));
                        }

                    }
                } else {
                    showErrorDialog(getString(R.string.try_again));
                }
            }

        };

        // With complete registration (tries -1) the account request is skipped and the connect
        // steps run right away, in the same order as in onPostExecute.
        if (!registrationComplete) {
            async.execute();
        } else {
            try {
                TCPClient.getSharedClient().setHost(host, port);
                TCPClient.getSharedClient().connect();
                MainHallActivity.JUST_CONNECTED = true;
                Intent tabBarIntent = new Intent(this, TabBarActivity.class);
                tabBarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                tabBarIntent.putExtra("intent_param_add_screens",
                        EnumSet.of(TabBarActivity.Tab.MAIN_HALL, TabBarActivity.Tab.INVITES));
                tabBarIntent.putExtra("intent_param_switch_to_tab", TabBarActivity.Tab.MAIN_HALL);
                startActivity(tabBarIntent);
            } catch (Exception ex) {
                showErrorDialog(getString(R.string.try_again));
            }
        }


    }

    /**
     * Opens the password reset screen.
     */
    public void recoverPassword(View v) {
        Intent i = new Intent(LoginActivity.this,
                ResetPasswordActivity.class);
        startActivity(i);
    }

    /**
     * Used by both login paths; a null context shows nothing.
     */
    private static void showUpdateDialog(final Context context) {
        if (context != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.login_old_version_title);
            dialog.setMessage(R.string.login_old_version_message);
            dialog.setPositiveButton(R.string.login_old_version_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the store page for this app's package; the neutral button only closes
                    // the dialog.
                    Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    context.startActivity(myIntent);
                }
            });
            dialog.setNeutralButton(R.string.login_old_verison_cancel, null);
            dialog.show();
        }
    }
}
