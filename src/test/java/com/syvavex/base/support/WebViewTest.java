/*
 * Checks the in-app help viewer: which base URL and HTML it loads, that it keeps landscape after a
 * rotation, and how its WebViewClient sorts links. Some links it leaves to the WebView, and others
 * it hands to a browser through an ACTION_VIEW intent. One test enters from the lobby's help menu
 * after logging in, and the other from the contact form's terms link with nobody logged in. browse
 * asserts the link was claimed before it reads the next started activity, so it has to be called
 * once per link, in order.
 */
package com.syvavex.base.support;

import static com.syvavex.AppDriver.click;
import static com.syvavex.base.authorization.Screens.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.WebView;

import com.syvavex.AppDriver;
import com.syvavex.base.authorization.Screens;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class WebViewTest {
    private AppDriver app;

    @After
    public void leave() {
        Screens.leave(app);
    }

    private static WebView page(WebViewActivity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    /** Follows a link of the page as the WebView hands it to the app, and returns the browser's intent. */
    private static String browse(WebView page, String link) {
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/help/" + link));
        // Because the link was claimed, the next started activity is expected to be the browser
        // intent.
        Intent browser = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    @Test
    public void helpPageFromTheLobbyLinksToThisGamesLadderAndForum() {
        MainHallActivity hall = (app = new AppDriver()).logIn("alice", "secret");
        shadowOf(hall).clickMenuItem(MainHallActivity.MENU_HELP);
        WebViewActivity help = opened(WebViewActivity.class);
        WebView page = page(help);
        // The page arrives through loadDataWithBaseURL, so its HTML is checked as text. The
        // help-folder base is what makes relative links such as ontickets.html resolve.
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/help/", shown.baseUrl);
        assertTrue(shown.data.contains("href=\"ontickets.html\""));
        // This checks that a line break inside the page text survives in the loaded data.
        assertTrue(shown.data.contains("from the menu.\nEach player"));
        // Turned to landscape, the screen stays in landscape.
        Configuration land = new Configuration(help.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        help.onConfigurationChanged(land);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, help.getRequestedOrientation());
        // False means the WebView loads this help page itself, so no intent is read here.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/help/ontickets.html"));
        String ladder = browse(page, "ladder.html");
        String forum = browse(page, "forum.html");
        // The ladder link carries the logged-in login as a query parameter. Passing the URL as the
        // assertion message shows it if the check fails.
        assertTrue(ladder, ladder.startsWith("https://www.portal.example/cgi-bin/ladder.plx?gid=6&") && ladder.contains("a_usr=alice"));
        assertTrue(forum, forum.startsWith("https://www.portal.example/cgi-bin/forum.plx?partner=AA&forum=6&"));
    }

    @Test
    public void termsOfTheContactFormOpenTheTermsPage() {
        click((app = new AppDriver()).currentTab(), R.id.forgotPasswordButton);
        click(opened(com.syvavex.base.authorization.ResetPasswordActivity.class), R.id.contactusView);
        click(opened(ContactUsActivity.class), R.id.terms);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page(opened(WebViewActivity.class))).getLastLoadDataWithBaseURL();
        // The terms page loads against the asset root, not the help folder.
        assertEquals("file:///android_asset/", shown.baseUrl);
        assertTrue(shown.data.contains("<h2>Terms of use</h2>"));
    }
}
