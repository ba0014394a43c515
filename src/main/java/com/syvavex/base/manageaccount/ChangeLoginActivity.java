/*
 * Shows the current login from the EXTRA_LOGIN extra and sends the edited text as new_login in a
 * change_login request on a background task. A null result shows the try-again error and a nonzero
 * code shows the server's descr; a code of 0 first passes the new login to
 * LoginActivity.shareLogin, then returns RESULT_OK with the refresh flag and finishes.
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
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class ChangeLoginActivity extends BaseActivity {
	
	EditText loginEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_login_layout);
        
        loginEdit = (EditText) findViewById(R.id.loginEdit);
        // getExtras is dereferenced directly, so the launching intent must carry extras.
        loginEdit.setText(getIntent().getExtras().getString("EXTRA_LOGIN"));
	}
	
	public void sumbitButtonClick(View v) {
        AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
        ProgressDialog		progress;
        
        @Override
        protected Map<String, String> doInBackground(Void... arg0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("new_login", loginEdit.getText().toString());
			Map<String, String> map = null;
			try {
				// Any exception is swallowed and leaves map null, which onPostExecute shows as the
				// try-again error.
				map = ApiWrapper.api_request_ex("change_login", params);
			} catch (Exception e) {

			}
			return map;
        }        	
        
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
                progress = ProgressDialog.show(
                		ChangeLoginActivity.this,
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
                                // Only a login the server took goes to LoginActivity.shareLogin.
                                LoginActivity.shareLogin(loginEdit.getText().toString(),
                                        ChangeLoginActivity.this);
                                // The login handed to shareLogin is read from the field again
                                // after the request finished, so it is the text the field holds at
                                // that moment.
                                Intent intent = new Intent(ChangeLoginActivity.this, ManageAccountActivity.class);
                                intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
                                ChangeLoginActivity.this.setResult(RESULT_OK, intent);
                                ChangeLoginActivity.this.finish();
                        } 
                        else {
                        	MessageBox.show(ChangeLoginActivity.this, R.string.error,
                                                result.get("descr"));
                		}
	        	} 
                else {
                        MessageBox.show(ChangeLoginActivity.this, R.string.error,
                        		R.string.try_again);
        		}
		}
		};
        async.execute();
	}
}
