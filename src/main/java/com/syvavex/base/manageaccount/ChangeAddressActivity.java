/*
 * Lets the user edit a postal address and send it to the server as a change_address request.
 * onCreate fills the fields from the launching intent's extras, then builds two wheel-picker
 * dialogs, one for country and one for US state, whose OK buttons copy the picked entry onto the
 * country or state button. The country button's text is the shared state: when it reads USA the
 * state frame is shown and the province frame hidden, and the submit task maps that same text back
 * to a country code and picks the us or int region. On a zero result code the activity returns
 * RESULT_OK with a refresh flag and finishes.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.utils.StringListCell;
import com.sebbia.utils.CenteredListView;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeAddressActivity extends BaseActivity {
	EditText addressEdit;
	EditText cityEdit;
	/**
	 * Holds the country names and remembers the row last scrolled to, which the country dialog's
	 * OK button reads back.
	 */
	Adapter countryAdapter;
	/**
	 * Shows the country name, not its code; the layout switch, the submit task and the region
	 * choice all read this text.
	 */
	Button countryButton;
	CenteredListView countryPicker;
	EditText postalCodeEdit;
	TextView postalCodeLabel;
	EditText provinceEdit;
	FrameLayout provinceFrame;
	/**
	 * Holds the US state names and the row last scrolled to, read by the state dialog's OK button.
	 */
	Adapter stateAdapter;
	Button stateButton;
	/**
	 * Visible only for USA; provinceFrame is shown in its place for every other country.
	 */
	FrameLayout stateFrame;

	CenteredListView statePicker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_address_layout);
        // initControls must run before initPickers, since the pickers attach listeners to the
        // buttons and toggle the frames that initControls looks up.
        initControls();
        initPickers();
	}
	
	public void sumbitButtonClick(View v) {
	        // The background step reads the views, builds the form and calls the API; the progress
	        // dialog is shown before it and dismissed after it.
	        AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
	        ProgressDialog		progress;
	        
	        @Override
	        protected Map<String, String> doInBackground(Void... arg0) {
				String cCode = null;
				// Reverse lookup from the shown name to its code by scanning countryMap; the first
				// key whose value equals the button text wins, and cCode stays null when no name
				// matches.
				for (String key : Country.countryMap().keySet())
				{
					if (Country.countryMap().get(key).compareTo(countryButton.getText().toString()) == 0)
					{
						cCode = key;
						break;
					}
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("country", cCode);
				params.put("street", addressEdit.getText().toString());
				params.put("city", cityEdit.getText().toString());
				params.put("zip", postalCodeEdit.getText().toString());
				// A US address sends the picked state and region us; any other country sends the
				// free-text province and region int, so a request carries either state or
				// province, never both.
				if (countryButton.getText().toString().equals("USA"))
				{
					params.put("region", "us");
					params.put("state", stateButton.getText().toString());
                }
				else
				{
					params.put("region", "int");
					params.put("province", provinceEdit.getText().toString());
				}
				Map<String, String> map = null;
				// Any exception from the request leaves map null, which onPostExecute reports as
				// the generic try-again error.
				try {
					map = ApiWrapper.api_request_ex("change_address", params);
				} catch (Exception e) {

				}
				return map;
	        }        	
	        
	        @Override
	        protected void onPreExecute() {
	                super.onPreExecute();
	                progress = ProgressDialog.show(
	                		ChangeAddressActivity.this,
	                                      null,
	                                      getString(R.string.wait));
	        }

	        @Override
	        protected void onPostExecute(Map<String, String> result) {
	                super.onPostExecute(result);
	                progress.dismiss();
	                if (result != null) {
	                        // code is parsed as an integer, so "0" and "00" both count as success;
	                        // any other value shows the server's descr text.
	                        if (Integer.parseInt(result.get("code")) == 0) {
	                                Intent intent = new Intent(ChangeAddressActivity.this, ManageAccountActivity.class);
	                                // RESULT_OK plus EXTRA_ACTIVITY_REFRESH=true is what this
	                                // screen hands back to the activity that started it.
	                                intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
	                                ChangeAddressActivity.this.setResult(RESULT_OK, intent);
	                                ChangeAddressActivity.this.finish(); 
                        		} else {
	                                MessageBox.show(ChangeAddressActivity.this, R.string.error,
	                                                result.get("descr"));
	                        	}
	                	} 
	                else {
	                        MessageBox.show(ChangeAddressActivity.this, R.string.error,
                        		R.string.try_again);
                		}
        		}
		};
        async.execute();		
	}	
	
	/**
	 * The extras bundle must be present, since it is dereferenced without a check. EXTRA_COUNTRY
	 * is a country code and is shown by its name.
	 */
	private void initControls()
	{
		countryButton = (Button) findViewById(R.id.countryButton);
		stateButton = (Button) findViewById(R.id.stateButton);
		cityEdit = (EditText) findViewById(R.id.cityEdit);
		provinceEdit = (EditText) findViewById(R.id.provinceEdit);
		postalCodeEdit = (EditText) findViewById(R.id.postalCodeEdit);
		addressEdit = (EditText) findViewById(R.id.addressEdit);
		postalCodeLabel = (TextView) findViewById(R.id.postalCodeLabel);
		provinceFrame = (FrameLayout) findViewById(R.id.provinceFrame);
		stateFrame = (FrameLayout) findViewById(R.id.stateFrame);
		Bundle extras = getIntent().getExtras();
		countryButton.setText(Country.countryMap().get(extras.getString("EXTRA_COUNTRY")));
		stateButton.setText(extras.getString("EXTRA_STATE"));
		cityEdit.setText(extras.getString("EXTRA_CITY"));
		provinceEdit.setText(extras.getString("EXTRA_PROVINCE"));
		addressEdit.setText(extras.getString("EXTRA_ADDRESS"));
		postalCodeEdit.setText(extras.getString("EXTRA_POSTAL_CODE"));
		// Only the USA case switches the layout here; for other countries the frames and the
		// postal label keep what the layout file sets.
		if ("USA".equals(countryButton.getText().toString()))
		{
			postalCodeLabel.setText(getResources().getString(R.string.change_address_3));
			stateFrame.setVisibility(View.VISIBLE);
			provinceFrame.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds both pickers the same way: inflate the centered list layout, bind an Adapter, start
	 * at row 0, and wrap it in a cancelable dialog whose OK applies the adapter's remembered row.
	 * Both pickers start at row 0 whatever country or state the fields already show.
	 */
	private void initPickers()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		View countryPickerView = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
		countryPicker = (CenteredListView)countryPickerView.findViewById(R.id.yearPicker);
		countryAdapter = new Adapter(this, Country.countryList());
		countryPicker.setAdapter(countryAdapter);
		countryPicker.setCellHeight(60);
		countryPicker.setSelectedIndex(0);
		// The adapter's row is kept in step with the picker's selected index, so pressing OK
		// without scrolling picks row 0.
		countryAdapter.setCurrentPosition(0);

		countryPicker.setInfinite(false);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setView(countryPickerView);
		final Dialog countryDialog = dialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPoition()));
                        	// Picking USA shows the state frame and the US postal label; any other
                        	// country shows the province frame and the international label,
                        	// matching the check in initControls.
                        	if (countryAdapter.getItem(countryAdapter.getCurrentPoition())
                        		.equals("USA")) {
                        	    stateFrame.setVisibility(View.VISIBLE);
                        	    provinceFrame.setVisibility(View.GONE);
                        	    postalCodeLabel.setText(getResources()
                        	    		.getString(R.string.change_address_3));
                        	} else {
                        		provinceFrame.setVisibility(View.VISIBLE);
                        		stateFrame.setVisibility(View.GONE);
                        		postalCodeLabel.setText(getResources()
                        			.getString(R.string.vip_signup_address5));
                        	}                        		
   
                        }
                }).setNegativeButton(R.string.cancel, null).create();

		// Each selection records its row in the adapter for the OK handler; Cancel leaves the
		// button text unchanged, and the recorded row stays for the next time the same dialog
		// opens.
		countryPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(CenteredListView view,
					int position) {
				countryAdapter.setCurrentPosition(position);
			}
		});
		
		AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(this);
		View statePickerView = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
		statePicker = (CenteredListView)statePickerView.findViewById(R.id.yearPicker);
		stateAdapter = new Adapter(this, Country.USAStates());
		statePicker.setAdapter(stateAdapter);
		statePicker.setCellHeight(60);
		statePicker.setSelectedIndex(0);
		stateAdapter.setCurrentPosition(0);
		statePicker.setInfinite(false);
		dialogBuilder2.setCancelable(true);
		dialogBuilder2.setView(statePickerView);
		final Dialog stateDialog = dialogBuilder2.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	// Only the state button changes; the country and the frames are
                        	// untouched.
                        	stateButton.setText(stateAdapter.getItem(stateAdapter.getCurrentPoition()));
                        }
                }).setNegativeButton(R.string.cancel, null).create();

		statePicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(CenteredListView view,
					int position) {
				stateAdapter.setCurrentPosition(position);
			}
		});
		
		countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	countryDialog.show();	
            }
        });
		
		stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	stateDialog.show();	
            }
        });
	}
	
	
	/**
	 * String list adapter that also stores one row index for its dialog; getView reuses a recycled
	 * StringListCell when given one and otherwise inflates string_list_cell, then sets the row's
	 * text.
	 */
	private class Adapter extends ArrayAdapter<String> {

		public int getCurrentPoition() {
			return position;
		}
		public void setCurrentPosition(int p) {
			position = p;
		}

		/**
		 * Row last reported by the picker's selection listener; initPickers sets it to 0 before
		 * any scrolling.
		 */
		int position;
        public Adapter(Context context, List<String> objects) {
                super(context, R.layout.year_list_cell, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
                StringListCell cell;
                if (convertView != null) {
                        cell = (StringListCell) convertView;
                	} 
                else {
                        cell = (StringListCell) getLayoutInflater().inflate(R.layout.string_list_cell, null);
        		}
                String item = this.getItem(position);
                cell.setItem(item);
                return cell;
        	}
	}
}
