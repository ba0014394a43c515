/*
 * Shows the details of one tournament, which arrives in the starting Intent as a Serializable
 * extra. onCreate binds the views, reads the tournament, and calls refresh to copy its start time,
 * pairing title, entry fee, description and director name into the text views. getMyTourneysInfo
 * asks the "mytourneys" endpoint on a background thread. Back on the UI thread, it sets
 * isParticipant to whether the returned list holds a tournament with the same id.
 */
package com.syvavex.base.tournament;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.model.Tournament;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TournamentDetailsActivity extends BaseActivity {

    /**
     * This is the Intent extra key. TournamentsListActivity passes the tapped tournament under it.
     */
    public static final String INTENT_PARAM_TOURNAMENT = "tournament";
    private TextView startTimeView;
    private TextView pairingView;
    private TextView timeControlView;
    private TextView entryFeeView;
    private TextView descriptonView;
    private TextView login;
    private ImageView avatarImage;
    private Tournament tournament;
    /**
     * This becomes true when the "mytourneys" reply lists this tournament. It keeps its previous
     * value if the request or parsing fails.
     */
    private boolean isParticipant;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tournament_details_activity);
        startTimeView = (TextView) findViewById(R.id.startTimeView);
        pairingView = (TextView) findViewById(R.id.pairingView);
        timeControlView = (TextView) findViewById(R.id.timeControlView);
        entryFeeView = (TextView) findViewById(R.id.entryFeeView);
        descriptonView = (TextView) findViewById(R.id.descriptionView);
        login = (TextView) findViewById(R.id.login);
        avatarImage = (ImageView) findViewById(R.id.avatarImage);
        // The tournament must be read before refresh, which dereferences it.
        tournament = (Tournament) getIntent().getSerializableExtra(INTENT_PARAM_TOURNAMENT);
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void refresh() {
        startTimeView.setText(tournament.getStartTime());
        pairingView.setText(tournament.getPairingType().getTitle());
        entryFeeView.setText(tournament.getEntryFee());
        descriptonView.setText(tournament.getDescription());
        login.setText(tournament.getTournamentDirectorName());
    }

    private void signup() {
    }

    private void withdrawForce() {
    }

    private void getMyTourneysInfo() {
        // doInBackground runs the HTTP call off the UI thread. onPostExecute runs on the UI
        // thread, where it can update fields that views may read.
        new AsyncTask<Void, Void, Map<String, String>>() {

            @Override
            protected Map<String, String> doInBackground(final Void... params) {
                Map<String, String> map = null;
                try {
                    final HashMap<String, String> request = new HashMap<String, String>();
                    // The request sends the game id, plus the current user and session values held
                    // by the shared HTTPClient.
                    request.put("gameid", Integer.toString(Game.getInstance().getGameId()));
                    request.put("a_usr", HTTPClient.getInstance().getUser());
                    request.put("a_sid", HTTPClient.getInstance().getSession());
                    map = ApiWrapper.api_request_ex("mytourneys", request);
                } catch (final Exception ex) {
                }
                return map;
            }

            @Override
            protected void onPostExecute(final Map<String, String> result) {
                super.onPostExecute(result);
                try {
                    if (result != null) {
                        boolean found = false;
                        // The "tourneys" value is JSON array text. Each element is parsed into a
                        // Tournament only so its id can be compared.
                        final String json = result.get("tourneys");
                        final JSONArray jsonArray = new JSONArray(json);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject object = jsonArray.getJSONObject(i);
                            // The loop does not stop at the first match. found only ever moves
                            // from false to true.
                            if (new Tournament(object).getTourneyId() == tournament.getTourneyId())
                                found = true;
                        }
                        // This is assigned only after the whole array has parsed. A JSON error
                        // partway through jumps to the catch and keeps the previous value.
                        isParticipant = found;
                    }
                } catch (final Exception ex) {
                }
            }
        }.execute();
    }

    private void updateTourneyGraph() {
    }
}
