/*
 * Checks that joining a paid table from the lobby goes through the terms screen. carol, a second
 * raw connection, creates the table, and alice taps its row and the play entry. The test then
 * starts TermsActivity with the intent the app sent, accepts the terms and waits for the seat.
 * Table state is read from the shared TCPClient's DataProvider.
 */
package com.syvavex.base.authorization;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.waitUntil;
import static com.syvavex.base.authorization.Screens.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.AppDriver;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;
import com.syvavex.host.RawClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class TermsTest {
    private AppDriver app;
    private RawClient carol;

    @After
    public void leave() {
        // carol stays null if the test failed before connecting her.
        if (carol != null)
            carol.close();
        Screens.leave(app);
    }

    private static DataProvider data() {
        return TCPClient.getSharedClient().getDataProvider();
    }

    /** Taps the lobby row of this table, then the join dialog's button with this text. */
    private static void join(MainHallActivity hall, int tid, String button) {
        ListView list = (ListView) hall.findViewById(R.id.listView);
        // A one-element array lets the lambda store the index; -1 means the row is not listed yet,
        // and waitUntil polls again.
        int[] position = {-1};
        // The message uses tid + 1, which is also the number the invites tab shows for a table.
        waitUntil("the row of table " + (tid + 1), () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((BaseTable) list.getAdapter().getItem(i)).getTid() == tid)
                    position[0] = i;
            }
            return position[0] >= 0;
        });
        // getView with no recycled view builds a fresh row, and clicking it raises the dialog read
        // on the next line.
        list.getAdapter().getView(position[0], null, list).performClick();
        ViewGroup items = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Every child whose text equals button is clicked; if none matches, nothing is clicked.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(button))
                items.getChildAt(i).performClick();
        }
    }

    @Test
    public void paidTableIsJoinedOnceTheTermsAreAccepted() throws Exception {
        MainHallActivity hall = (app = new AppDriver()).logIn("alice", "secret");
        carol = new RawClient("carol");
        // The last argument is the cost, as InvitesTest also passes it; the test expects the new
        // table to get id 3.
        carol.createTable(false, false, 20);
        waitUntil("carol's paid table", () -> data().getTable(3) != null);
        join(hall, 3, hall.getString(R.string.main_hall_table_action_play));

        Intent intent = AppDriver.waitForStarted(TermsActivity.class);
        assertEquals(3, intent.getIntExtra(TermsActivity.INTENT_EXTRA_TABLE_ID, -1));
        TermsActivity terms = AppDriver.start(TermsActivity.class, intent);
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.terms)).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
        // Play stays disabled until the box is checked, and alice holds no table yet.
        assertFalse(terms.findViewById(R.id.playButton).isEnabled());
        assertEquals(null, data().getMyTable());
        ((CheckBox) terms.findViewById(R.id.agreeCheckbox)).setChecked(true);
        click(terms, R.id.playButton);
        // After play, the app starts TabBarActivity again; its intent is handed to the driver's
        // tab bar before the test waits for the seat.
        app.deliverToTabBar(AppDriver.waitForStarted(TabBarActivity.class));
        waitUntil("the seat at the paid table", () -> data().getMyTable() == data().getTable(3));
        assertTrue(data().getCurrentPlayer().getSeat(data().getTable(3)) < 2);
    }
}
