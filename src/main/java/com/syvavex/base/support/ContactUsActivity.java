/*
 * Runs a support contact form. When the screen resumes, an InitializaztionTask fetches the topic
 * list and a form key from the portal, and, if a session exists, prefills the name and e-mail from
 * account data. The topic button opens a picker that writes selectedCategoryIndex, which submit()
 * checks along with the required fields before it starts SubmitTask. SubmitTask posts the fields,
 * the chosen topic's id looked up through categoriesIds, and the stored key. It then shows either
 * a success dialog that closes the screen or an error dialog that keeps the form open.
 */
package com.syvavex.base.support;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.sebbia.utils.CenteredListView;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.InputStreamUtils;
import com.sebbia.utils.InternetConnection;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;
import com.sebbia.utils.SharedHTTPClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity {

  private EditText nameEdit;
  private EditText loginEdit;
  private EditText emailEdit;
  private EditText issueEdit;
  private Button gameEdit;
  private Button topicEdit;
  private EditText commentEdit;
  private Button submitButton;

  /**
   * Set only after the topic request succeeds in the background; onResume starts loading again
   * while this stays false, so a failed load is retried on the next resume.
   */
  private boolean initialized;
  /**
   * Index into categories of the chosen topic; -1 means none is chosen yet, which submit()
   * rejects.
   */
  private int selectedCategoryIndex = -1;

  /**
   * Form key from the topic reply, sent back unchanged as the "key" parameter of the submission.
   */
  private String key;
  /**
   * Topic labels in the order the server JSON's keys are iterated. categoriesIds maps each label
   * back to its server id, so two topics sharing a label both map to the id put last.
   */
  private List<String> categories = new LinkedList<String>();
  private Map<String, String> categoriesIds = new HashMap<String, String>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contact_us);

    submitButton = (Button) findViewById(R.id.submitButton);
    submitButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        submit();
      }
    });

    nameEdit = (EditText) findViewById(R.id.nameEdit);
    loginEdit = (EditText) findViewById(R.id.loginEdit);
    emailEdit = (EditText) findViewById(R.id.emailEdit);
    issueEdit = (EditText) findViewById(R.id.issueEdit);
    gameEdit = (Button) findViewById(R.id.gameEdit);
    topicEdit = (Button) findViewById(R.id.topicEdit);
    commentEdit = (EditText) findViewById(R.id.commentEdit);

    // With a known user the login field shows that name and is locked against any input; otherwise
    // the whole login row is hidden.
    HTTPClient client = HTTPClient.getInstance();
    if (!TextUtils.isEmpty(client.getUser())) {
      loginEdit.setText(client.getUser());
      loginEdit.setFocusable(false);
      loginEdit.setFocusableInTouchMode(false);
      loginEdit.setClickable(false);
      loginEdit.setEnabled(false);
    } else {
      findViewById(R.id.loginContainer).setVisibility(View.GONE);
    }

    // The game field is a button showing the fixed game name and has no click handler, so it
    // cannot be changed.
    gameEdit.setText(BaseApplication.getInstance().getString(R.string.game_name));
    gameEdit.setFocusable(false);
    gameEdit.setFocusableInTouchMode(false);
    gameEdit.setClickable(false);

    topicEdit.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showTopicsPicker();
      }
    });

    TextView termsText = (TextView) findViewById(R.id.terms);
    // The conditions string is parsed as HTML, and tapping anywhere on the text opens
    // WebViewActivity with the TERMS_URL flag set to true.
    Spanned html = Html.fromHtml(getString(R.string.contact_us_conditions));
    termsText.setText(html);
    termsText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent termsIntent = new Intent(ContactUsActivity.this, WebViewActivity.class);
        termsIntent.putExtra(WebViewActivity.TERMS_URL, true);
        startActivity(termsIntent);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Loading runs on every resume until one attempt succeeds.
    if (!initialized) {
      new InitializaztionTask().execute((Void) null);
    }
  }

  private void showTopicsPicker() {
    // Kept so that Cancel or back-dismissal can restore the earlier choice, because the scroll
    // listener below writes selectedCategoryIndex live while the list moves.
    final int previousSelectedPosition = selectedCategoryIndex;

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

    View v = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
    CenteredListView picker = (CenteredListView) v.findViewById(R.id.yearPicker);

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_cell);
    for (String category : categories) {
      adapter.add(category);
    }

    picker.setAdapter(adapter);
    picker.setCellHeight(DIPConvertor.dptopx(48));
    // With no topic chosen yet, the list starts on the first entry.
    picker.setSelectedIndex(selectedCategoryIndex == -1 ? 0 : selectedCategoryIndex);
    picker.setInfinite(false);
    
    dialogBuilder.setCancelable(true);
    dialogBuilder.setView(v);
    dialogBuilder.setTitle(getString(R.string.contact_us_topic));

    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Pressing OK without scrolling leaves -1, so the first topic is taken. For example, with
        // topics [A, B], opening the picker and pressing OK at once sets the index to 0 and shows
        // A.
        if (selectedCategoryIndex == -1) {
          selectedCategoryIndex = 0;
        }
        topicEdit.setText(categories.get(selectedCategoryIndex));
      }
    });

    dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        selectedCategoryIndex = previousSelectedPosition;
      }
    });

    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        selectedCategoryIndex = previousSelectedPosition;
      }
    });

    picker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(CenteredListView centeredList, int index) {
        selectedCategoryIndex = index;
      }
    });

    dialogBuilder.create().show();
  }

  /**
   * Checks the name, e-mail, topic and comment in that order and reports only the first one
   * missing. The issue and login fields are optional. SubmitTask starts only when every check
   * passes.
   */
  private void submit() {
    if (TextUtils.isEmpty(nameEdit.getText())) {
      MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_name);
      return;
    }
    
    if (TextUtils.isEmpty(emailEdit.getText())) {
      MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_e_mail);
      return;
    }
    
    if (selectedCategoryIndex == -1) {
      MessageBox.show(this, R.string.error, R.string.contact_us_please_select_a_topic);
      return;
    }
    
    if (TextUtils.isEmpty(commentEdit.getText())) {
      MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_comment);
      return;
    }
    
    new SubmitTask().execute((Void) null);
  }

  private class InitializaztionTask extends AsyncTask<Void, Void, Boolean> {

    private ProgressDialog dialog;
    private String email;
    private String name;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog = ProgressDialog.show(ContactUsActivity.this, getString(R.string.wait), null);
    }

    /**
     * Returns true only for a 2xx reply whose JSON code is 0, and only then fills key, categories
     * and categoriesIds and sets initialized. Any other status, a non-zero code or any exception
     * gives false.
     */
    @Override
    protected Boolean doInBackground(Void... arg0) {
      try {
        HttpResponse response = SharedHTTPClient.executeGet("http://www.portal.example/cgi-bin/contactus2.plx?json=1", null);
        if (response != null && (response.getStatusLine().getStatusCode() >= 200) && (response.getStatusLine().getStatusCode() < 300)) {
          String str = InputStreamUtils.toString(response.getEntity().getContent());
          JSONObject json = new JSONObject(str);
          if (json.getInt("code") == 0) {
            key = json.getString("key");
            JSONObject inner = json.getJSONObject("categories");
            @SuppressWarnings("unchecked")
            Iterator<String> keysIterator = inner.keys();
            while (keysIterator.hasNext()) {
              String key = keysIterator.next();
              String category = inner.getString(key);
              categories.add(category);
              categoriesIds.put(category, key);
            }

            // Account data is requested only when a session exists, and a failure here is logged
            // but still lets the task succeed. The name joins first_name and last_name from the
            // JSON held in real_name; for example, {"first_name":"A","last_name":"B"} gives "A B".
            HTTPClient client = HTTPClient.getInstance();
            if (!TextUtils.isEmpty(client.getSession())) {
              try {
                Map<String, String> accountInfo = ApiWrapper.api_request_ex("account", null);

                // Every account field is written to the debug log.
                for (String key : accountInfo.keySet()) {
                  Log.d(key + " = " + accountInfo.get(key));
                }

                email = accountInfo.get("email");
                JSONObject j = new JSONObject(accountInfo.get("real_name"));
                name = j.getString("first_name") + " " + j.getString("last_name");
              } catch (Exception ignore) {
                if (Log.LOG_ENABLED) {
                  Log.w("Cannot load account information");
                  ignore.printStackTrace();
                }
              }
            }

            initialized = true;
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      } catch (Exception e) {
        if (Log.LOG_ENABLED) {
          e.printStackTrace();
        }
        return false;
      }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);

      dialog.dismiss();

      // Prefilled values replace the field text only when they are non-empty, so these steps run
      // whether loading succeeded or not.
      if (!TextUtils.isEmpty(email)) {
        emailEdit.setText(email);
      }

      if (!TextUtils.isEmpty(name)) {
        nameEdit.setText(name);
      }

      // On failure, and only when notifyUserIfNoConnection returns false, an error dialog is shown
      // whose OK button closes the screen.
      if (!result && !InternetConnection.notifyUserIfNoConnection(ContactUsActivity.this)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
        
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.contact_us_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
        builder.create().show();
      }
    }
  }

  private class SubmitTask extends AsyncTask<Void, Void, Boolean> {

    private String errorMessage;
    private ProgressDialog dialog;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog = ProgressDialog.show(ContactUsActivity.this, getString(R.string.wait), null);
    }

    
    @Override
    protected Boolean doInBackground(Void... v) {
      try {
        HTTPClient client = HTTPClient.getInstance();
        String username = client.getUser();
        String session = client.getSession();
        String issue = issueEdit.getText().toString();

        List<NameValuePair> params = new ArrayList<NameValuePair>(8);
        params.add(new BasicNameValuePair("json", "1"));
        if (!TextUtils.isEmpty(session) && !TextUtils.isEmpty(username)) {
          params.add(new BasicNameValuePair("usr", username));
          params.add(new BasicNameValuePair("sid", session));
        }
        params.add(new BasicNameValuePair("gameid", Integer.toString(Game.getInstance().getGameId())));
        if (!TextUtils.isEmpty(issue)) {
          params.add(new BasicNameValuePair("issue", issue));
        }
        params.add(new BasicNameValuePair("name", nameEdit.getText().toString()));
        params.add(new BasicNameValuePair("email", emailEdit.getText().toString()));
        // The category sent is the server id of the chosen label, not the label itself.
        params.add(new BasicNameValuePair("category", categoriesIds.get(categories
            .get(selectedCategoryIndex))));
        params.add(new BasicNameValuePair("Your_Comments", commentEdit.getText().toString()));
        params.add(new BasicNameValuePair("key", key));

        HttpResponse response = SharedHTTPClient.executePost("https://www.portal.example/cgi-bin/contactus2.plx", params);
        // Success means a 2xx reply with JSON code 0. A non-zero code stores the server's message
        // for the error dialog. Other failures leave errorMessage null, so the default error text
        // is shown.
        if (response != null && (response.getStatusLine().getStatusCode() >= 200) && (response.getStatusLine().getStatusCode() < 300)) {
          String str = InputStreamUtils.toString(response.getEntity().getContent());
          JSONObject json = new JSONObject(str);
          if (json.getInt("code") == 0) {
            return true;
          } else {
            errorMessage = json.getString("message");
            return false;
          }
        } else {
          return false;
        }
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      
      dialog.dismiss();

      // After a successful send, OK closes the form.
      if (result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
        
        builder.setTitle(R.string.contact_us_title);
        builder.setMessage(R.string.contact_us_submitted);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
        builder.create().show();
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
        
        builder.setTitle(R.string.error);
        builder.setMessage(TextUtils.isEmpty(errorMessage) ? getString(R.string.contact_us_error) : errorMessage);
        // The form stays open with what was typed, to be mended and sent again.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        builder.create().show();
      }
    }
  }
}
