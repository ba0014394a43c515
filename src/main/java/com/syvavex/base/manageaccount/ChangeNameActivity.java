/*
 * Lets the user edit their first and last name. onCreate fills both fields from the extras that
 * ManageAccountActivity.changeName passes. The submit handler sends the current text to the
 * change_name request on a background task. A zero code returns RESULT_OK with the refresh flag,
 * so the account screen reloads; any other reply shows the server's description or a retry
 * message.
 */
package com.syvavex.base.manageaccount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class ChangeNameActivity extends BaseActivity {

	EditText firstName;
	EditText lastName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_name_layout);
		
		firstName = (EditText) findViewById(R.id.firstNameEdit);
		lastName = (EditText) findViewById(R.id.lastNameEdit);
		
		// ManageAccountActivity.changeName always puts both name extras, so extras is present when
		// the screen is opened from there.
		Bundle extras = getIntent().getExtras();
		firstName.setText(extras.getString(ManageAccountActivity.EXTRA_FIRSTNAME));
		lastName.setText(extras.getString(ManageAccountActivity.EXTRA_LASTNAME));
	}

	/**
	 * The field text is read in doInBackground, so the values sent are those present when the task
	 * runs, not a copy taken at click time.
	 */
	public void sumbitButtonClick(View v) {
		AsyncTask<Void, Void, Map<String,String>> async = new AsyncTask<Void, Void, Map<String,String>>() {
			
			ProgressDialog d;
			@Override
			protected Map<String,String> doInBackground(Void... p) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("firstname", firstName.getText().toString());
				params.put("lastname", lastName.getText().toString());
				
				// If the request throws, map stays null, and onPostExecute shows the generic
				// try_again message instead of a server description.
				Map<String,String> map = null;
				try {
					map = ApiWrapper.api_request_ex("change_name", params);
				} catch (Exception e) {
				}
				return map;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				d = ProgressDialog.show(ChangeNameActivity.this, "Updating", "Please wait");
			}
			
			@Override
			protected void onPostExecute(Map<String,String> result) {
				super.onPostExecute(result);
				d.dismiss();
				if (result != null) {
					// A code of 0 is success. The intent carries EXTRA_ACTIVITY_REFRESH, which is
					// what makes ManageAccountActivity.onActivityResult call refresh.
					if (Integer.parseInt(result.get("code")) == 0) {
						Intent intent = new Intent(ChangeNameActivity.this, ManageAccountActivity.class);
						intent.putExtra(ManageAccountActivity.EXTRA_ACTIVITY_REFRESH, true);
						setResult(RESULT_OK,intent);
						finish();
					} else {
						MessageBox.show(ChangeNameActivity.this, R.string.error, result.get("descr"));
					}
				} else {
					MessageBox.show(ChangeNameActivity.this, R.string.error, R.string.try_again);
				}
			}
		};
		async.execute();
	}
	
}
