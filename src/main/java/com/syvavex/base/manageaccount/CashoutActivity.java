/*
 * Lets the user request a cash-out or cancel a pending one, showing either an amount form or the
 * pending request. Each onResume hides both panels, shows the progress bar and runs
 * RetrieveInfoTask against cout_list; an empty request id in the reply shows the form, otherwise
 * the pending request is shown. sendRequest validates the amount and runs SendRequestTask, and
 * cancelRequest runs CancelRequestTask. Both tasks call cout_req, told apart by the parameters
 * sent, and on success swap the visible panel. pendingRequest holds the request on screen, which
 * is what a cancel sends.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class CashoutActivity extends BaseActivity {
    private ProgressBar progressBar;

    private ViewGroup inputContainer;
    private EditText amountField;

    private ViewGroup pendingRequestContainer;
    private TextView amountValue;
    private TextView timeValue;

    private CashOutRequest pendingRequest;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.cashout_layout);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        inputContainer = (ViewGroup) findViewById(R.id.inputContainer);
        amountField = (EditText) findViewById(R.id.amountField);

        pendingRequestContainer = (ViewGroup) findViewById(R.id.pendingRequestContainer);
        amountValue = (TextView) findViewById(R.id.amountValue);
        timeValue = (TextView) findViewById(R.id.timeValue);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Everything stays hidden until RetrieveInfoTask decides which panel to show. This runs
        // again on every return to the foreground, so the screen follows the server's state each
        // time.
        inputContainer.setVisibility(View.GONE);
        pendingRequestContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        new RetrieveInfoTask().execute();
    }

    /**
     * A null request only clears the field; the texts from the last request stay in the now hidden
     * panel.
     */
    private void setPendingRequest(CashOutRequest request) {
        pendingRequest = request;

        if ( request != null ) {
            amountValue.setText(request.requestAmount);
            timeValue.setText(request.requestDate);
        }
    }

    /**
     * Anything Float.parseFloat can't read, including an empty field, and any amount below 2 get
     * the same cashout_error4 message. "1.5" fails the check, while "25" passes and is sent as
     * "25.0", the Float's toString form.
     */
    public void sendRequest(View view) {
        float amount;
        try {
            amount = Float.parseFloat(amountField.getText().toString());
        } catch (NumberFormatException e) {
            MessageBox.show(this, R.string.error, R.string.cashout_error4);
            return;
        }
        if ( amount < 2 ) {
            MessageBox.show(this, R.string.error, R.string.cashout_error4);
        } else {
            new SendRequestTask().execute(amount);
        }
    }

    public void cancelRequest(View view) {
        // If no request is pending, params[0] is null, the background step throws inside its try
        // and the cashout_error5 message is shown.
        new CancelRequestTask().execute(pendingRequest);
    }

    /**
     * Sends the pending request's id and time back to cout_req. errorCode and description are
     * written in doInBackground and read in onPostExecute, and AsyncTask makes them visible across
     * the thread switch.
     */
    private class CancelRequestTask extends AsyncTask<CashOutRequest, Void, Map<String,String> > {
        private ProgressDialog dialog;
        private int errorCode;
        private String description;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancellable, so the user can't act again while the request is in flight.
            dialog = ProgressDialog.show(CashoutActivity.this, getString(R.string.VARI_PLEASE_WAIT), null);
            dialog.setCancelable(false);
        }

        @Override
        protected Map<String, String> doInBackground(CashOutRequest... params) {
            Map<String,String> result = null;
            try {
                Map<String,String> ps = new HashMap<String, String>();
                ps.put("wr", params[0].requestId);
                ps.put("tm", params[0].requestDate);
                result = ApiWrapper.api_request_ex("cout_req", ps);
                // A missing or non-numeric code throws here, and the task returns null, which is
                // shown as an error.
                errorCode = Integer.parseInt(result.get("code"));
                description = result.get("descr");
            } catch(Exception e) {
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);

            dialog.dismiss();
            if ( result == null || errorCode != 0 ) {
                // The server's descr is shown when it has one, otherwise the cashout_error5 text.
                if ( TextUtils.isEmpty(description) )
                    description = getString(R.string.cashout_error5);
                MessageBox.show(CashoutActivity.this, R.string.error, description);
            } else {
                inputContainer.setVisibility(View.VISIBLE);
                pendingRequestContainer.setVisibility(View.GONE);
                setPendingRequest(null);
            }
        }
    }

    /**
     * Asks cout_req for a new cash-out of the given amount and builds a CashOutRequest from the
     * reply even when code reports an error, so a failed reply's tm can still be shown.
     */
    private class SendRequestTask extends AsyncTask<Float, Void, CashOutRequest> {
        private ProgressDialog dialog;
        private int errorCode;
        private String description;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = ProgressDialog.show(CashoutActivity.this, getString(R.string.VARI_PLEASE_WAIT), null);
            dialog.setCancelable(false);
        }

        @Override
        protected CashOutRequest doInBackground(Float... params) {
            CashOutRequest cashOutRequest = null;
            try {
                Map<String,String> ps = new HashMap<String,String>();
                ps.put("amt", params[0].toString());
                Map<String,String> result = ApiWrapper.api_request_ex("cout_req", ps);
                errorCode = Integer.parseInt(result.get("code"));
                description = result.get("descr");
                cashOutRequest = new CashOutRequest(result);
            } catch(Exception e) {
                return null;
            }
            return cashOutRequest;
        }

        @Override
        protected void onPostExecute(CashOutRequest result) {
            super.onPostExecute(result);

            dialog.dismiss();
            if ( result == null || errorCode != 0 ) {
                if ( TextUtils.isEmpty(description) )
                description = getString(R.string.cashout_error1);
                // On a failure whose reply still carried tm, the message gets the last-transaction
                // text and that time appended.
                if ( result != null && !TextUtils.isEmpty(result.requestDate) )
                    description = description + getString(R.string.cashout_last_transaction) + result.requestDate;
                MessageBox.show(CashoutActivity.this, R.string.error, description);
            } else {
                inputContainer.setVisibility(View.GONE);
                pendingRequestContainer.setVisibility(View.VISIBLE);
                setPendingRequest(result);
            }
        }
    }

    /**
     * Holds one reply in final fields: wr is the request id, tm its time and amt its amount. Any
     * key missing from the map leaves its field null.
     */
    private static class CashOutRequest {
        public final String requestId;
        public final String requestDate;
        public final String requestAmount;

        public CashOutRequest(Map<String,String> values) {
            this.requestId = values.get("wr");
            this.requestDate = values.get("tm");
            this.requestAmount = values.get("amt");
        }
    }

    private class RetrieveInfoTask extends AsyncTask<Void, Void, CashOutRequest> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected CashOutRequest doInBackground(Void... params) {
            try {
                // No parameters are passed for the list call. A failure finishes the activity once
                // the user acknowledges the error.
                return new CashOutRequest(ApiWrapper.api_request_ex("cout_list", null));
            } catch(Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(CashOutRequest result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            if ( result == null ) {
                // here we handle errors
                AlertDialog.Builder builder = new AlertDialog.Builder(CashoutActivity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.cashout_error2);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.create().show();
            } else {
                // An empty or absent wr means no request is pending.
                if ( TextUtils.isEmpty(result.requestId) ) {
                    inputContainer.setVisibility(View.VISIBLE);
                } else {
                    pendingRequestContainer.setVisibility(View.VISIBLE);
                    setPendingRequest(result);
                }
            }
        }
    }
}
