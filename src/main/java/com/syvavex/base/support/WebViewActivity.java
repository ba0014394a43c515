/*
 * Shows one bundled HTML asset, chosen by a boolean extra whose key is the asset path; for
 * example, TERMS_URL set to true loads terms.html. The file is read line by line into a string and
 * loaded with a base URL so that its relative links resolve. Links containing contact_us.html,
 * ladder.html or forum.html are intercepted to open the contact form or an external browser, and
 * all other links load in the WebView.
 */
package com.syvavex.base.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebViewActivity extends BaseActivity {
  /**
   * Each constant serves both as the extra key and as the asset path under the app's assets.
   */
  public static final String TERMS_URL   = "terms.html";
  public static final String RULES_URL   = "help/bgrules.html";
  public static final String HELP_URL    = "help/help.html";
  public static final String TICKETS_URL = "help/ontickets.html";

  WebView                    webview;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.webview_layout);

    String url = null;
    Bundle bundle = getIntent().getExtras();
    // Flags are checked in the order terms, rules, help, tickets, and the first one set to true
    // wins.
    if (bundle.getBoolean(TERMS_URL, false)) {
      url = TERMS_URL;
    } else if (bundle.getBoolean(RULES_URL, false)) {
      url = RULES_URL;
    } else if (bundle.getBoolean(HELP_URL, false)) {
      url = HELP_URL;
    } else if (bundle.getBoolean(TICKETS_URL, false)) {
      url = TICKETS_URL;
    }

    StringBuilder content = new StringBuilder();
    // An IOException is ignored, leaving whatever was read before it, possibly nothing, as the
    // page content.
    try {
      InputStream is = getAssets().open(url);
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String line;
      while ((line = reader.readLine()) != null) {
        content.append(line).append('\n');
      }
      reader.close();
    } catch (IOException ignore) {
    }

    webview = (WebView) findViewById(R.id.webview);
    webview.getSettings().setJavaScriptEnabled(false);
    // Terms sit at the asset root and the other pages under help/, so the base URL follows the
    // same flag.
    webview.loadDataWithBaseURL(bundle.getBoolean(TERMS_URL, false) ? "file:///android_asset/"
        : "file:///android_asset/help/", content.toString(), "text/html", "UTF-8", null);
    webview.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        
        // Matching uses a substring anywhere in the URL.
        if(url.contains("contact_us.html")){
          //ContactUs screen
          Intent intent = new Intent(WebViewActivity.this, ContactUsActivity.class);
          startActivity(intent);
          return true;
        }
        if(url.contains("ladder.html")){
          //Ladder
          HTTPClient client = HTTPClient.getInstance();
          // Opens the ladder in an external browser, passing the game id and the URL-encoded user
          // and session.
          url = String.format("https://www.portal.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), Uri.encode(client.getUser()), Uri.encode(client.getSession()));
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(browserIntent);
          return true;
        }
        if(url.contains("forum.html")){
          //Forum
          HTTPClient client = HTTPClient.getInstance();
          url = String.format("https://www.portal.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s", Game.getInstance().getGameId() , Uri.encode(client.getUser()), Uri.encode(client.getSession()));
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(browserIntent);
          return true;
        }
        // Returning false lets the WebView load any other link itself.
        return false;
      }
    });
  }

  /**
   * Has the public void (View) signature Android requires for a handler named in a layout's
   * onClick attribute.
   */
  public void cancelButtonClick(View v) {
    finish();
  }
}
