/*
 * Account overview screen. onCreate binds the views and calls refresh, which fetches the account
 * on a background task, flattens nested objects into user_info, and fills the labels, the avatar
 * and the shared TCP player's avatar. Each change handler opens an editor with the current values
 * under EXTRA_ keys, using request code CHANGE_INFO. When an editor returns RESULT_OK with
 * EXTRA_ACTIVITY_REFRESH set, onActivityResult calls refresh again. The static question arrays are
 * shared with ChangeQuestionActivity to convert between server ids and list positions.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageAccountActivity extends BaseActivity {

	Button iconButton, loginButton, passwdButton, questionButton, nameButton, addressButton, emailButton, verifyButton, buyTicketsButton, cashoutButton, viewAccButton;
	TextView loginLabel, passwdLabel, questionLabel, nameLabel, addressLabel, emailLabel, verifyLabel;
	ImageView userIcon;
	final String BG_URL_BUY_TICKETS = "https://secure2.arcade.example/exec/add.plx";
	static final String GET_AVATAR_URL = "http://www.arcade.example/cgi-bin/get_avatar.plx?size=6&uid=";
	
	public static final String EXTRA_ACTIVITY_REFRESH = "EXTRA_ACTIVITY_REFRESH";
	
	/**
	 * One request code serves every editor, so onActivityResult cannot tell which editor returned,
	 * and each one triggers the same full refresh.
	 */
	@SuppressWarnings("unused")
	final int CHANGE_INFO = 0;
	
	/**
	 * This is loaded during class initialization from the application's resources, so the
	 * application instance must exist before this class is first used.
	 */
	public static final String[] secretQuestionsList = BaseApplication.getInstance().getResources().getStringArray(R.array.secret_questions);
	/**
	 * This array runs parallel to secretQuestionsList: position i holds that question's server id,
	 * so position 1 is id 3. The lookup loops are bounded by the list's length and index this
	 * array, so the resource must not have more than five entries.
	 */
	public static final int[] secretQuestionIndexes = new int[] {1,3,2,5,4};
	
	public static final String EXTRA_LOGIN = "EXTRA_LOGIN";
	public static final String EXTRA_QUESTION = "EXTRA_QUESTION";
	public static final String EXTRA_ANSWER = "EXTRA_ANSWER";
	public static final String EXTRA_FIRSTNAME = "EXTRA_FIRSTNAME";
	public static final String EXTRA_LASTNAME = "EXTRA_LASTNAME";
	public static final String EXTRA_COUNTRY = "EXTRA_COUNTRY";
	public static final String EXTRA_CITY = "EXTRA_CITY";
	public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
	public static final String EXTRA_PROVINCE = "EXTRA_PROVINCE";
	public static final String EXTRA_POSTAL_CODE = "EXTRA_POSTAL_CODE";
	public static final String EXTRA_STATE = "EXTRA_STATE";
	public static final String EXTRA_EMAIL = "EXTRA_EMAIL";
	public static final String EXTRA_OLD_PASSWD = "EXTRA_OLD_PASSWD";
	public static final String EXTRA_NEW_PASSWD = "EXTRA_NEW_PASSWD";
	public static final String EXTRA_CONFIRM_NEW_PASSWD = "EXTRA_CONFIRM_NEW_PASSWD";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_account_layout);
		
		initControls();
		refresh();
		// refresh only starts the task. Its onPostExecute runs on the main thread after onCreate
		// returns, so the avatars are initialized before Avatar.getAvatar is called there.
		Avatar.initAvatars(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == CHANGE_INFO) {
			if(resultCode == RESULT_OK) {
				// An editor that returns OK without the flag leaves the screen as it is.
				boolean refresh = data.getBooleanExtra(EXTRA_ACTIVITY_REFRESH, false);
				if(refresh) 
					refresh();
			}
		}
	}
	
	private void initControls() {
		iconButton = (Button)findViewById(R.id.iconButton);
		loginButton = (Button)findViewById(R.id.loginButton);
		passwdButton = (Button)findViewById(R.id.passwdButton);
		questionButton = (Button)findViewById(R.id.questionButton);
		nameButton = (Button)findViewById(R.id.nameButton);
		addressButton = (Button)findViewById(R.id.addressButton);
		emailButton = (Button)findViewById(R.id.emailButton);
		buyTicketsButton = (Button) findViewById(R.id.buyTicketsButton);
		cashoutButton = (Button) findViewById(R.id.cashoutButton);
		viewAccButton = (Button) findViewById(R.id.viewAccButton);
		verifyButton = (Button)findViewById(R.id.verifyButton);
		
		userIcon = (ImageView) findViewById(R.id.userIcon);
		
		loginLabel = (TextView)findViewById(R.id.loginLabel);
		passwdLabel = (TextView)findViewById(R.id.passwdLabel);
		questionLabel = (TextView)findViewById(R.id.questionLabel);
		nameLabel = (TextView)findViewById(R.id.nameLabel);
		addressLabel = (TextView)findViewById(R.id.addressLabel);
		emailLabel = (TextView)findViewById(R.id.emailLabel);
		verifyLabel = (TextView) findViewById(R.id.verifyLabel);
		
		buyTicketsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A confirmation dialog appears before the browser leaves the app; cancel just
				// dismisses it.
				AlertDialog.Builder b = new AlertDialog.Builder(ManageAccountActivity.this);
				Dialog d = b
						.setMessage(R.string.manage_account_buy_tikets)
						.setTitle(R.string.manage_account_buy_tickets_header)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								HTTPClient client = HTTPClient.getInstance();
								// The user name and session id come from the shared HTTPClient and
								// are each passed through Uri.encode, so characters such as & or
								// spaces cannot break the query string.
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BG_URL_BUY_TICKETS + "?a_usr="
										+ Uri.encode(client.getUser()) + "&a_sid=" + Uri.encode(client.getSession())));
								startActivity(browserIntent);
								
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						})
						.create();
				d.show();
			}
		});
		
		viewAccButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The balance screen is started without a request code, so closing it never
				// triggers a refresh.
				Intent balanceIntent = new Intent(ManageAccountActivity.this, BalanceActivity.class);
				startActivity(balanceIntent);
			}
		});
	}
	
	public void changeAvatar(View view) {
		Intent intent = new Intent(this, ChangeIconActivity.class);
		// 2 is used when user_info has no parsable avatar id, for example before the first refresh
		// completes. The server id is passed as it is, since ChangeIconActivity's slots count from 1.
		int avatarId = 2;
		try {
			avatarId = Integer.parseInt(user_info.get("avatar_id"));
		} catch (Exception e) {
		}
		intent.putExtra("avatar_id", avatarId);
		startActivityForResult(intent, CHANGE_INFO);
	}
	 
	public void changeLogin(View view) {
		Intent intent = new Intent(this, ChangeLoginActivity.class);
		// Before the first refresh completes, user_info has no login_name, and the editor receives
		// a null extra.
		intent.putExtra(EXTRA_LOGIN, user_info.get("login_name"));
		startActivityForResult(intent, CHANGE_INFO);
	}
	
	public void changePassword(View view) {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		// Started without a request code, so a successful change here does not reach
		// onActivityResult.
		startActivity(intent);
	}
	
	public void changeSecretQuestion(View view) {
		Intent intent = new Intent(this, ChangeQuestionActivity.class);
		intent.putExtra(EXTRA_ANSWER, user_info.get("question_answer"));
		// Passes the server question id, not a list position, and ChangeQuestionActivity maps it
		// back. Before a refresh has completed there is none, and 0 opens the first question.
		String question = user_info.get("question_question");
		intent.putExtra(EXTRA_QUESTION, question == null ? 0 : Integer.parseInt(question));
		startActivityForResult(intent, CHANGE_INFO);

	}
	
	public void changeName(View view) {
		Intent intent = new Intent(this, ChangeNameActivity.class);
		intent.putExtra(EXTRA_FIRSTNAME, user_info.get("real_name_first_name"));
		intent.putExtra(EXTRA_LASTNAME, user_info.get("real_name_last_name"));
		startActivityForResult(intent, CHANGE_INFO);

	}
	
	public void changeAddress(View view) {
		// Each address part is sent separately under its own EXTRA_ key, using the flattened
		// address_ keys that refresh creates.
		Intent intent = new Intent(this, ChangeAddressActivity.class);
		intent.putExtra(EXTRA_COUNTRY, user_info.get("address_country"));
		intent.putExtra(EXTRA_CITY, user_info.get("address_city"));
		intent.putExtra(EXTRA_ADDRESS, user_info.get("address_street"));
		intent.putExtra(EXTRA_PROVINCE, user_info.get("address_province"));
		intent.putExtra(EXTRA_POSTAL_CODE, user_info.get("address_zip"));
		intent.putExtra(EXTRA_STATE, user_info.get("address_state"));
		startActivityForResult(intent, CHANGE_INFO);

	}
	
	public void changeEmail(View view) {
		Intent intent = new Intent(this, ChangeEmailActivity.class);
		intent.putExtra(EXTRA_EMAIL, user_info.get("email"));
		startActivityForResult(intent, CHANGE_INFO);

	}
	
	public void verifyEmail(View view) {
		// No values are passed. The screen is opened for a result so that a completed verification
		// can refresh the verify row.
		Intent intent = new Intent(this, ConfirmSignupActivity.class);
		startActivityForResult(intent, CHANGE_INFO);
	}
	
	public void cashOut(View view) {
		Intent intent = new Intent(this, CashoutActivity.class);
		// Started with startActivity, so a cashout does not refresh this screen when it returns.
		startActivity(intent);
	}
	

	/**
	 * A flat copy of the last account response. refresh fills it in place, and keys from earlier
	 * loads are never removed, except email_new, which a confirmed change leaves out.
	 */
	Map<String,String> user_info = new HashMap<String, String>();
	/**
	 * The request runs on a background thread. All views and user_info are touched only in
	 * onPreExecute and onPostExecute, which run on the main thread.
	 */
	private void refresh() {
		AsyncTask<Void, Void, Map<String,String>> async = new AsyncTask<Void, Void, Map<String,String>>() {
			
			ProgressDialog pD;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pD = ProgressDialog.show(ManageAccountActivity.this, getString(R.string.loading), getString(R.string.wait));
			}
			
			
			@Override
			protected Map<String,String> doInBackground(Void... arg0) {
				Map<String,String> map = null;
				try {
					// Any exception leaves map null, which onPostExecute reports with the generic
					// try_again message.
					map = ApiWrapper.api_request_ex("account", null);
				} catch (Exception e) {
				}
				return map;
			}
	
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				ManageAccountActivity ma = ManageAccountActivity.this;
				// The dialog is dismissed whether or not the request succeeded, before the result
				// is examined.
				if (pD.isShowing())
					pD.dismiss();
				if (result != null) {
					if (Integer.parseInt(result.get("code")) == 0) {
						ma.loginLabel.setText(result.get("login_name"));
						ma.emailLabel.setText(result.get("email"));
						// email_new is removed before the merge, so it survives only if this
						// response contains it. Once a pending change is confirmed and the server
						// stops sending it, the verify row falls through to the hidden case below.
						user_info.remove("email_new");
						for (String key : result.keySet()) {
							// nested JSON objects are flattened into "<key>_<subkey>" entries
							if (key.equals("address") || key.equals("real_name") || key.equals("question") || key.equals("avatar")) {
								try {
									// For example, an address of {"street":"Main","city":"Rome"}
									// becomes address_street and address_city. If the value is not
									// a JSON object, the exception skips that key entirely, and
									// nothing is stored under its own name either.
									JSONObject json = new JSONObject(result.get(key));
									Iterator<String> iter = json.keys();
									while (iter.hasNext()) {
										String key2 = iter.next();
										user_info.put(key + "_" + key2, json.getString(key2));
									}
								} catch (JSONException e) {
								}
							} else {
								user_info.put(key, result.get(key));
							}
						}
						// Turns the server id into a list position, the same way
						// ChangeQuestionActivity does. Id 5 gives position 3; an unknown id gives 0.
						int index = Integer.parseInt(user_info.get("question_question"));
						int i;
						// The loop body is empty: it stops at the first matching id or at the end
						// of the list, and the line below maps the end-of-list case to 0.
						for (i=0;i<secretQuestionsList.length && secretQuestionIndexes[i] != index;i++);
						ma.questionLabel.setText(secretQuestionsList[i < secretQuestionsList.length ? i : 0]);
						// Java string concatenation turns a missing part into the text "null", for
						// example "Ann null".
						ma.nameLabel.setText(user_info.get("real_name_first_name") + " " + user_info.get("real_name_last_name"));
						ma.addressLabel.setText(user_info.get("address_street") + ", " + user_info.get("address_city"));
						// Server avatar ids start at 1, as Player and Avatar count them.
						int avatarId = Integer.parseInt(user_info.get("avatar_id"));
						Bitmap avatar = Avatar.getAvatar(Player.AvatarSize.MEDIUM, avatarId);
						ma.userIcon.setImageBitmap(avatar);
						// The shared TCP client's current player is updated so other screens show
						// the same avatar. This is skipped when no player is loaded.
						Player tcpPlayer = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
						if (tcpPlayer != null) {
							// Ids from 1 to Avatar.COUNT select a built-in avatar by id. Any other
							// id stores the bitmap that getAvatar returned.
							if (avatarId >= 1 && avatarId <= Avatar.COUNT) {
								tcpPlayer.setStandartAvatar(avatarId);
							} else {
								tcpPlayer.setAvatar(Player.AvatarSize.MEDIUM, avatar);
							}
						}
						
						// The verify row has three states. An unverified account shows its current
						// email. A verified account with a pending email_new shows the new
						// address. Otherwise the button and label are hidden. Because user_info
						// keeps earlier keys, email_verified may come from an earlier response.
						if (user_info.get("email_verified").equals("N")) {
							ma.verifyLabel.setText(user_info.get("email"));
						} else if(user_info.containsKey("email_new")){
							ma.verifyLabel.setText(user_info.get("email_new"));
						} else {
							ma.verifyButton.setVisibility(View.GONE);
							ma.verifyLabel.setVisibility(View.GONE);
						}
					} else {
						// A non-zero code shows the server's descr, and user_info and the labels
						// keep their earlier values.
						MessageBox.show(ManageAccountActivity.this, R.string.error, result.get("descr"));
					}
				} else {
					MessageBox.show(ManageAccountActivity.this, R.string.error, R.string.try_again);
				}
			}
		};
		async.execute();
	}
}
