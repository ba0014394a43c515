/*
 * Lists the game's tournaments in pending, started and finished sections, each under a header row,
 * and shows the current player's name, rating, avatar and account. onResume registers for player
 * changes and fetches the list from the "tourneys" API on a background task. It also starts a
 * one-second timer that updates the clock and each visible cell's countdown. onPause removes the
 * listener and the timer. The inner Adapter splits the parsed tournaments by status and maps flat
 * list positions to headers (null items) or tournaments. The three lists are saved to and restored
 * from the instance-state Bundle.
 */
package com.syvavex.base.tournament;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.BalanceActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.Tournament;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TournamentsListActivity extends BaseActivity {

    /**
     * All instances share this formatter. It is used only from refreshCurrentTime, which runs on
     * the main thread. The pattern gives the abbreviated month, a two-digit day, an unpadded
     * 12-hour hour, minutes and the AM/PM marker, with US English names and the device's default
     * time zone.
     */
    static private SimpleDateFormat dateFormat;
    static {
        dateFormat = new SimpleDateFormat("LLL dd, h:mma", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
    }
    /**
     * The handler is bound to the main looper, so refreshTimers runs on the UI thread and may
     * touch views.
     */
    private Handler mainLoopHandler;
    private TextView userNameLabel;
    private TextView ticketLabel;
    private ListView listView;
    private Adapter adapter;
    private TextView timeView;
    private ProgressBar refreshProgress;
    private Button refreshButton;

    public TournamentsListActivity() {
        mainLoopHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * This listener refreshes the header labels from DataProvider's current player. With no
     * current player it returns early and leaves the labels as they were.
     */
    private DataProvider.OnCurrentPlayerChangeListener currentPlayerChangeListener = new DataProvider.OnCurrentPlayerChangeListener() {

        @Override
        public void onCurrentPlayerChange() {
            final Player currentPlayer = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
            if (currentPlayer == null) {
                return;
            }
            final Bitmap userAvatar = currentPlayer.getAvatar(Player.AvatarSize.BIG);
            // The name and the rating go on two lines. An avatar, when present, is drawn to the
            // left of the text.
            userNameLabel.setText(String.valueOf(currentPlayer.getName()) + '\n'+currentPlayer.getRating());
            if (userAvatar == null) {
                // Clearing the drawables when there is no avatar keeps a previous player's picture
                // from staying on screen.
                userNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            else {
                final BitmapDrawable drawable = new BitmapDrawable(getResources(), userAvatar);
                userNameLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
            ticketLabel.setText(Float.toString(currentPlayer.getAccount()));
        }
    };


    /**
     * This runnable reschedules itself every 1000 ms while the activity is resumed. The
     * removeCallbacks call in onPause breaks the chain. Only rows currently attached to the
     * ListView are updated, and the instanceof check skips header rows.
     */
    private Runnable refreshTimers = new Runnable() {

        @Override
        public void run() {
            for (int i = 0; i < listView.getChildCount(); i++) {
                final View child = listView.getChildAt(i);
                if (child instanceof TournamentCell) {
                    ((TournamentCell) child).refreshTime();
                }
            }
            refreshCurrentTime();
            mainLoopHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tournaments_list_activity);
        userNameLabel = (TextView) findViewById(R.id.userNameLabel);
        ticketLabel = (TextView) findViewById(R.id.ticketLabel);
        timeView = (TextView) findViewById(R.id.timeView);
        refreshButton = (Button) findViewById(R.id.refreshButton);
        refreshProgress = (ProgressBar) findViewById(R.id.refreshProgress);
        listView = (ListView) findViewById(R.id.listView);
        // The adapter must exist before onRestoreInstanceState runs after onCreate, because that
        // method writes the adapter's lists directly.
        adapter = new Adapter();
        listView.setAdapter(adapter);

        userNameLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Users with complete registration go to account management. Everyone else goes to
                // VIP signup.
                if (HTTPClient.getInstance().isRegistrationComplete()) {
                    final Intent intent = new Intent(TournamentsListActivity.this, ManageAccountActivity.class);
                    startActivity(intent);
                } else {
                    final Intent intent = new Intent(TournamentsListActivity.this, VipSignupActivity.class);
                    startActivity(intent);
                }
            }
        });

        ticketLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The balance screen needs both a confirmed email and complete registration. If
                // either is missing, the full-registration dialog opens instead.
                if (!(HTTPClient.getInstance().isEmailConfirmed() && HTTPClient.getInstance().isRegistrationComplete())) {
                    MainHallActivity.showFullRegistrationRequaredDialog(TournamentsListActivity.this);
                    return;
                }
                final Intent balanceIntent = new Intent(TournamentsListActivity.this, BalanceActivity.class);
                startActivity(balanceIntent);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Header rows return null here. isEnabled marks them disabled, so the ListView
                // does not deliver clicks for them, and this cast only sees Tournament items.
                final Tournament tournament = (Tournament) adapter.getItem(position);
                final Intent i = new Intent(TournamentsListActivity.this, TournamentDetailsActivity.class);
                i.putExtra(TournamentDetailsActivity.INTENT_PARAM_TOURNAMENT, tournament);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered first so that later changes also arrive. The direct call that
        // follows fills the labels right away.
        TCPClient.getSharedClient().getDataProvider()
                .setOnCurrentPlayerChangeListener(currentPlayerChangeListener);
        currentPlayerChangeListener.onCurrentPlayerChange();
        // The list is fetched again on every resume. Until the reply arrives, any lists restored
        // from the Bundle stay on screen.
        refresh(null);
        refreshCurrentTime();
        // The first tick comes after one second. The refreshCurrentTime call above fills the clock
        // until then.
        mainLoopHandler.postDelayed(refreshTimers, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCPClient.getSharedClient().getDataProvider()
                .removeOnCurrentPlayerChangeListener(currentPlayerChangeListener);
        // This must match the postDelayed call in onResume. Otherwise the runnable keeps updating
        // views while paused, and the next resume would start a second chain.
        mainLoopHandler.removeCallbacks(refreshTimers);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // ArrayList is Serializable, so each list is stored as it is. Restoring also depends on
        // Tournament being serializable.
        outState.putSerializable("finishedTournaments", adapter.finishedTournaments);
        outState.putSerializable("pendingTournaments", adapter.pendingTournaments);
        outState.putSerializable("startedTournaments", adapter.startedTournaments);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These assignments replace the adapter's lists outright. Later setTournaments calls clear
        // and refill these restored objects.
        adapter.finishedTournaments = (ArrayList<Tournament>) savedInstanceState.getSerializable("finishedTournaments");
        adapter.pendingTournaments = (ArrayList<Tournament>) savedInstanceState.getSerializable("pendingTournaments");
        adapter.startedTournaments = (ArrayList<Tournament>) savedInstanceState.getSerializable("startedTournaments");
        // Invalidating makes the ListView rebuild its rows from the restored lists.
        adapter.notifyDataSetInvalidated();
    }

    private void refreshCurrentTime() {
        // The label and the formatted time go on separate lines.
        timeView.setText(getString(R.string.tournaments_current_time) + "\n" + dateFormat.format(new Date()));
    }

    /**
     * The single View parameter matches the signature of a layout onClick handler. onResume passes
     * null.
     */
    public void refresh(final View v) {
        new AsyncTask<Void, Void, Map<String, String>>() {

            @Override
            protected void onPreExecute() {
                // The spinner replaces the hidden refresh button while the request runs.
                refreshProgress.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.INVISIBLE);
            }

            @Override
            protected Map<String, String> doInBackground(final Void... params) {
                Map<String, String> map = null;
                try {
                    final HashMap<String, String> request = new HashMap<String, String>();
                    request.put("gameid", Integer.toString(Game.getInstance().getGameId()));
                    // Only the game id is sent. Any exception leaves map null.
                    map = ApiWrapper.api_request_ex("tourneys", request);
                } catch (final Exception ex) {
                }
                return map;
            }

            @Override
            protected void onPostExecute(final Map<String, String> result) {
                // The button is brought back before parsing, so it reappears even when parsing
                // fails.
                refreshProgress.setVisibility(View.INVISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                try {
                    final ArrayList<Tournament> tournaments = new ArrayList<Tournament>();
                    // The reply holds one JSON array text per key. The arrays are joined in S, F,
                    // P order, and setTournaments then regroups them by each tournament's own
                    // status. So the key order only sets the order of items within a group.
                    for (final String key : new String[] { "S", "F", "P" }) {
                        // A null result throws here. Like any JSON error, it ends in the catch,
                        // which shows the try-again message and leaves the adapter's current data
                        // in place.
                        final String json = result.get(key);
                        final JSONArray jsonArray = new JSONArray(json);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject object = jsonArray.getJSONObject(i);
                            tournaments.add(new Tournament(object));
                        }
                    }
                    Log.d("Tournaments recieved: " + tournaments.size());
                    adapter.setTournaments(tournaments);
                } catch (final Exception ex) {
                    MessageBox.show(TournamentsListActivity.this, R.string.error, R.string.try_again);
                    if (Log.LOG_ENABLED)
                        ex.printStackTrace();
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Rows are laid out as a pending header and pending items, then a started header and started
     * items, then a finished header and finished items, and an empty group has no header. For
     * example, 2 pending, 0 started and 3 finished give 7 rows: header at 0, pending at 1 and 2,
     * header at 3, finished at 4 to 6.
     */
    private class Adapter extends BaseAdapter {

        private ArrayList<Tournament> pendingTournaments = new ArrayList<Tournament>();
        private ArrayList<Tournament> startedTournaments = new ArrayList<Tournament>();
        private ArrayList<Tournament> finishedTournaments = new ArrayList<Tournament>();

        public Adapter() {
        }

        /**
         * The three list objects are cleared and reused, so each call fully replaces the previous
         * contents. A tournament whose status matches no case is dropped.
         */
        public void setTournaments(final List<Tournament> tournaments) {
            pendingTournaments.clear();
            startedTournaments.clear();
            finishedTournaments.clear();
            for (final Tournament tournament : tournaments) {
                switch (tournament.getStatus()) {
                    case PENDING:
                        pendingTournaments.add(tournament);
                        break;
                    case STARTED:
                        startedTournaments.add(tournament);
                        break;
                    case FINISHED:
                        finishedTournaments.add(tournament);
                        break;
                }
            }
            notifyDataSetChanged();
        }

        public Tournament.Status getStatusForPosition(final int position) {
            // getView calls this only for header rows. Example with 2 pending and 1 started:
            // header 0 gives PENDING (0 ≤ 2), header 3 gives STARTED (3 > 2 and 3 ≤ 3), and header
            // 5 gives FINISHED.
            if (pendingTournaments.size() > 0 && position <= pendingTournaments.size()) {
                return Tournament.Status.PENDING;
            } else if (startedTournaments.size() > 0 && position <= pendingTournaments.size() + startedTournaments.size()) {
                return Tournament.Status.STARTED;
            } else {
                return Tournament.Status.FINISHED;
            }
        }

        @Override
        public int getCount() {
            // Each non-empty group adds one row for its header. If all groups are empty the count
            // is 0.
            int result = 0;
            if (pendingTournaments.size() > 0) {
                result += pendingTournaments.size() + 1;
            }
            if (startedTournaments.size() > 0) {
                result += startedTournaments.size() + 1;
            }
            if (finishedTournaments.size() > 0) {
                result += finishedTournaments.size() + 1;
            }
            return result;
        }

        // Each non-empty group is preceded by a header row, for which null is returned
        @Override
        public Object getItem(final int position) {
            // When any group has items, position 0 is that group's header.
            if (position == 0) {
                return null;
            }

            int localPosition = position;
            if (pendingTournaments.size() > 0) {
                // Step past this group's header and index into the group. If the position lies
                // beyond the group, subtract its size so localPosition counts from the next
                // group's header.
                localPosition--;
                if (localPosition < pendingTournaments.size()) {
                    return pendingTournaments.get(localPosition);
                }
                localPosition -= pendingTournaments.size();
            }

            // A zero here means the position is the next group's header. In the 2-pending example,
            // position 3 reaches this point with localPosition 0.
            if (localPosition == 0) {
                return null;
            }

            if (startedTournaments.size() > 0) {
                localPosition--;
                if (localPosition < startedTournaments.size()) {
                    return startedTournaments.get(localPosition);
                }
                localPosition -= startedTournaments.size();
            }

            if (localPosition == 0) {
                return null;
            }

            if (finishedTournaments.size() > 0) {
                localPosition--;
                if (localPosition < finishedTournaments.size()) {
                    return finishedTournaments.get(localPosition);
                }
                localPosition -= finishedTournaments.size();
            }
            // Positions past the last row also return null.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            // Every row reports id 0. BaseAdapter's hasStableIds defaults to false, so the
            // ListView does not depend on these ids.
            return 0;
        }

        @Override
        public int getItemViewType(final int position) {
            // Headers are type 1 and tournaments type 0. With getViewTypeCount returning 2, the
            // ListView only passes getView a convertView of the same type, which keeps the casts
            // in getView valid.
            final Object item = getItem(position);
            if (item == null) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Together with isEnabled, this makes header rows neither selectable nor clickable.
            return false;
        }

        @Override
        public boolean isEnabled(final int position) {
            final Object item = getItem(position);
            return (item instanceof Tournament);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final Object item = getItem(position);
            View result = convertView;
            if (item == null) {
                // Because of the separate view types, a reused view here is already a
                // TournamentHeader.
                TournamentHeader headerCell = (TournamentHeader) result;
                if (headerCell == null) {
                    headerCell = (TournamentHeader) getLayoutInflater().inflate(R.layout.tournament_header, parent,
                            false);
                    result = headerCell;
                }
                headerCell.setStatus(getStatusForPosition(position));
            } else {
                final Tournament tournament = (Tournament) item;
                TournamentCell cell = (TournamentCell) result;
                if (cell == null) {
                    // Passing the parent with attachToRoot false applies the XML layout params and
                    // leaves attaching the view to the ListView.
                    cell = (TournamentCell) getLayoutInflater().inflate(R.layout.tournament_cell, parent, false);
                }
                // The cell is rebound every time, because a reused cell still holds the previous
                // tournament and its visibility state.
                cell.setTournament(tournament);
                result = cell;
            }
            return result;
        }
    }
}
