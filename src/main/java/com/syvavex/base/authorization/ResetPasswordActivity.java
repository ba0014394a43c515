/*
 * Lets a user request a password reset by sending a user name and email to a server script, then
 * reports the outcome. recoverPassword checks that both fields are filled and shows a progress
 * dialog. It then runs an HTTP GET on a background task that reduces the JSON reply to its code
 * field. onPostExecute dismisses the dialog and maps that code to a message. The contact link
 * opens ContactUsActivity.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.support.ContactUsActivity;
import com.sebbia.utils.InputStreamUtils;
import com.sebbia.utils.MessageBox;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {

	private EditText loginEdit;
	private EditText emailEdit;
	private TextView contactusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_activity);
		loginEdit = (EditText) findViewById(R.id.loginEdit);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		contactusView = (TextView) findViewById(R.id.contactusView);
		// The link target is a placeholder; the click listener, not the link, opens
		// ContactUsActivity.
		Spanned html = Html.fromHtml(String.format("%s <a href=\"about:blank\">%s</a>",
				getString(R.string.recover_password_contactus_hint),
				getString(R.string.recover_password_contactus)));
		contactusView.setText(html);
		contactusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent contactUsIntent = new Intent(ResetPasswordActivity.this, ContactUsActivity.class);
				startActivity(contactUsIntent);
			}
		});
	}

	public void recoverPassword(View v) {
		// Input is trimmed, so a field holding only whitespace counts as empty.
		final String user = loginEdit.getText().toString().trim();
		final String email = emailEdit.getText().toString().trim();
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(email)) {
			MessageBox.show(this, R.string.error,R.string.recover_password_fill_all_fields);
			return;
		}
		final Dialog progressDialog = ProgressDialog.show(this,
				getString(R.string.loading),
				getString(R.string.wait));
		// Any failure, such as a bad URL, a timeout, an I/O error or JSON without an integer code,
		// becomes the result -1.
		new AsyncTask<Void,Void,Integer>() {
			@Override
			protected Integer doInBackground(Void ... params) {
				try {
					// Both values are URL-encoded into the query. URLEncoder.encode without a
					// charset uses the platform default encoding.
					URL url = new URL(String.format("https://a1.portal.example/cgi-bin/lostpwd.plx?usr=%s&email=%s&json=1",
							URLEncoder.encode(user),
							URLEncoder.encode(email)));
					URLConnection connection = url.openConnection();
					// Both timeouts are in milliseconds: 20 s to connect and 40 s to read.
					connection.setConnectTimeout(20000);
					connection.setReadTimeout(40000);
					String response = InputStreamUtils.toString(connection.getInputStream());
					return new JSONObject(response).getInt("code");
				} catch (Exception ex) {
					return -1;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				// 0 means restored and 101 means a wrong user or email; anything else, including
				// -1, shows a generic failure.
				switch (result) {
					case 0:
						AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
						builder.setTitle(String.format("%s %s",
								getString(R.string.recover_password_restored_title),
								user));
						builder.setMessage(String.format("%s %s",
								getString(R.string.recover_password_restored_message),
								email));
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Pressing OK on the success dialog also closes this screen.
								ResetPasswordActivity.this.finish();
							}
						});
						builder.show();
						break;
					case 101:
						MessageBox.show(ResetPasswordActivity.this, R.string.error, R.string.recover_wrong_user_or_email);
						break;
					default:
						MessageBox.show(ResetPasswordActivity.this, R.string.error, R.string.recover_password_not_restored);
						break;
				}
			}
		}.execute();
	}
}
