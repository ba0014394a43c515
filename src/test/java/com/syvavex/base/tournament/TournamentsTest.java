/*
 * Exercises the tournament list. After a real login it is opened from the lobby's options menu,
 * and it groups tournaments into Upcoming, In progress and Finished, with a header row before each
 * section that has entries. The tests check each row's fee, countdown, prizes and start time, and
 * that clicking a row opens its details, the calculator button opens a prize calculator, and
 * refresh reloads the list. The helpers read the list through its adapter and identify rows by the
 * text a user sees, so cell finds a row by its displayed name. Two tests skip the server and
 * rebuild the activity from a saved Bundle of Tournament objects parsed from JSON, which covers
 * tournaments with missing times.
 */
package com.syvavex.base.tournament;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.waitForStarted;
import static com.syvavex.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.AppDriver;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.Tournament;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.HttpTourneys;

@RunWith(AppTestRunner.class)
public class TournamentsTest {

    private AppDriver app;
    private MainHallActivity hall;

    /** Logs out as the lobby does, so that the next test starts at the login tab. */
    @After
    public void logOut() {
        // hall is set only by openList, so the two restored-list tests skip the lobby logout.
        if (hall != null) {
            hall.onBackPressed();
            // This confirms the leave dialog raised by the back press. Handing the restarted tab
            // bar to the driver puts the app back at the login tab.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            app.deliverToTabBar(waitForStarted(TabBarActivity.class));
        }
        // The TCP client is shared across tests, so it is dropped even when no lobby was opened.
        TCPClient.getSharedClient().disconnect();
    }

    /**
     * Logs in and opens the list from the lobby's options menu, as a user does (once the lobby shows the user's
     * tickets, if asked).
     */
    private TournamentsListActivity openList(boolean afterTickets) {
        app = new AppDriver();
        hall = app.logIn("alice", "secret");
        // A ticket label of 34.0 is the sign that the account's balance has arrived, which the
        // header test then reads from the list.
        if (afterTickets)
            waitUntil("the user's tickets", () -> text(hall, R.id.ticketLabel).equals("34.0"));
        // The menu is built into a RoboMenu and the tournaments item is found by its title. If no
        // title matches, item stays null.
        RoboMenu menu = new RoboMenu(hall);
        hall.onCreateOptionsMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(hall.getString(R.string.tournaments)))
                item = menu.getItem(i);
        }
        hall.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        // The list is started from the intent the lobby fired. Its rows come from the server, so
        // the helper polls until the adapter has any.
        TournamentsListActivity list = AppDriver.start(TournamentsListActivity.class, waitForStarted(TournamentsListActivity.class));
        waitUntil("the tournaments", () -> rows(list).size() > 0);
        return list;
    }

    private static View row(TournamentsListActivity list, int position) {
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // A null convertView makes the adapter build a new view, so each call returns a freshly
        // made row rather than one on screen.
        return listView.getAdapter().getView(position, null, listView);
    }

    /** Each row as the user reads it: a header's title or a tournament's name. */
    private static List<String> rows(TournamentsListActivity list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = ((ListView) list.findViewById(R.id.listView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = row(list, i);
            // Header rows keep their text in a different view, so the view's type decides which id
            // to read.
            rows.add(textIn(row, row instanceof TournamentHeader ? R.id.titleView : R.id.nameView));
        }
        return rows;
    }

    private static View cell(TournamentsListActivity list, String name) {
        // indexOf gives the first row with that name, or -1 if there is none, and that index is
        // passed straight to getView. Names looked up this way must therefore be unique and
        // present.
        return row(list, rows(list).indexOf(name));
    }

    private static String textIn(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void lobbyMenuOpensTheListInThreeSectionsAndRefreshReloadsIt() {
        TournamentsListActivity list = openList(false);
        // Each header is followed by its own tournaments, and the sections come in this fixed
        // order.
        assertEquals("[Upcoming, Five-Up Cup, Draw Open, In progress, Block Masters, Finished, Sunday Classic]",
                rows(list).toString());

        View cup = cell(list, "Five-Up Cup");
        assertEquals("Single elimination", textIn(cup, R.id.pairingTypeView));
        assertEquals("Entry fee: 2 tickets", textIn(cup, R.id.entryFeeView));
        assertTrue(textIn(cup, R.id.startsInView), textIn(cup, R.id.startsInView).matches("Starts in 0[12]:\\d\\d:\\d\\d"));
        // Start time is a word and a two-digit day, then a newline, then a 12-hour clock time
        // ending in AM or PM.
        assertTrue(textIn(cup, R.id.startTimeView).matches("\\w+ \\d\\d\n\\d+:\\d\\d[AP]M"));
        // The calculator button shows for the upcoming cup but is gone for the finished tournament
        // below.
        assertEquals(View.VISIBLE, cup.findViewById(R.id.calculateButton).getVisibility());
        assertEquals("In progress", textIn(cell(list, "Block Masters"), R.id.startsInView));
        View classic = cell(list, "Sunday Classic");
        assertEquals(View.GONE, classic.findViewById(R.id.calculateButton).getVisibility());
        // Finished rows show both prizes with two decimals.
        assertEquals("1st: 16.10 Tickets", textIn(classic, R.id.firstPrizeView));
        assertEquals("2nd: 6.90 Tickets", textIn(classic, R.id.secondPrizeView));
        assertEquals("Finished", textIn(classic, R.id.startsInView));

        // The new tournament starts an hour from now. Index 3 is right after the header and the
        // two existing upcoming entries, so the refresh must place it there.
        HttpTourneys.add(105, "Night Owl Swiss", 3, System.currentTimeMillis() + 3600000L, 3, "0");
        click(list, R.id.refreshButton);
        waitUntil("the new tournament", () -> rows(list).indexOf("Night Owl Swiss") == 3);
    }

    @Test
    public void listShowsTheUserTheirTicketsAndTheTime() {
        TournamentsListActivity list = openList(true);
        // The user's name starts a label that continues on a second line.
        assertTrue(text(list, R.id.userNameLabel).startsWith("alice\n"));
        assertEquals("34.0", text(list, R.id.ticketLabel));
        assertTrue(text(list, R.id.timeView).startsWith("Current time\n"));
    }

    @Test
    public void aRowOpensItsDetails() {
        TournamentsListActivity list = openList(false);
        int position = rows(list).indexOf("Block Masters");
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // performItemClick with the row's own view and position stands in for a tap, and the
        // details screen is then started from the intent it fired.
        listView.performItemClick(row(list, position), position, 0);
        TournamentDetailsActivity details = AppDriver.start(TournamentDetailsActivity.class,
                waitForStarted(TournamentDetailsActivity.class));
        // The start time is compared with the row's text rather than a fixed string, since both
        // are formatted by the app.
        assertEquals(textIn(row(list, position), R.id.startTimeView), text(details, R.id.startTimeView));
        assertEquals("Double elimination", text(details, R.id.pairingView));
        assertEquals("Entry fee: 5 tickets", text(details, R.id.entryFeeView));
        assertEquals("Double elimination, Block dominoes to 100 points.", text(details, R.id.descriptionView));
        assertEquals("bob", text(details, R.id.login));
    }

    @Test
    public void calculatorShowsThePrizesForTheParticipantsTyped() {
        TournamentsListActivity list = openList(false);
        // Five-Up Cup: 2 tickets entry and a bonus of 10, prizes announced 8.40 and 3.60 (70% and 30%).
        ViewGroup form = calculatorOf(list, "Five-Up Cup");
        ((TextView) form.getChildAt(1)).setText("7");
        // The form is read by position: child 1 is the participants field, 2 the button, and 3 and
        // 4 the prize lines. A true result shows the button has a listener. With 7 players the
        // pool is 7 × 2 + 10 = 24, giving 24 × 0.7 = 16.80 and 24 × 0.3 = 7.20.
        assertTrue(form.getChildAt(2).performClick());
        assertEquals("1st prize (tickets): 16.80", ((TextView) form.getChildAt(3)).getText().toString());
        assertEquals("2nd prize (tickets): 7.20", ((TextView) form.getChildAt(4)).getText().toString());

        ((TextView) form.getChildAt(1)).setText("");
        // An empty participants count clears the prize lines. Treating it as zero would have shown
        // a 7.00 first prize from the bonus alone.
        form.getChildAt(2).performClick();
        assertEquals("", ((TextView) form.getChildAt(3)).getText().toString());

        // Draw Open: free entry, a bonus of 5; the pool is the bonus alone.
        form = calculatorOf(list, "Draw Open");
        ((TextView) form.getChildAt(1)).setText("12");
        form.getChildAt(2).performClick();
        // Twelve players pay nothing here, so the pool is the bonus of 5, split as 5 × 0.7 = 3.50
        // and 5 × 0.3 = 1.50.
        assertEquals("1st prize (tickets): 3.50", ((TextView) form.getChildAt(3)).getText().toString());
        assertEquals("2nd prize (tickets): 1.50", ((TextView) form.getChildAt(4)).getText().toString());
    }

    private static ViewGroup calculatorOf(TournamentsListActivity list, String tournament) {
        cell(list, tournament).findViewById(R.id.calculateButton).performClick();
        Intent intent = waitForStarted(TournamentCalculatorActivity.class);
        TournamentCalculatorActivity calculator = AppDriver.start(TournamentCalculatorActivity.class, intent);
        // The calculator's form is the first child of the content frame, so its views are reached
        // through that group.
        return (ViewGroup) ((ViewGroup) calculator.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * This tournament JSON has no StartTime and a null FinishTime. It is left open after Status so
     * each test appends a status letter and the closing brace. org.json accepts the single quotes.
     */
    private static final String NO_TIMES = "{'Name':'Open','MobileName':'Open','Description':'','FinishTime':null,"
            + "'PairingType':'3','Director':'2','DirectorName':'bob','TourneyID':'9','EntryFee':'1','ExtraBonus':'0',"
            + "'FirstPrizeAmt':'0','SecondPrizeAmt':'0','Status':";

    /** The list as the system recreates it from its saved rows (before its refresh runs). */
    private static TournamentsListActivity restored(List<Tournament> pending, List<Tournament> started,
            List<Tournament> finished) {
        // The keys must match the ones the activity restores. Copying into ArrayLists gives the
        // bundle one concrete Serializable type, whatever list the caller passes.
        Bundle saved = new Bundle();
        saved.putSerializable("pendingTournaments", new ArrayList<Tournament>(pending));
        saved.putSerializable("startedTournaments", new ArrayList<Tournament>(started));
        saved.putSerializable("finishedTournaments", new ArrayList<Tournament>(finished));
        // The activity is built directly, with no login, so the rows come only from the bundle.
        // The chain stops after restoring state, without resuming.
        return Robolectric.buildActivity(TournamentsListActivity.class).create(saved).start()
                .restoreInstanceState(saved).get();
    }

    @Test
    public void tournamentsWithoutTimesParseAndShowInTheList() throws Exception {
        // Parsing must succeed with the start time missing.
        Tournament pending = new Tournament(new JSONObject(NO_TIMES + "'P'}"));
        Tournament started = new Tournament(new JSONObject(NO_TIMES + "'S'}"));
        TournamentsListActivity list = restored(List.of(pending), List.of(started), List.of());
        assertEquals("[Upcoming, Open, In progress, Open]", rows(list).toString());
        // Without a start time the row leaves the time empty and says the start is not set, while
        // the started copy still reads In progress.
        assertEquals("", textIn(row(list, 1), R.id.startTimeView));
        assertEquals("Start time not set", textIn(row(list, 1), R.id.startsInView));
        assertEquals("In progress", textIn(row(list, 3), R.id.startsInView));
    }

    @Test
    public void finishedTournamentsAloneGetTheFinishedHeader() throws Exception {
        // Replacing the null FinishTime supplies both times. Empty upcoming and in-progress lists
        // produce no headers, so Finished comes first.
        Tournament finished = new Tournament(new JSONObject(NO_TIMES.replace("'FinishTime':null",
                "'StartTime':'Jan 05 2020  7:00PM','FinishTime':'Jan 05 2020  9:30PM'") + "'F'}"));
        assertEquals("[Finished, Open]", rows(restored(List.of(), List.of(), List.of(finished))).toString());
    }
}
