/*
 * Shows bundled HTML terms and lets the user join a table, or accept an invite to one, only after
 * agreeing. The Play button is enabled only while the checkbox is ticked, and both are reset on
 * every resume, so agreement must be given again each time the screen returns. The table id and
 * the invite flag come from the starting intent.
 */
package com.syvavex.base.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.model.TCPClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TermsActivity extends BaseActivity {
	/**
	 * Callers must put the table id under this key; onPlayClicked reads a missing id as -1 and
	 * throws.
	 */
	public static final String INTENT_EXTRA_TABLE_ID = "table_id";
	public static final String INTENT_EXTRA_IS_INVITE = "is_invite";
	
    private WebView terms;
    private Button playButton;
    private CheckBox agreeCheckbox;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);
        
        terms = (WebView) findViewById(R.id.terms);
        agreeCheckbox = (CheckBox) findViewById(R.id.agreeCheckbox);
        playButton = (Button) findViewById(R.id.playButton);
        
        agreeCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				playButton.setEnabled(isChecked);
			}
		});
        
        String termsFile = "terms.html";
        StringBuilder termsText = new StringBuilder();
        // readLine drops line breaks, so each line gets its own back. On IOException whatever was
        // read so far is shown, possibly nothing.
        try {
			InputStream termsInput = getAssets().open(termsFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(termsInput));
			String line;
			while ((line = reader.readLine()) != null) {
				termsText.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {}
        

        // The terms render with JavaScript off, and the asset base URL lets relative links in the
        // HTML resolve to other bundled assets.
        terms.getSettings().setJavaScriptEnabled(false);
		terms.loadDataWithBaseURL("file:///android_asset/", termsText.toString(), "text/html", "UTF-8", null); 
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        agreeCheckbox.setChecked(false);
        playButton.setEnabled(false);
    }
    
    
    public void onPlayClicked(View v) {
    	int tableId = getIntent().getIntExtra(INTENT_EXTRA_TABLE_ID, -1);
    	boolean isInvite = getIntent().getBooleanExtra(INTENT_EXTRA_IS_INVITE, false);
    	if (tableId == -1) {
    		throw new RuntimeException("You must pass INTENT_EXTRA_TABLE_ID param while starting " + getClass().toString());
    	}
    	
    	boolean ret = false;
    	
    	// Accepts the invite when the flag is set, otherwise joins the table to play. Only a true
    	// result from either call moves on.
    	if (isInvite) {
    		ret = TCPClient.getSharedClient().getDataProvider().acceptInvite(this, tableId, true);
    	} else {
    		ret = TCPClient.getSharedClient().getDataProvider().joinTable(this, tableId, TCPClient.JoinMode.PLAY, true);
    	}
    	
    	if(ret) {
    		// CLEAR_TOP brings back a tab bar activity already in the task and finishes the
    		// activities above it, this screen included.
    		Intent intent = new Intent(this, TabBarActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
    	}
    }
    
    public void onCancelClicked(View v) {
    	finish();
    }
}
