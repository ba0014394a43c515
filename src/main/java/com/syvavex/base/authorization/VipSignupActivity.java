/*
 * Runs a VIP registration form. Country and US state are chosen in scrolling list dialogs, and
 * gender and secret question in single-choice dialogs; each choice is written into its button's
 * label. The submit handler validates the form and sends a "vip_register" request off the UI
 * thread. On success, the OK button of a congratulations dialog logs in with the credentials held
 * by HTTPClient, connects the shared TCPClient and switches to the main hall tab. initPickers has
 * to run after the views are looked up in onCreate, because its listeners write into those buttons
 * and frames.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.Country;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.StringListCell;
import com.sebbia.utils.CenteredListView;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The button labels hold the chosen gender, country, state and question, and the submit handler
 * reads its values back from those labels and edit fields.
 */
public class VipSignupActivity extends BaseActivity
{
	
	Button confirmButton;
	EditText answerEdit;
	
	Button genderButton;
	Button countryButton;
	Button stateButton;
	Button secretQuestionButton;
	Button termsButton;
	
	/**
	 * Only the first character of the chosen label is sent as the gender, so the wording of these
	 * two strings decides the submitted value.
	 */
	String[] genderList;
	
	EditText firstNameEdit;
	EditText lastNameEdit;
	EditText postalCodeEdit;
	EditText emailEdit;
	EditText emailConfirmEdit;
	EditText cityEdit;
	EditText addressEdit;
	EditText provinceEdit;
	
	CenteredListView countryPicker;
	CenteredListView statePicker;
	/**
	 * Each adapter keeps the index last scrolled to in its picker, and the dialog's OK handler
	 * reads that index.
	 */
	Adapter countryAdapter;
	Adapter stateAdapter;
	
	CheckBox termsCheckBox;
	String termsUrl = "";
	
	/**
	 * These frames are shown or hidden when a country is confirmed: state and province swap, and
	 * city, address and postal code are made visible.
	 */
	TextView postalCodeLabel;
	FrameLayout cityFrame;
	FrameLayout addressFrame;
	FrameLayout stateFrame;
	FrameLayout provinceFrame;
	FrameLayout postalCodeFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_registration_layout);
		
		// Built before initPickers, because the gender dialog takes this array as its items.
		genderList = new String[] {getString(R.string.male), getString(R.string.female)};
		
		
		confirmButton = (Button) this.findViewById(R.id.confirmButton);

		genderButton = (Button) this.findViewById(R.id.genderButton);
		countryButton = (Button) this.findViewById(R.id.countryButton);
		stateButton = (Button) this.findViewById(R.id.stateButton);
		secretQuestionButton = (Button) this.findViewById(R.id.secretQuestionButton);
		termsButton = (Button) this.findViewById(R.id.termsButton);
		
		firstNameEdit = (EditText) this.findViewById(R.id.firstNameEdit);
		lastNameEdit = (EditText) this.findViewById(R.id.lastNameEdit);
		emailEdit = (EditText) this.findViewById(R.id.emailEdit);
		emailConfirmEdit = (EditText) this.findViewById(R.id.emailConfirmEdit);
		answerEdit =  (EditText) this.findViewById(R.id.answerEdit);
		cityEdit = (EditText) this.findViewById(R.id.cityEdit);
		addressEdit = (EditText) this.findViewById(R.id.addressEdit);
		postalCodeEdit = (EditText) this.findViewById(R.id.postalCodeEdit);
		provinceEdit = (EditText) this.findViewById(R.id.provinceEdit);
		
		termsCheckBox = (CheckBox) findViewById(R.id.termsCheckBox);

		postalCodeLabel = (TextView) findViewById(R.id.postalCodeLabel);
		cityFrame = (FrameLayout) findViewById(R.id.cityFrame);
		addressFrame = (FrameLayout) findViewById(R.id.addressFrame);
		stateFrame = (FrameLayout) findViewById(R.id.stateFrame);
		provinceFrame = (FrameLayout) findViewById(R.id.provinceFrame);
		postalCodeFrame = (FrameLayout) findViewById(R.id.postalCodeFrame);
		
		
		// Leaving the last name field moves straight on to the gender picker
		lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// && binds tighter than ||, so the Enter key only counts on key-down. The null
				// check covers IME actions that arrive without a KeyEvent. The method returns true
				// only when one of these cases matched.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || 
						event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) 
				{
			        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			        // The keyboard is hidden before the gender dialog opens so it doesn't stay
			        // over the dialog.
			        imm.hideSoftInputFromWindow(lastNameEdit.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			        genderButton.performClick();
			        handled = true;
			    }
				return handled;
			}
		});
		
		// Must come after the findViewById calls, since it attaches click listeners to the picker
		// buttons and its dialogs update the frames.
		initPickers();
	}
	
	public void cancelButtonClick(View v)
	{
		finish();
	}
	
	/**
	 * The checks run in a fixed order: required fields, then email match, then terms. A later
	 * check only runs while allDataIsValid is still true, so message holds the first failure.
	 * Example: every field filled but emails differ gives vip_signup_validation2, and the terms
	 * box is not looked at. State, province and postal code are not required.
	 */
	public void sumbitButtonClick(View v)
	{

		String message = null;
		
		boolean allDataIsValid = false;
		
		if(genderButton.getText().length()>0 &&
			countryButton.getText().length() > 0 &&
			secretQuestionButton.getText().length() > 0 &&
			firstNameEdit.getText().length() > 0 &&
			lastNameEdit.getText().length() > 0 &&
			emailEdit.getText().length() > 0 &&
			emailConfirmEdit.getText().length() > 0 &&
			answerEdit.getText().length() > 0 &&
			cityEdit.getText().length() > 0 &&
			addressEdit.getText().length() > 0)
			allDataIsValid = true;
		else
		{
			message = getResources().getString(R.string.vip_signup_validation);
		}
		if(allDataIsValid && !(emailConfirmEdit.getText().toString().equals(emailEdit.getText().toString())))
		{
			allDataIsValid = false;
			message = getResources().getString(R.string.vip_signup_validation2);	
		} 

		if(allDataIsValid && !termsCheckBox.isChecked())
		{
			allDataIsValid = false;
			message = getResources().getString(R.string.vip_signup_validation3);	
		}
		
		
		if(allDataIsValid)
		{	
			// The progress dialog is shown in onPreExecute, the request is built and sent in
			// doInBackground, and the dialog is dismissed and the result reported in
			// onPostExecute.
			AsyncTask<Void, Void, Map<String,String> > async = new AsyncTask<Void, Void, Map<String,String>>()
			{
				private ProgressDialog dialog;
				@Override
				protected void onPreExecute() 
				{
					super.onPreExecute();
			    	dialog = ProgressDialog.show(VipSignupActivity.this, getString(R.string.wait), null);
				}
				
				@Override
				protected Map<String,String> doInBackground(Void... args) 
				{						
					// Look up the country code by the displayed country name
					String cCode = null;
					Map<String, String> map = Country.countryMap();
					for(String key : Country.countryMap().keySet())
					{
						if(map.get(key).toLowerCase().equals(countryButton.getText().toString().toLowerCase()))
						{
							cCode = key;
							break;
						}
					}
					
					// The chosen question's position in secretQuestionsList selects the id at the
					// same position in secretQuestionIndexes. If no text matches, -1 is sent as
					// "-1".
					int questionIndex = -1;
				    for(int i=0;i<ManageAccountActivity.secretQuestionsList.length;i++)
				    {
				    	if(ManageAccountActivity.secretQuestionsList[i].compareTo(secretQuestionButton.getText().toString())== 0)
				    		questionIndex = ManageAccountActivity.secretQuestionIndexes[i];
				    }
				    
					Map<String,String> params = new HashMap<String,String>();
					
					params.put("first_name", firstNameEdit.getText().toString()); 
					params.put("last_name", lastNameEdit.getText().toString());
					// For example, if the label reads "Male", "M" is sent.
					params.put("gender", genderButton.getText().toString().substring(0, 1));
					params.put("country", cCode);
					params.put("city", cityEdit.getText().toString());
					params.put("address", addressEdit.getText().toString());
					// State and province are both sent, whichever frame is hidden, so the hidden
					// one still carries whatever label or text it holds.
					params.put("state", stateButton.getText().toString());
					params.put("province", provinceEdit.getText().toString());
					params.put("zip", postalCodeEdit.getText().toString());
					params.put("email", emailEdit.getText().toString());
					params.put("question", Integer.toString(questionIndex));
					params.put("answer", answerEdit.getText().toString());
					// Always "1", since the validation above only lets the request through with
					// the terms box checked.
					params.put("terms", Integer.toString(1));
					Map<String,String> result = null;
					try
					{
						// Any exception is turned into a null result, which onPostExecute reports
						// the same way as a failed registration.
						result = ApiWrapper.api_request_ex("vip_register", params);
					} 
					catch (Exception e)
					{
						result = null;
					}
					
					return result;
				}
				
				@Override
				protected void onPostExecute(Map<String,String> result) 
				{		
					super.onPostExecute(result);
					dialog.dismiss();
				
					if(result != null)
					{
						// A "code" value of 0 means success; any other number shows the failure
						// message.
						if(Integer.parseInt(result.get("code")) == 0)
						{
					        AlertDialog.Builder builder = new AlertDialog.Builder(VipSignupActivity.this);
					        final AlertDialog d = builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() 
					        {					
								@Override
								public void onClick(final DialogInterface dialog, int which) 
								{
									// The login reuses the user and password stored in the
									// HTTPClient singleton. The callback receives the host and
									// port for the TCP connection.
									final HTTPClient client = HTTPClient.getInstance();
									LoginActivity.login(client.getUser(), client.getPassword(), new LoginActivity.ConnectAfterLogin() 
									{
										
										@Override
										public void ConnectToTCP(String host, int port) 
										{
											try 
											{
												// Host is set before connect. Registration is marked
												// complete, the main hall tab shown and this screen
												// finished only after connect returns without
												// throwing.
												TCPClient.getSharedClient().setHost(host, port);
												TCPClient.getSharedClient().connect();
												client.setRegistrationComplete(true);
												
												MainHallActivity.JUST_CONNECTED = true;
												TabBarActivity.setTabVisible(TabBarActivity.Tab.MAIN_HALL, true);
												TabBarActivity.switchToTab(TabBarActivity.Tab.MAIN_HALL);
												finish();
											} 
											catch (Exception e) 
											{
												// A failed connection keeps this screen, with
												// the try-again error.
												MessageBox.show(VipSignupActivity.this, R.string.error, R.string.try_again);
											}
											
											// The congratulations dialog is dismissed whether or
											// not the connection succeeded.
											dialog.dismiss();
										}
									});
								}
							}).setMessage(R.string.vip_signup_congratulations).setTitle(R.string.success).create();
					        d.show();
						}
						else
						{
							MessageBox.show(VipSignupActivity.this,R.string.error, R.string.vip_signup_failed);	
						}
					}
					else
					{
						MessageBox.show(VipSignupActivity.this,R.string.error, R.string.vip_signup_failed);	
					}
				
				}
			};
			async.execute();
		}
		else
		{
			// Shows the message of the first failed check.
			MessageBox.show(this,"Error", message);	
		}
	
	}
	
	/**
	 * Opens WebViewActivity with the boolean extra "terms.html" set to true.
	 */
	public void termsButtonClick(View v)
	{
		Intent i =  new Intent(this,  WebViewActivity.class);
		i.putExtra("terms.html", true);
		startActivity(i);	
	}
	
	/**
	 * Opens ConfirmSignupActivity on top of this screen.
	 */
	public void codeClick( View v)
	{
		Intent intent = new Intent(this, ConfirmSignupActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Builds the four dialogs once. The button listeners show these same instances on every tap,
	 * so a picker keeps its last scroll position between openings.
	 */
	private void initPickers()
    {
		
	    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	    LayoutInflater inflater = LayoutInflater.from(this);
	    View v = inflater.inflate(R.layout.centered_list_layout, null);

		// Both the country and state pickers come from centered_list_layout, whose list view has
		// the id yearPicker.
		countryPicker = (CenteredListView)v.findViewById(R.id.yearPicker);
		countryAdapter = new Adapter(this, Country.countryList());
		countryPicker.setAdapter(countryAdapter);
		
		countryPicker.setCellHeight(60);
		// The view's selected index and the adapter's position both start at 0, so pressing OK
		// without scrolling picks the first entry.
		countryPicker.setSelectedIndex(0);
		
		countryAdapter.setCurrentPosition(0);
		
		countryPicker.setInfinite(false);
		
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(v);
        
        final Dialog countryDialog = dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The confirmed country is compared to "USA" ignoring case. USA shows the state
				// picker and the vip_signup_address5_2 postal label; any other country shows the
				// free-text province field and vip_signup_address5. Either way city, address and
				// postal code are then made visible.
				countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPoition()));
				
				// USA uses a state picker, other countries a free-text province
				if ((countryAdapter.getItem(countryAdapter.getCurrentPoition())).equalsIgnoreCase("USA"))
				{
					stateFrame.setVisibility(View.VISIBLE);
					provinceFrame.setVisibility(View.GONE);
					
					postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5_2));
				}
				else
				{
					provinceFrame.setVisibility(View.VISIBLE);
					stateFrame.setVisibility(View.GONE);
					
					postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5));
				}
				
				cityFrame.setVisibility(View.VISIBLE);
				addressFrame.setVisibility(View.VISIBLE);
				postalCodeFrame.setVisibility(View.VISIBLE);
			}
        	
        }).setNegativeButton(R.string.cancel, null).create();
		
        // Scrolling updates only the adapter's position; the button label changes only when OK is
        // pressed, and Cancel leaves it as it was.
        countryPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(CenteredListView view, int index) 
			{
				countryAdapter.setCurrentPosition(index);

			}
		});

	    AlertDialog.Builder stateDialogBuilder = new AlertDialog.Builder(this);
	    LayoutInflater stateInflater = LayoutInflater.from(this);
	    View stateView = stateInflater.inflate(R.layout.centered_list_layout, null);
	    
		statePicker = (CenteredListView)stateView.findViewById(R.id.yearPicker);
		// Same setup as the country picker, listing Country.USAStates, and its OK handler sets
		// only the state label.
		stateAdapter = new Adapter(this, Country.USAStates());
		statePicker.setAdapter(stateAdapter);
		
		statePicker.setCellHeight(60);
		statePicker.setSelectedIndex(0);
		
		stateAdapter.setCurrentPosition(0);
		
		statePicker.setInfinite(false);
		
        stateDialogBuilder.setCancelable(true);
        stateDialogBuilder.setView(stateView);
        
        final Dialog stateDialog = stateDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				stateButton.setText(stateAdapter.getItem(stateAdapter.getCurrentPoition()));
				
			}
        	
        }).setNegativeButton(R.string.cancel, null).create();
		
        statePicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(CenteredListView view, int index) 
			{
				stateAdapter.setCurrentPosition(index);

			}
		});

		
	    AlertDialog.Builder genderDialogBuilder = new AlertDialog.Builder(this);
        // -1 means no item starts checked. Tapping an item sets the label and closes the dialog at
        // once, with no OK button.
        final AlertDialog genderDialog = genderDialogBuilder.setSingleChoiceItems(genderList, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				genderButton.setText(genderList[which]);
				dialog.dismiss();
			}
	    	
	    }).create();
        
        
	    AlertDialog.Builder questionDialogBuilder = new AlertDialog.Builder(this);
	    // Uses the same array that the submit handler searches to find the question id, so the
	    // label always matches one of its entries.
	    final AlertDialog questionDialog = questionDialogBuilder.setSingleChoiceItems(ManageAccountActivity.secretQuestionsList, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				secretQuestionButton.setText(ManageAccountActivity.secretQuestionsList[which]);
				dialog.dismiss();
			}
	    	
	    }).create();

	    countryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				countryDialog.show();
			}
		});
	    
	    stateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				stateDialog.show();
			}
		});
	    secretQuestionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				questionDialog.show();
			}
		});
        
        genderButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				genderDialog.show();
			}
		});
        

    }
	/**
	 * ArrayAdapter over strings that also stores the picker's current index for the OK handlers to
	 * read.
	 */
	private class Adapter extends ArrayAdapter<String>
	{		
		/**
		 * Starts at 0 and is set only through setCurrentPosition; the position parameter of
		 * getView hides this field inside that method.
		 */
		int position;
		public Adapter(Context context,  List<String> objects)
		{
			super(context, R.layout.year_list_cell, objects);
		}
		
		public int getCurrentPoition()
		{
			return position;
		}
		
		public void setCurrentPosition(int p)
		{
			position = p;
		}
		
		/**
		 * A recycled convertView is cast to StringListCell and reused. Otherwise a new
		 * string_list_cell is inflated, and in both cases it is filled with the item at this
		 * position.
		 */
		@Override
        public View getView(int position, View	 convertView, ViewGroup parent)
        {	
            StringListCell cell;
            if (convertView != null)
            	cell = (StringListCell) convertView;
            else
                cell = (StringListCell) getLayoutInflater().inflate(R.layout.string_list_cell, null);

            String item = getItem(position);
            cell.setItem(item);
            return cell;
        }
	}

}
