/*
 * Changes the account password. check validates the three fields on the UI thread first, and only
 * then is ApiWrapper.changePassword run on a background task. On success the new password is
 * stored in the shared HTTPClient, and a confirmation dialog's button sets RESULT_OK with the
 * refresh flag and closes the screen. Any failure, whether rejected or thrown, shows a single
 * change_password5 error. ManageAccountActivity.changePassword opens this screen with
 * startActivity, so it does not receive that result.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.sebbia.utils.MessageBox;

public class ChangePasswordActivity extends BaseActivity {

	EditText oldPassword,newPassword,confirmNewPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_layout);
		
		oldPassword = (EditText)findViewById(R.id.oldPasswordEdit);
		newPassword = (EditText)findViewById(R.id.newPasswordEdit);
		confirmNewPassword = (EditText)findViewById(R.id.confirmNewPasswordEdit);
	}

	public void sumbitButtonClick(View v) {
		// check shows its own message for the first rule that fails, so no request or progress
		// dialog is started for invalid input.
		if (!check())
			return;
		AsyncTask<Void, Void, Boolean> async = new AsyncTask<Void, Void, Boolean>() {
			ProgressDialog d;

			@Override
			protected Boolean doInBackground(Void... p) {
				Boolean b;
				try {
					// All three values go to the server, confirmation included, even though check
					// has already compared new and confirm locally.
					b = ApiWrapper.changePassword(oldPassword.getText().toString(), newPassword.getText().toString(), confirmNewPassword.getText().toString());
				} catch (Exception e) {
					// An exception becomes false, the same as a rejected change, so the user
					// cannot tell a network error from a wrong old password.
					b=false;
				}
				return b;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				d = ProgressDialog.show(ChangePasswordActivity.this, null, getString(R.string.wait));
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				d.dismiss();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
				// doInBackground returns a Boolean on every path, never null, so unboxing result
				// here cannot fail.
				if (result) {
					// Kept for the logins the app makes again itself (ConfirmSignupActivity).
					HTTPClient.getInstance().setPassword(newPassword.getText().toString());
					Dialog dialog = 
						builder.setMessage(R.string.change_password4)
								.setPositiveButton(R.string.success, 
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(ChangePasswordActivity.this, ManageAccountActivity.class);
										intent.putExtra(ManageAccountActivity.EXTRA_ACTIVITY_REFRESH, true);
										setResult(RESULT_OK,intent);
										finish();
									}
								})
						.create();
					dialog.show();
				} else {
					MessageBox.show(ChangePasswordActivity.this, R.string.error, R.string.change_password5);
				}
			}
		};
		async.execute();
	}
	
	/**
	 * Empty fields are tested before the match. For example, old "a", new "abc", confirm "abd"
	 * passes the first test and fails the second with change_password_error2. Old and new are not
	 * compared with each other.
	 */
	private boolean check(){
		if(oldPassword.getText().length() == 0 || newPassword.getText().length() == 0 || confirmNewPassword.getText().length() == 0){
			MessageBox.show(this, R.string.error, R.string.change_password_error1);
			return false;
		}
		if(!newPassword.getText().toString().equals(confirmNewPassword.getText().toString())){
			MessageBox.show(this, R.string.error, R.string.change_password_error2);
			return false;
		}
		return true;
	}
	
}
