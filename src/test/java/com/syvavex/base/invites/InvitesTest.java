/*
 * Checks the invites tab for an invitation that bob, a RawClient, sends to alice. invited logs
 * alice in, has bob create a table with the given cost, reads its id, sends the invite, waits for
 * the badge to read 1, opens the INVITES tab and waits for one row. The tests then accept the
 * invitation, decline it, switch on do-not-disturb, accept a ticket table that needs the terms, or
 * try to accept while seated elsewhere. State is read from the shared TCPClient's DataProvider.
 */
package com.syvavex.base.invites;

import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.AppDriver;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.authorization.TermsActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.host.AppTestRunner;
import com.syvavex.host.RawClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;

@RunWith(AppTestRunner.class)
public class InvitesTest {
    private AppDriver app;
    private MainHallActivity hall;
    private RawClient bob;
    /**
     * Table id returned for bob's new table, set by invited.
     */
    private int tid;

    @After
    public void disconnect() {
        bob.close();
        AppDriver.disconnect();
    }

    private static DataProvider data() {
        return TCPClient.getSharedClient().getDataProvider();
    }

    /** Logs alice in; bob makes a table and invites her to it; returns the INVITES tab once it lists it. */
    private InvitesActivity invited(int cost) throws Exception {
        app = new AppDriver();
        hall = app.logIn("alice", "secret");
        bob = new RawClient("bob");
        bob.createTable(false, false, cost);
        tid = bob.await(0x19).readShort(); // TABLE_OWN
        // Waits until alice's data lists the table with bob as its owner before he invites her to
        // it.
        waitUntil("bob's table", () -> data().getTable(tid) != null && data().getTable(tid).getOwner() == bob.pid);
        bob.invite(RawClient.INVITE_IND, data().getCurrentPlayer().getPid(), tid);
        waitUntil("the badge", () -> "1".equals(text(hall, R.id.badge)));
        // The tab is found by the enum ordinal of INVITES, so the tab widget's order must follow
        // TabBarActivity.Tab.
        app.tabBar().getTabHost().getTabWidget().getChildTabViewAt(TabBarActivity.Tab.INVITES.ordinal()).performClick();
        waitUntil("the invites tab", () -> app.currentTab() instanceof InvitesActivity);
        InvitesActivity invites = (InvitesActivity) app.currentTab();
        waitUntil("the invitation", () -> list(invites).getAdapter().getCount() == 1);
        return invites;
    }

    private static ListView list(InvitesActivity invites) {
        return (ListView) invites.findViewById(R.id.listView);
    }

    private static View row(InvitesActivity invites) {
        // Row 0 is built fresh on each call; tests with one invitation use it as that invitation's
        // row.
        return list(invites).getAdapter().getView(0, null, list(invites));
    }

    @Test
    public void anInvitationShowsOnTheInvitesTabAndAcceptingItJoinsTheTable() throws Exception {
        InvitesActivity invites = invited(0);
        View row = row(invites);
        // The row numbers tables from one, so tid 2 would show as "3".
        assertEquals(Integer.toString(tid + 1), ((TextView) row.findViewById(R.id.table_id)).getText().toString());
        assertEquals("bob", ((TextView) row.findViewById(R.id.player_name)).getText().toString());
        assertEquals("Draw 100", ((TextView) row.findViewById(R.id.match)).getText().toString());

        row.performClick();
        waitUntil("the seat", () -> data().getMyTable() == data().getTable(tid));
        // Accepting seats alice as the table's black player and switches to the tab tagged "game".
        assertEquals(data().getCurrentPlayer(), data().getTable(tid).getBlackPlayer());
        assertEquals("game", app.tabBar().getTabHost().getCurrentTabTag());
    }

    @Test
    public void declineTellsTheInviter() throws Exception {
        InvitesActivity invites = invited(0);
        row(invites).findViewById(R.id.declineButton).performClick();
        // Declining sends bob a 0x17 message carrying INVITE_DECLINE and the table id, and empties
        // the list without seating alice.
        DataInputStream decline = bob.await(0x17);
        assertEquals(RawClient.INVITE_DECLINE, decline.readByte());
        assertEquals(tid, decline.readShort());
        assertEquals(0, list(invites).getAdapter().getCount());
        assertEquals(null, data().getMyTable());
    }

    @Test
    public void doNotDisturbDeclinesFurtherInvitations() throws Exception {
        InvitesActivity invites = invited(0);
        // Turning on do-not-disturb clears the list; a repeated invite is then answered with a
        // decline, and nothing is stored.
        invites.findViewById(R.id.disturbButton).performClick();
        assertEquals(0, list(invites).getAdapter().getCount());
        bob.invite(RawClient.INVITE_IND, data().getCurrentPlayer().getPid(), tid);
        assertEquals(RawClient.INVITE_DECLINE, bob.await(0x17).readByte());
        assertTrue(data().getInvitationsList().isEmpty());
    }

    @Test
    public void acceptingAnInvitationToATicketTableTheUserCanPayAsksForTheTerms() throws Exception {
        InvitesActivity invites = invited(60); // 30 tickets; alice has 34
        row(invites).performClick();
        // The terms intent carries the table id under the key "table_id".
        assertEquals(tid, AppDriver.waitForStarted(TermsActivity.class).getIntExtra("table_id", -1));
    }

    @Test
    public void anInvitationCannotBeAcceptedFromAnotherTable() throws Exception {
        InvitesActivity invites = invited(0);
        data().joinTable(hall, 2, TCPClient.JoinMode.PLAY, false);
        waitUntil("the other table", () -> data().getMyTable() == data().getTable(2));
        // While alice is seated at table 2, accepting shows the one-table alert, and she stays
        // where she is.
        row(invites).performClick();
        assertEquals(invites.getString(R.string.invite_only_1_table_allowed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(data().getTable(2), data().getMyTable());
    }
}
