/*
 * Shows the current e-mail from the EXTRA_EMAIL extra and, on submit, sends the edited text as
 * new_email in a change_email request on a background task. A progress dialog covers the request;
 * a null result shows the try-again error, a code of 0 returns RESULT_OK with the refresh flag and
 * finishes, and any other code shows the server's descr.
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

public class ChangeEmailActivity extends BaseActivity {
	
	EditText emailEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_email_layout);
        emailEdit = (EditText) findViewById(R.id.emailEdit);
        // getExtras is dereferenced directly, so the launching intent must carry extras.
        Bundle extras = getIntent().getExtras();
		emailEdit.setText(extras.getString("EXTRA_EMAIL"));
	}
	
	public void sumbitButtonClick(View v) {
        AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
        ProgressDialog		progress;
        
        @Override
        protected Map<String, String> doInBackground(Void... arg0) {
			Map<String, String> params = new HashMap<String, String>();
			// The field is read when the task runs, so the request holds whatever text is in it at
			// submit time.
			params.put("new_email", emailEdit.getText().toString());
			Map<String, String> map = null;
			try {
				// Exceptions are swallowed here and surface only as a null result, which shows the
				// try-again message.
				map = ApiWrapper.api_request_ex("change_email", params);
			} catch (Exception e) {

			}
			return map;
        }        	
        
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
                progress = ProgressDialog.show(
                		ChangeEmailActivity.this,
                                      null,
                                      getString(R.string.wait));
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
                super.onPostExecute(result);
                progress.dismiss();
                if (result != null) {
                        // code is parsed as an integer, so "0" and "00" both count as success.
                        if (Integer.parseInt(result.get("code")) == 0) {
                                Intent intent = new Intent(ChangeEmailActivity.this, ManageAccountActivity.class);
                                intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
                                ChangeEmailActivity.this.setResult(RESULT_OK, intent);
                                ChangeEmailActivity.this.finish();
                        } 
                        else {
                        	MessageBox.show(ChangeEmailActivity.this, R.string.error,
                                                result.get("descr"));
                		}
	        		} 
                else {
                        MessageBox.show(ChangeEmailActivity.this, R.string.error,
                        		R.string.try_again);
                }
        	}
		};
        async.execute();
	}
}
