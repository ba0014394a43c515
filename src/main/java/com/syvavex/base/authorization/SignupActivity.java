/*
 * Runs a signup screen. It loads a captcha image in the background and checks the typed user name
 * against the server one second after the last edit. It lets the user pick a birth year from a
 * dialog list, and on submit it validates the form locally before sending it in a background
 * registration task. captchaKey is written by refreshCaptcha's background work and read by the
 * registration task as its 'key' parameter, paired with the typed captcha code. After a successful
 * registration the user confirms a dialog, which logs in, connects the shared TCP client and
 * switches to the main hall tab before closing this screen.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.utils.YearListCell;
import com.sebbia.utils.CenteredListView;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.InputStreamUtils;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;
import com.sebbia.utils.SharedHTTPClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;

public class SignupActivity extends BaseActivity {
	/**
	 * Created with the activity, so its posts run on that thread; it is used to delay and cancel
	 * the name-availability check.
	 */
	final Handler handler = new Handler();
	/**
	 * Set from the name part of the captcha info on each refresh, and null until the first
	 * refresh's background work reaches that point.
	 */
	private String captchaKey = null;

	ImageView captcha;
	TextView captchaError;
	EditText userName;
	TextView note;
	EditText recommenderEdit;
	TextView captchaText;
	TextView passText;
	TextView passConfirmText;
	Button editYear;
	TextView captchaNote;
	TextView passNote;
	TextView yobNote;
	/**
	 * Kept so onPause can cancel a running registration; cleared again when the task finishes or
	 * is cancelled.
	 */
	RegitrationTask registrationTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_user_layout);

		captchaError = (TextView) findViewById(R.id.errorCaptchaMessage);
		userName = (EditText) findViewById(R.id.username);
		captcha = (ImageView) findViewById(R.id.captcha);
		note = (TextView) findViewById(R.id.checkLoginNote);
		editYear = (Button) findViewById(R.id.year);
		captchaText  = (TextView) findViewById(R.id.captchaText);
		captchaNote  = (TextView) findViewById(R.id.captchaNote);
		passNote  = (TextView) findViewById(R.id.passNote);
		passText  = (TextView) findViewById(R.id.passwd);
		passConfirmText  = (TextView) findViewById(R.id.confirm_passwd);
		yobNote = (TextView) findViewById(R.id.yobNote);
		
		recommenderEdit = (EditText) findViewById(R.id.recommender);
		String recommender = null;
		
		// An optional recommender.txt asset prefills the recommender and locks the field; if the
		// asset is missing, unreadable or empty, the field stays editable.
		try {
			recommender = InputStreamUtils.toString(getAssets().open("recommender.txt"));
		} catch (Exception ex) {
			recommender = null;
		}
		
		if (!TextUtils.isEmpty(recommender)) {
			recommenderEdit.setText(recommender);
			recommenderEdit.setEnabled(false);
		}
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		View v = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
		CenteredListView yearPicker = (CenteredListView)v.findViewById(R.id.yearPicker);
		
		// The list runs from 1923 through the current calendar year, both included.
		final int YEAR_START = 1923;
		final int YEAR_END = (new GregorianCalendar()).get(Calendar.YEAR);
		
		List<Integer> years = new ArrayList<Integer>();
		for (int i = YEAR_START; i <= YEAR_END; i ++) {
			years.add(i);
		}
		
		
		adapter = new Adapter(this, years);
		yearPicker.setAdapter(adapter);
		yearPicker.setCellHeight(DIPConvertor.dptopx(48));
		// Starts the picker at the middle of the list: with a span of 100 years, (YEAR_END -
		// YEAR_START)/2 is 50, the year 50 after YEAR_START. The adapter position is set to match,
		// so pressing OK without scrolling picks the year shown.
		yearPicker.setSelectedIndex((YEAR_END - YEAR_START)/2);
		adapter.setCurrentPosition((YEAR_END - YEAR_START)/2);
		yearPicker.setInfinite(false);
		
		
		dialogBuilder.setCancelable(true);
		dialogBuilder.setView(v);
		dialogBuilder.setTitle(getString(R.string.signup_birth_label));
		// OK copies the adapter's current item into the year button. Cancel leaves the button text
		// as it was, so an unpicked year stays empty for quickCheck.
		final Dialog yearDialog = dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				editYear.setText(adapter.getItem(adapter.getCurrentPoition()).toString());
			}
		}).setNegativeButton(R.string.cancel ,null).create();
		
		// Scrolling keeps the adapter's position in step with the picker; the dialog reads that
		// position only when OK is pressed.
		yearPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {			
			public void onItemSelected(CenteredListView view, int position) {
				adapter.setCurrentPosition(position);
			}
		});
		

		// The error text appears only after a failed captcha load, and tapping it retries the
		// load.
		captchaError.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshCaptcha();
			}
		});
		this.editYear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yearDialog.show();				
			}
		});
		// Debounces the name check: each changed text reschedules nameCheck, so it runs only after
		// one second with no edits. Clearing the field cancels any pending check and restores the
		// default note. prevName skips rescheduling when the event carries unchanged text.
		userName.addTextChangedListener(new TextWatcher() {
			String prevName = null;
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					handler.removeCallbacks(nameCheck);
					note.setText(getResources().getString(R.string.signup_note1));
					note.setTextColor(Color.DKGRAY);
				}
				else 
					if(!s.toString().equals(prevName)) {
						// check the name one second after the last edit
						handler.removeCallbacks(nameCheck);
						handler.postDelayed(nameCheck, 1000);
					}
				
				prevName = s.toString();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

			// Next, Done or an Enter key press in the confirm field hides the keyboard and opens
			// the year dialog, which is the next input.
			passConfirmText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
					  || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
					  && event.getAction() == KeyEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(passConfirmText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						editYear.performClick();
						
						handled = true;
					}
					return handled;
				}
			});		
		
		refreshCaptcha();

	}

	/**
	 * The task's code field records the outcome of the background work. It becomes 0 once the
	 * captcha URL and key are obtained and 1 if anything throws. onPostExecute then either hands
	 * the response to downloadBitmap for the captcha view or shows the error text.
	 */
	public void refreshCaptcha() {
		AsyncTask<Void, Void, HttpResponse> async = new AsyncTask<Void, Void, HttpResponse>() {
			
			protected int code = -1;
			
			@Override
			protected HttpResponse doInBackground(Void... arg0) {
				HttpResponse resp = null;
				try {
					BasicNameValuePair captchaInfo = ApiWrapper.getCaptchaUrl();
					captchaKey = captchaInfo.getName();
					// Set before the image request, so a request that throws still ends as 1
					// through the catch.
					code = 0;
					resp = SharedHTTPClient.executeGet(captchaInfo.getValue(), null);
				} catch (java.lang.Exception ex) {
					code = 1;
				} 
				return resp;
			}

			@Override
			protected void onPostExecute(HttpResponse result) {
				super.onPostExecute(result);
				if (code == 0){
					SharedHTTPClient.downloadBitmap(result, SignupActivity.this, R.id.captcha, null, 0);
				} else {
					captchaError.setVisibility(View.VISIBLE);
					captcha.setVisibility(View.INVISIBLE);
				}
			}
		};
		
		// Hides any earlier error before the new load starts; onPostExecute shows it again if this
		// load fails.
		captchaError.setVisibility(View.GONE);
		captcha.setVisibility(View.VISIBLE);
		
		async.execute();
	}

	public void closeButtonClick(View button) {
		this.finish();
	}

	public void signupButtonClick(View button) {
		// Only a form that passes quickCheck starts a new RegitrationTask. Otherwise the failing
		// fields are already marked in red and a fill-all message is shown.
		if(!quickCheck()) {
			MessageBox.show(this, R.string.error, R.string.signup_fill_all);
		} else {
			registrationTask = new RegitrationTask ();
			registrationTask.execute();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled task's result goes to onCancelled instead of onPostExecute, which dismisses
		// the progress dialog and clears the field.
		if (registrationTask != null) {
			registrationTask.cancel(true);
		}
	}
	
	/**
	 * Checks every field without stopping at the first failure, so each bad field is marked red
	 * and each good one has its note reset. The captcha code and user name must be non-empty, a
	 * year must have been picked, and the password needs at least 4 characters and must equal the
	 * confirmation.
	 */
	private boolean quickCheck() {
		boolean result = true;
		if(captchaText.getText().length() == 0) {
			result = false;
			captchaNote.setTextColor(Color.argb(255, 255, 0, 0));
		} else captchaNote.setTextColor(Color.BLACK);
		
		if(userName.getText().length() == 0) {
			result = false;
			note.setText(getResources().getString(R.string.signup_reg_username_error));
			note.setTextColor(Color.argb(255, 255, 0, 0));
		} else {
			note.setText(getResources().getString(R.string.signup_note1));
			note.setTextColor(Color.BLACK);
		}

		if(editYear.getText().length() == 0) {
			result = false;
			yobNote.setVisibility(View.VISIBLE);
			yobNote.setText(getResources().getString(R.string.signup_reg_yob_error));
			yobNote.setTextColor(Color.argb(255, 255, 0, 0));
		} else {
			yobNote.setVisibility(View.GONE);
			yobNote.setText("");
			yobNote.setTextColor(Color.BLACK);
		}

		if(passText.getText().length() < 4) {
			result = false;
			passNote.setText(getResources().getString(R.string.signup_reg_passwd_error));
			passNote.setTextColor(Color.argb(255, 255, 0, 0));
		} else {
			passNote.setText(getResources().getString(R.string.signup_note2));
			passNote.setTextColor(Color.BLACK);
		}
		
		// A mismatch replaces the length message on passNote with the confirmation error.
		if(passText.getText().toString().compareTo(passConfirmText.getText().toString()) != 0) {
			result = false;
			passNote.setText(getResources().getString(R.string.signup_reg_passwd_confirm_error));
			passNote.setTextColor(Color.argb(255, 255, 0, 0));
		}
		// Any non-empty matching pair puts passNote back to the normal note; this only changes the
		// display, not result.
		if(passText.getText().length() > 0 && passText.getText().toString().compareTo(passConfirmText.getText().toString()) == 0) {
			passNote.setText(getResources().getString(R.string.signup_note2));
			passNote.setTextColor(Color.BLACK);
		}

		return result;

	}
	
	/**
	 * Posted by the user name watcher; each run sends a new background request with the current
	 * text. A request that throws becomes code 11 with a local failure text, so the failure path
	 * supplies both keys that onPostExecute reads.
	 */
	final Runnable nameCheck = new Runnable() {
		public void run() {
			AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
				@Override
				protected Map<String, String> doInBackground(Void... params) {
					Map<String, String> requestParams = new HashMap<String, String>();
					requestParams.put("name", userName.getText().toString());
					Map<String, String> resp;
					try {
						resp = ApiWrapper.api_request_ex("is_name_available", requestParams);
					} catch (java.lang.Exception ex) {
						resp = new HashMap<String, String>();
						resp.put("code", "11");
						resp.put("descr", getString(R.string.signup_note1_failed));
					}
					return resp;
				}
				
				@Override
				protected void onPostExecute(Map<String, String> result) {
					super.onPostExecute(result);
					// Code 0 shows the name as available in green. Any other code shows red: the
					// unavailable text with the name when descr contains 'Name', otherwise descr
					// itself.
					int code = Integer.parseInt(result.get("code"));
					if (code == 0) {
						note.setText(String.format(getString(R.string.signup_note1_available), userName.getText().toString()));
						note.setTextColor(Color.argb(255, 0, 128, 0));
					} else {
						String msg = result.get("descr");
						if (msg.contains("Name")) {
							note.setText(String.format(getString(R.string.signup_note1_unavailable), userName.getText().toString()));
						} else {
							note.setText(msg);
						}
						note.setTextColor(Color.RED);
					}
				}
			};
			
			async.execute();
		}
	};

	/**
	 * Stores the index the picker last reported, which the OK button reads. getView reuses a
	 * recycled YearListCell when one is passed in.
	 */
	private class Adapter extends ArrayAdapter<Integer> {
		int position;
		
		public Adapter(Context context, List<Integer> objects) {
			super(context, R.layout.year_list_cell, objects);
		}
		
		public int getCurrentPoition() {
			return position;
		}
		
		public void setCurrentPosition(int p) {
			position = p;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			YearListCell cell;
			if (convertView != null) {
				cell = (YearListCell)convertView;
			} else {
				cell = (YearListCell)getLayoutInflater().inflate(R.layout.year_list_cell, null);
			}
			
			Integer year = getItem(position);
			cell.setYear(year);
			return cell;
		}
		
	}
	
	private Adapter adapter;
	
	/**
	 * Shows a progress dialog while the form fields, the captcha key and the app identifier are
	 * sent as a 'register' request; the dialog is dismissed on both completion and cancellation.
	 */
	class RegitrationTask extends AsyncTask<Void, Void, Map<String, String>> {
		

		ProgressDialog waitDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			waitDialog = ProgressDialog.show(SignupActivity.this, getString(R.string.loading),getString(R.string.wait));
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			waitDialog.dismiss();
			registrationTask = null;
		}
		
		@Override
		protected Map<String, String> doInBackground(Void... arg0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("key", captchaKey);
			params.put("newusr", userName.getText().toString());
			params.put("recommender", recommenderEdit.getText().toString());
			params.put("password", passText.getText().toString());
			params.put("yob", editYear.getText().toString());
			// Here 'code' carries the typed captcha text, unlike the 'code' key of the response,
			// which reports the result.
			params.put("code", captchaText.getText().toString());
			params.put("app", Game.getInstance().getAppIdentifier());
			
			Map<String, String> resp;
			try {
				resp = ApiWrapper.api_request_ex("register", params);
			} catch (java.lang.Exception ex) {
				if(Log.LOG_ENABLED){
					Log.e("Failed to register");
					ex.printStackTrace();
				}
				// A thrown request is turned into code 11 with a generic failure text, so the
				// error branch below has a message to show.
				resp = new HashMap<String, String>();
				resp.put("code", "11");
				resp.put("descr", getString(R.string.signup_failed));
			}
			return resp;
		}
		
		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);
			waitDialog.dismiss();
			registrationTask = null;
			// A non-zero code shows descr in an error box. Code 0 opens a success dialog, and
			// nothing further happens until the user presses OK.
			if (result == null || Integer.parseInt(result.get("code")) != 0) {
				MessageBox.show(SignupActivity.this, R.string.error, result.get("descr"));
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
				AlertDialog d = builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// Logs in with the just-registered name and password; the callback then
						// points the shared TCP client at the server it is given and connects.
						LoginActivity.login(userName.getText().toString(),
								passText.getText().toString(), new LoginActivity.ConnectAfterLogin() {
									public void ConnectToTCP(String serverName, int port) {
										try {
											TCPClient.getSharedClient().setHost(serverName, port);
											TCPClient.getSharedClient().connect();
											// This runs only after connect returns: it marks the
											// main hall as just connected, reveals and switches to
											// its tab, and finally closes this screen.
											HTTPClient.getInstance().setRegistrationComplete(false);
											
											MainHallActivity.JUST_CONNECTED = true;
											TabBarActivity.setTabVisible(TabBarActivity.Tab.MAIN_HALL, true);
											TabBarActivity.switchToTab(TabBarActivity.Tab.MAIN_HALL);
											
											SignupActivity.this.finish();
											
										} catch (java.lang.Exception ex) {
											// A failed connection keeps this screen, with the try-again error.
											MessageBox.show(SignupActivity.this, R.string.error, R.string.try_again);
										}
										// The success dialog is dismissed whether or not the
										// connection succeeded.
										dialog.dismiss();
									}
								}); }
				}).setMessage(R.string.signup_success_message).setTitle(R.string.signup_success_title).create();
				d.show();
			}
		}
	
	}

}
