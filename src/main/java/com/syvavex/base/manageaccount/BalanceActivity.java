/*
 * Shows an account statement for a chosen date range in a list, with a summary header and a totals
 * footer, plus an action that, once confirmed, launches a view intent for a payment URL. Two
 * DatePickers, held in dialogs that open when the start and end text fields are tapped, keep the
 * chosen range. onCreate sets them to the last three days and fetches at once, and onSubmit
 * refetches with whatever the pickers hold. Each fetch runs in a GetBalanceTask, which sends the
 * range to the account_statement API call off the main thread. Back on the main thread it parses
 * the returned rows into BalanceItem objects, refills the adapter and writes the header, the date
 * fields and the footer totals. The latest task is kept in async so onPause can stop it.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.manageaccount.BalanceCell.BalanceItem;
import com.sebbia.utils.MessageBox;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends ListActivity {
	ListView lv;

	/**
	 * Shared by all instances to format dates for the date fields and the header: English short
	 * month name, two-digit day and four-digit year, in the device's default time zone.
	 */
	static SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy", new Locale("en"));
	static {
		Locale en = new Locale("en");
		df.setTimeZone(TimeZone.getDefault());
		DateFormatSymbols dfs = new DateFormatSymbols(en);
		df.setDateFormatSymbols(dfs);
	}

	DatePicker startDatePicker;
	DatePicker endDatePicker;
	EditText startEdit;
	EditText endEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_layout);

		lv = (ListView) findViewById(android.R.id.list);
		
		
		// Header and footer views are added before the adapter is set, an order that ListView
		// required on older platform versions.
		View list_header = LayoutInflater.from(this).inflate(R.layout.balance_list_header, null);
		lv.addHeaderView(list_header);
		View list_footer = LayoutInflater.from(this).inflate(R.layout.balance_list_footer, null);
		lv.addFooterView(list_footer);
		
		// The adapter is built over this list, so adapter.clear and adapter.add in GetBalanceTask
		// change it in place.
		list = new ArrayList<BalanceItem>();
		
		setListAdapter(adapter = new Adapter(this, list));
		
		// initControls must run before firstUpdate, which calls init on the pickers created there.
		initControls();
		
		firstUpdate();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the running fetch so its onPostExecute never runs, and dismisses its progress
		// dialog now, while the window still exists (onCancelled may come after the activity is
		// destroyed). Nothing refetches on resume, so the list keeps its last contents until the
		// next submit. This relies on firstUpdate in onCreate having set async.
		async.cancel(true);
		async.pD.dismiss();
	}

	/**
	 * Set by refresh to the most recent task; onPause cancels it and dismisses its dialog.
	 */
	GetBalanceTask async;

	/**
	 * Looks up the views, colours the withdrawn and added totals opaque red and opaque green, and
	 * wires each date field to its own picker dialog. The range that gets sent is read from the
	 * pickers when onSubmit runs, not from the text fields.
	 */
	private void initControls() {
		headerText =  (TextView) findViewById(R.id.balance_header_text);
		 startEdit = (EditText) findViewById(R.id.startEdit);
		 endEdit = (EditText) findViewById(R.id.endEdit);
		 addedTitcketsLabel =  (TextView) findViewById(R.id.addedTitcketsLabel);
		 withdrawnTitcketsLabel =  (TextView) findViewById(R.id.withdrawnTitcketsLabel);
		 totalLabel =  (TextView) findViewById(R.id.totalLabel);
		 
		 withdrawnTitcketsLabel.setTextColor(0xFFF00000);
		 addedTitcketsLabel.setTextColor(0xFF008000);
		 

		 		
		startDatePicker = new DatePicker(this);
		endDatePicker = new DatePicker(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		
		builder.setView(startDatePicker);
		builder.setTitle(R.string.from);
		final Dialog startDialog = builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				// Date's constructor counts years from 1900 and months from 0, which matches
				// DatePicker's zero-based getMonth, so picker year Y becomes Y - 1900.
				Date date = new Date(startDatePicker.getYear() - 1900, startDatePicker.getMonth(), startDatePicker.getDayOfMonth());
				startEdit.setText(df.format(date.getTime()));

			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		}).create();

		// A fresh builder is needed because the first one still holds the start picker and its
		// buttons.
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		
		builder.setView(endDatePicker);

		builder.setTitle(R.string.To);
		final Dialog endDialog = builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				Date date = new Date(endDatePicker.getYear() - 1900, endDatePicker.getMonth(), endDatePicker.getDayOfMonth());
				endEdit.setText(df.format(date.getTime()));

			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		}).create();

		// The fields only open the dialogs; their text is never read back in this class.
		startEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startDialog.show();
			}
		});

		endEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				endDialog.show();
			}
		});

	}

	public void onSubmit(View v) {

		// DatePicker and GregorianCalendar both use zero-based months, so the values pass through
		// unchanged; the +1 for the API is added in doInBackground.
		refresh(new GregorianCalendar(startDatePicker.getYear(), startDatePicker.getMonth(), startDatePicker.getDayOfMonth()), new GregorianCalendar(endDatePicker.getYear(), endDatePicker.getMonth(), endDatePicker.getDayOfMonth()));

	}

	/**
	 * Sets the start picker to three days before now and the end picker to now, so an onSubmit
	 * that never opens the dialogs repeats this range, then fetches it. From the 2nd of a month,
	 * -3 days rolls back to the day before the previous month's last day. The date fields stay
	 * empty until the fetch succeeds and writes them.
	 */
	private void firstUpdate() {
		Calendar now = new GregorianCalendar();
		Calendar past = new GregorianCalendar();
		past.add(Calendar.DATE, -3);

		startDatePicker.init(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH), null);
		endDatePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), null);
		refresh(past, now);

	}
	
	

	/**
	 * Starts a new GetBalanceTask for the range and stores it in async; the task reads both
	 * calendars on its worker thread and again in onPostExecute.
	 */
	public void refresh(Calendar ds, Calendar de) {

		async = new GetBalanceTask();
		async.execute(new Calendar[] { ds, de });
	}
	
	 TextView headerText;
	    TextView addedTitcketsLabel;
	    TextView withdrawnTitcketsLabel;
	    TextView totalLabel;
	

	/**
	 * Fetches and shows one statement range. Only onPreExecute, onPostExecute and onCancelled
	 * touch views, since they run on the main thread. doInBackground keeps the range in dateStart
	 * and dateEnd for onPostExecute to format.
	 */
	private class GetBalanceTask extends AsyncTask<Calendar, Void, Map<String, String>> {
		ProgressDialog pD;
		Calendar dateStart;
		Calendar dateEnd;

		@Override
		protected void onPreExecute() {

			// The dialog is stored in pD so that onPostExecute, onCancelled and the activity's
			// onPause can dismiss it.
			pD = ProgressDialog.show(BalanceActivity.this, getString(R.string.loading), getString(R.string.wait));

			super.onPreExecute();
		}

		@Override
		protected Map<String, String> doInBackground(Calendar... params) {

			dateStart = params[0];
			dateEnd = params[1];

			// Calendar months are zero-based, so 1 is added: March, MONTH 2, is sent as fm=3.
			// Years and days are sent as they are, all as decimal strings.
			Integer fy = new Integer(dateStart.get(Calendar.YEAR));
			Integer fm = new Integer(dateStart.get(Calendar.MONTH) + 1);
			Integer fd = new Integer(dateStart.get(Calendar.DAY_OF_MONTH));
			
			Integer ty = new Integer(dateEnd.get(Calendar.YEAR));
			Integer tm = new Integer(dateEnd.get(Calendar.MONTH)+1);
			Integer td = new Integer(dateEnd.get(Calendar.DAY_OF_MONTH));
			
			

			Map<String, String> p = new HashMap<String, String>();
			p.put("fy", fy.toString());
			p.put("ty", ty.toString());
			p.put("fm", fm.toString());
			p.put("tm", tm.toString());
			p.put("fd", fd.toString());
			p.put("td", td.toString());
		
			
			
			// m stays null when the API call throws, and onPostExecute shows the try-again message
			// for null.
			Map<String, String> m = null;
			
			try {
				m = ApiWrapper.api_request_ex("account_statement", p);
			}catch(Exception e) {}
			
			
			return m;
		}

		@Override
		protected void onCancelled() {
			pD.dismiss();
		}
		
		

		@Override
		protected void onPostExecute(Map<String, String> m) {
			super.onPostExecute(m);

			pD.dismiss();
			
			 if( m != null ){
				 
				 // code is the API status. 0 means rows holds a JSON array of statement rows; any
				 // other value shows the server's descr text.
				 int errorCode  = Integer.parseInt(m.get("code"));
				 
				 if(errorCode == 0)
				 {
					 // The list is cleared before parsing. If a JSONException stops the loop, the
					 // rows parsed so far are still added below, but the header and footer are not
					 // updated and the try-again error is shown.
					 adapter.clear();
					 List<BalanceItem> ls = new ArrayList<BalanceCell.BalanceItem>();
					 
					
					 try {
					 
					 JSONArray ja = new JSONArray(m.get("rows"));
					 
					 // Positive amounts add to plus_total, while zero and negative amounts add to
					 // minus_total, so minus_total never rises above zero. For amounts 5, -2 and 0
					 // the totals are 5.0 and -2.0.
					 double plus_total = 0.0;
					 double minus_total = 0.0;
					  
					  // last_amount takes the acct_stamp of the first row only. first_amount is
					  // overwritten on each row and ends with the last row's value. With no rows,
					  // both stay empty strings.
					  boolean first = true;
					  String last_amount = "";
					  String first_amount = "";
					  
						 for (int i = 0; i <ja.length(); i ++){
							 
							JSONObject o = ja.getJSONObject(i);
							
							// Each row needs description, date, time, amount and acct_stamp, or
							// getString throws and the loop stops; amount must also parse as a
							// number for getDouble.
							BalanceItem item = new BalanceItem(o.getString("description"),
									                           "Time EST: "+o.getString("date")+", "+o.getString("time"),
									                           o.getString("amount"),
									                           "Balance "+o.getString("acct_stamp"));
							ls.add(item);
							
							if(o.getDouble("amount")>0)
							{
							   plus_total+= o.getDouble("amount");
							}
							else
							{
								minus_total+= o.getDouble("amount");
							}
							 
							 if(first)
							 {
								 first = false;
								 last_amount = o.getString("acct_stamp");
							 }
							 
							 first_amount = o.getString("acct_stamp");
							 
						 }
						 
						 // set header
						 
						 String headerValue = getResources().getString(R.string.balance_header2);
						 
						 // balance_header2 is filled with four values in this order: start date,
						 // the last row's acct_stamp, end date, the first row's acct_stamp.
						 headerValue = String.format(headerValue, df.format(dateStart.getTime()),first_amount,
								                                  df.format(dateEnd.getTime()),last_amount);
						 headerText.setText(headerValue);
						 Log.d("df1", df.format(dateStart.getTime()));
						 // The date fields are written only here, from the range that was actually
						 // fetched.
						 startEdit.setText(df.format(dateStart.getTime()));
						 endEdit.setText(df.format(dateEnd.getTime()));
						 
						 // The footer shows the row count and the two totals. The totals are
						 // doubles, so the format specifiers in balance_footer2 and
						 // balance_footer3 must accept floating values or String.format throws.
						 totalLabel.setText(String.format(getResources().getString(R.string.balance_footer1), ja.length()));
						 addedTitcketsLabel.setText(String.format(getResources().getString(R.string.balance_footer2), plus_total));
						 withdrawnTitcketsLabel.setText(String.format(getResources().getString(R.string.balance_footer3), minus_total));
						 
					 }catch(JSONException e)
					 {
						 MessageBox.show(BalanceActivity.this,R.string.error,R.string.try_again );
					 }
					 
					 
					 for (BalanceItem item:ls) {
						// Each add notifies the list, so rows redraw as they are added.
						adapter.add(item);
					}
					 
					 
				 }
				 else
				 {
					 MessageBox.show(BalanceActivity.this,R.string.error,m.get("descr") );
				 }
			 }
			 else
			 {
				 // Reached when the API call threw or returned nothing.
				 MessageBox.show(BalanceActivity.this,R.string.error,R.string.try_again );
			 }
		}
	}
	
	List<BalanceCell.BalanceItem> list;
	/**
	 * Inflates balance_cell, whose root must be a BalanceCell, and reuses convertView when the
	 * list hands one back; each row is shown through BalanceCell.setBalance.
	 */
	private class Adapter extends ArrayAdapter<BalanceCell.BalanceItem> {

		public Adapter(Context context, List<BalanceItem> objects) {
			super(context, R.layout.balance_cell, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BalanceCell cell;
			if ( convertView != null ) {
				cell = (BalanceCell) convertView;
			} else {
				cell = (BalanceCell) getLayoutInflater().inflate(R.layout.balance_cell, null);
			}

			BalanceItem b = getItem(position);
			
			cell.setBalance(b);
			
			return cell;
		}

	}
	Adapter adapter;
	
	/**
	 * Asks for confirmation before leaving the app; Cancel has no listener, so it only closes the
	 * dialog.
	 */
	public void buyTickets(View v)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.main_menu_buy_tickets_title);
		ad.setMessage(R.string.main_menu_buy_tickets_message);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The user and session are put, encoded, into the query string of the payment page,
				// which opens in an external viewer.
				HTTPClient htt_client = HTTPClient.getInstance();

				String url = String.format("https://payments.example/exec/add.plx?partner=AA&a_usr=%s&a_sid=%s",Uri.encode(htt_client.getUser()),Uri.encode(htt_client.getSession()));

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				
				 startActivity(i);
				
			}
		});
		 ad.setNegativeButton(R.string.cancel, null);
		 
		 ad.create().show();
	}
}
