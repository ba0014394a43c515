/*
 * Edits the secret question and its answer. onCreate turns the server question id from the extras
 * into a position in ManageAccountActivity's parallel arrays and shows that question's text on a
 * button. The button opens a single-choice dialog that replaces the text. On submit, the displayed
 * text is mapped back to a server id and sent with the answer as change_question. Result handling
 * matches the other editors: a zero code returns RESULT_OK with the refresh flag, otherwise an
 * error is shown.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class ChangeQuestionActivity extends BaseActivity {

	EditText answerEdit;
	Button questionButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_question_layout);
		
		questionButton = (Button) findViewById(R.id.questionButton);
		answerEdit = (EditText) findViewById(R.id.answerEdit);
		
		Bundle extras = getIntent().getExtras();
		// getInt yields 0 when the extra is missing, and 0 is not among the listed ids, so qInd
		// then stays 0 and the first question is shown.
		int questionId = extras.getInt(ManageAccountActivity.EXTRA_QUESTION);
		int qInd = 0;
		// Each list position i holds the question whose server id is secretQuestionIndexes[i]. For
		// example, id 5 matches position 3, so qInd becomes 3.
		for (int i = 0; i < ManageAccountActivity.secretQuestionIndexes.length; i++) {
			if (ManageAccountActivity.secretQuestionIndexes[i] == questionId) {
				qInd = i;
				break;
			}
		}
		answerEdit.setText(extras.getString(ManageAccountActivity.EXTRA_ANSWER));
		questionButton.setText(ManageAccountActivity.secretQuestionsList[qInd]);
		
		initPickers();
	}
	
	AlertDialog questionDialog;
	private void initPickers() {
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		// The preselected row is found by looking up the button text in the list. Since onCreate
		// has just set that text from the list, indexOf finds the same position as qInd.
		questionDialog = builder2.setSingleChoiceItems(ManageAccountActivity.secretQuestionsList, java.util.Arrays.asList(ManageAccountActivity.secretQuestionsList).indexOf(questionButton.getText().toString()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing on selection lets one tap both pick the question and close the
				// dialog.
				questionButton.setText(ManageAccountActivity.secretQuestionsList[which]);
				dialog.dismiss();
			}
		}).create();
		
		questionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				questionDialog.show();
			}
		});
			
	}
	
	public void sumbitButtonClick(View v) {
		AsyncTask<Void, Void, Map<String,String>> async = new AsyncTask<Void, Void, Map<String,String>>() {
			
			ProgressDialog d;
			@Override
			protected Map<String,String> doInBackground(Void... p) {
				
				
				Map<String, String> params = new HashMap<String, String>();
				Integer question_id = null;
				// This is the reverse mapping, by displayed text. The button text is only ever set
				// from list entries, so a match is found. If two entries had the same text, the
				// first would win.
				for(int i = 0; i<ManageAccountActivity.secretQuestionsList.length;i++) {
					
					if (ManageAccountActivity.secretQuestionsList[i].equals(questionButton.getText().toString())){
						question_id = ManageAccountActivity.secretQuestionIndexes[i];
						break;
					}
						
				}
				// The id is sent as a decimal string. For example, the fourth question sends "5".
				params.put("question_id", question_id.toString());
				params.put("answer", answerEdit.getText().toString());
				
				Map<String,String> map = null;
				try {
					// The answer is sent exactly as typed, with no trimming and no check for empty
					// input.
					map = ApiWrapper.api_request_ex("change_question", params);
				} catch (Exception e) {
				}
				return map;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				d = ProgressDialog.show(ChangeQuestionActivity.this, null, getString(R.string.wait));
			}
			
			@Override
			protected void onPostExecute(Map<String,String> result) {
				super.onPostExecute(result);
				d.dismiss();
				if (result != null) {
					// Success returns the refresh flag so ManageAccountActivity refetches and
					// relabels the question; any other code shows the server's descr.
					if (Integer.parseInt(result.get("code")) == 0) {
						Intent intent = new Intent(ChangeQuestionActivity.this, ManageAccountActivity.class);
						intent.putExtra(ManageAccountActivity.EXTRA_ACTIVITY_REFRESH, true);
						setResult(RESULT_OK,intent);
						finish();
					} else {
						MessageBox.show(ChangeQuestionActivity.this, R.string.error, result.get("descr"));
					}
				} else {
					MessageBox.show(ChangeQuestionActivity.this, R.string.error, R.string.try_again);
				}
			}
		};
		async.execute();
	}

	
}
