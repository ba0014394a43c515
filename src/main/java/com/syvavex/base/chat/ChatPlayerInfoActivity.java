/*
 * Shows one player's profile (name, avatar, rating, country flag, lag, statistics and table
 * status) next to a private mini chat with that player, and offers invite, join and watch actions.
 * onCreate resolves the Player from the pid extra and finishes if it is unknown; otherwise it
 * binds the views and asks the server for the player's details and lag. onResume points the chat
 * at both pids and registers the country, lag and table listeners, which onPause removes again.
 * The country and lag callbacks redraw through refresh, which rebuilds every field from the Player
 * object. Inviting and sending share one throttle scheme, kept in static counters that every
 * instance of this screen shares.
 */
package com.syvavex.base.chat;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;

import java.util.ArrayList;
import java.util.List;

public class ChatPlayerInfoActivity extends BaseActivity implements DataProvider.CountryListener, DataProvider.LagListener, BaseTable.OnTableChangedListener {
    /*package*/static final int MAX_CHAT_STR_LEN = 1000;

    EditText loginEdit;
    EditText countryEdit;
    ImageView countryFlagImage;
    ImageView avatarImage;
    EditText ratingEdit;
    EditText totalGamesEdit;
    EditText wonEdit;
    EditText lostEdit;
    EditText drawEdit;
    EditText maxRatingEdit;
    EditText ladderRankingEdit;
    EditText tourneysEdit;
    EditText miniTourneysEdit;
    EditText statusEdit;
    EditText netDelayEdit;
    ViewGroup box;

    TextView privateChatHeader;
    private MiniChatView miniChat;
    Button sendMessageButton;
    EditText messageText;
    TextView currentlyPlayingLabel;
    Button joinButton;
    Button watchButton;

    /**
     * Resolved once in onCreate; every field on screen describes this player.
     */
    private Player player;

    /**
     * Carries the pid as an int; when the extra is absent, 0 is looked up.
     */
    public static final String PLAYER_EXTRA = "PLAYER_EXTRA";
    /**
     * Only when this boolean extra is true is my own table looked up, which enables inviting.
     */
    public static final String INTENT_EXTRA_SHOW_INVITE_BUTTON = "show_invite_button";
    private BaseTable table;
    Button inviteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_player_info);
        // An unknown pid gives null here, and the screen then finishes instead of showing
        // anything.
        player = TCPClient.getSharedClient().getDataProvider().getPlayer(getIntent().getIntExtra(PLAYER_EXTRA, 0));
        if(getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_INVITE_BUTTON, false)){
            table =TCPClient.getSharedClient().getDataProvider().getMyTable();
        }
        if (player != null) {
        	// The invite button is bound here rather than in initControls because its visibility
        	// depends on table.
        	inviteButton = (Button) findViewById(R.id.inviteButton);
            if(table!=null){
            	inviteButton.setVisibility(View.VISIBLE);
            	inviteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                    	invite();
                    }
                });
            }else{
            	inviteButton.setVisibility(View.GONE);
            }
        	// Must run before onResume calls refresh, because refresh writes into the fields bound
        	// here.
        	initControls();
            // Asks the server for the player's details and lag; refresh shows whatever the Player
            // holds when it runs.
            TCPClient.getSharedClient().sendFingerPid(player.getPid());
            TCPClient.getSharedClient().sendLagMode(TCPClient.LagMode.LAG_REQ, player.getPid(), -1, 0L);
        }else{
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();


        DataProvider provider = TCPClient.getSharedClient().getDataProvider();
        Player me = provider.getCurrentPlayer();
        // Without a current player there is no second pid for the private chat, so the screen
        // closes.
        if (me == null) {
            finish();
            return;
        }
        // The mini chat keeps only lines sent by or to one of these two pids.
        List<Integer> participants = new ArrayList<Integer>();
        participants.add(player.getPid());
        participants.add(me.getPid());
        miniChat.setPrivateParticipants(participants);
        miniChat.setDataSource(TCPClient.getSharedClient().getDataProvider());


        // Registered here and removed in onPause, so the callbacks only redraw while the screen is
        // in front.
        TCPClient.getSharedClient().getDataProvider().addCountryListener(this);
        TCPClient.getSharedClient().getDataProvider().addLagListener(this);
        if(table!=null){
        	table.addOnTableChangedListener(this);
        }
        refresh();

    }

    @Override
    protected void onPause() {
        super.onPause();
        TCPClient.getSharedClient().getDataProvider().removeCountryListener(this);
        TCPClient.getSharedClient().getDataProvider().removeLagListener(this);
        if(table!=null){
        	table.removeOnTableChangedListener(this);
        }
    }

    /**
     * The time is counted in whole seconds (integer division of milliseconds), so "> 0.5" really
     * means a later second than the last accepted press.
     */
    private static double sendMessageLastUse = 0;
    private static int sendMessageUseCount = 0;
    private static double inviteLastUse = 0;
    private static int inviteUseCount = 0;
    private void invite(){
    	// Worked example: the first press at second 100 resets the count and is accepted; presses
    	// at 101 and 102 are accepted (count 2 and 3); a press at 103 is refused but still raises
    	// the count; presses are refused until more than 5 seconds after the last accepted one, so
    	// 107 fails and 108 resets the count and is accepted.
    	if(System.currentTimeMillis()/1000 - inviteLastUse > 0.5){
	    	if(System.currentTimeMillis()/1000 - inviteLastUse > 5){
	    		inviteUseCount = 0;
	    	}
	    	if(inviteUseCount++ < 3){
		    	inviteLastUse = System.currentTimeMillis()/1000;

				// Looks up my table again at click time rather than using the table captured in
				// onCreate; after leaving it there is none to invite to.
				BaseTable myTable = TCPClient.getSharedClient().getDataProvider().getMyTable();
				if (myTable == null)
					return;
	            TCPClient.getSharedClient().sendInvite(player.getPid(), myTable.getTid(),InviteType.IND);
	            // Besides the toast, a local "> " line is posted for the table so the invitation
	            // shows in its chat.
	            TCPClient.getSharedClient().getDataProvider().showMessage("> " + BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), myTable.getTid(), 0);
	            Toast.makeText(this, R.string.TABLE_INVITATION_SENT, Toast.LENGTH_LONG).show();
	    	}
    	}
    }

    /**
     * Rebuilds every field from the current Player state; it runs on resume and from the country
     * and lag callbacks, so it must tolerate partially loaded data.
     */
    private void refresh() {
        loginEdit.setText(player.getName());

        avatarImage.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));

        ratingEdit.setText(Integer.toString(player.getRating()));
        countryEdit.setText(player.getCountry());
        // The lag is in milliseconds: 0 shows blank, above 100000 shows "Unknown", otherwise
        // seconds with three decimals, e.g. 1234 gives "1.234s".
        if (player.getLag() == 0) {
            netDelayEdit.setText("");
        } else if (player.getLag() > 100000) {
            netDelayEdit.setText("Unknown");
        } else {
            netDelayEdit.setText(String.format("%.3fs", ((float) player.getLag()) / 1000));
        }
        // Without statistics, these fields keep whatever text they already had.
        if (player.getStatistics() != null) {
            totalGamesEdit.setText(Integer.toString(player.getStatistics().nGames));
            wonEdit.setText(Integer.toString(player.getStatistics().nWin));
            lostEdit.setText(Integer.toString(player.getStatistics().nLost));
            drawEdit.setText(Integer.toString(player.getStatistics().nDraw));

            maxRatingEdit.setText(Integer.toString(player.getStatistics().maxRating));
            ladderRankingEdit.setText(Integer.toString(player.getStatistics().ladderPos));

            tourneysEdit.setText(String.format(getString(R.string.player_info_tourneys_format), player.getStatistics().nTr, player.getStatistics().nTr1,
                    player.getStatistics().nTr2, player.getStatistics().nTr3));
            miniTourneysEdit.setText(String.format(getString(R.string.player_info_mini_tourneys_format), player.getStatistics().nMt, player.getStatistics().nMtWin));
        }

        StringBuilder status = new StringBuilder();
        BaseTable t = player.getTable();

        if (t != null) {
            status.append(getString(R.string.table));
            status.append(' ');
            status.append(t.getTableNumber());
            status.append(' ');
            // A seat index at or beyond GAME_PLAYERS means a spectator seat; otherwise the player
            // is playing once every seat plays, and waiting before that.
            if (player.getSeat(t) >= BaseTable.GAME_PLAYERS) {
                status.append(getString(R.string.player_status_watching));
            } else if (t.isAllPlaying()) {
                status.append(getString(R.string.player_status_playing));
            } else {
                status.append(getString(R.string.player_status_waiting));
            }
        } else {
            status.append(getString(R.string.player_status_idle));
        }

        // Registered players get a suffix, and money players get " / " plus the tickets text after
        // it.
        if (player.isVip()) {
            status.append(' ');
            status.append(getString(R.string.player_status_registered));
            if (player.isMoneyPlayer()) {
                status.append(" / ");
                status.append(getString(R.string.player_status_tickets));
            }
        }

        statusEdit.setText(status);

        if (player.getCountryCode() != null) {
            try {
                // Flags are drawables named by the lowercased country code; getIdentifier returns
                // 0 when there is none, which is turned into an exception so the catch logs it and
                // the flag view is left as it was.
                int flagId = getResources().getIdentifier(player.getCountryCode().toLowerCase(), "drawable", getPackageName());
                if (flagId == 0)
                    throw new Resources.NotFoundException(player.getCountryCode());
                countryFlagImage.setImageResource(flagId);
                countryFlagImage.setVisibility(View.VISIBLE);
                countryFlagImage.setBackgroundColor(Color.RED);
            } catch (Exception e) {
                Log.e("Cannot find flag for country: " + player.getCountryCode());
                e.printStackTrace();
            }
        }

        // The join and watch box appears only when the player sits at a table.
        if (player.getTable() != null) {
            box.setVisibility(View.VISIBLE);
            currentlyPlayingLabel.setText(getResources().getString(R.string.player_info_currently_playing) + player.getTable().getTableNumber());
            //watchButton or  joinButton
            BaseTable myTable = TCPClient.getSharedClient().getDataProvider().getMyTable();

            if (myTable == null && player.getTable() != null
                    && player.getTable().canJoin(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer())) {
                joinButton.setVisibility(View.VISIBLE);
            } else {
                joinButton.setVisibility(View.GONE);
            }
            if (myTable != null || player.getTable() == null || !player.getTable().canWatch(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer())) {
                watchButton.setVisibility(View.GONE);
            } else {
                watchButton.setVisibility(View.VISIBLE);
            }
        } else {
            box.setVisibility(View.GONE);
        }
        privateChatHeader.setText(getString(R.string.chat_title_private, player.getName()));
    }

    /**
     * Binds all views except the invite button; it must run before the first refresh.
     */
    private void initControls() {
        loginEdit = (EditText) findViewById(R.id.login);
        countryEdit = (EditText) findViewById(R.id.country);
        countryFlagImage = (ImageView) findViewById(R.id.countryFlagImage);
        avatarImage = (ImageView) findViewById(R.id.avatarImage);
        totalGamesEdit = (EditText) findViewById(R.id.totalGames);
        ratingEdit = (EditText) findViewById(R.id.rating);
        wonEdit = (EditText) findViewById(R.id.won);
        lostEdit = (EditText) findViewById(R.id.lost);
        drawEdit = (EditText) findViewById(R.id.draw);
        maxRatingEdit = (EditText) findViewById(R.id.maxRating);
        statusEdit = (EditText) findViewById(R.id.status);
        tourneysEdit = (EditText) findViewById(R.id.tourneys);
        miniTourneysEdit = (EditText) findViewById(R.id.miniTourneys);
        ladderRankingEdit = (EditText) findViewById(R.id.ladderRanking);
        netDelayEdit = (EditText) findViewById(R.id.netDelay);
        box = (ViewGroup) findViewById(R.id.table_buttons_box);
        currentlyPlayingLabel = (TextView) findViewById(R.id.currentlyPlayingLabel);
        joinButton = (Button) findViewById(R.id.joinButton);
        watchButton = (Button) findViewById(R.id.watchButton);


        privateChatHeader = (TextView) findViewById(R.id.privateChatHeader);
        miniChat = (MiniChatView) findViewById(R.id.miniChatView);

        sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
        messageText = (EditText) findViewById(R.id.messageText);

    }


    /**
     * Country data arrived, so the screen is redrawn.
     */
    public void countryChange() {
        refresh();
    }

    public void lagChange() {
        refresh();
    }

    /**
     * Uses the player's table at click time; only when joinTable succeeds is TabBarActivity
     * brought forward, with CLEAR_TOP closing the activities above it.
     */
    public void watchOnTable(View v) {
        if (player.getTable() == null) {
            MessageBox.show(this, R.string.error, R.string.TABLE_NONEXIST);
        } else {
            if (TCPClient.getSharedClient().getDataProvider().joinTable(this, player.getTable().getTid(), TCPClient.JoinMode.WATCH, false)) {
                Intent intent = new Intent(this, TabBarActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Same as watchOnTable but joins in PLAY mode.
     */
    public void joinToTable(View v) {
        if (player.getTable() == null) {
            MessageBox.show(this, R.string.error, R.string.TABLE_NONEXIST);
        } else {
            if (TCPClient.getSharedClient().getDataProvider().joinTable(this, player.getTable().getTid(), TCPClient.JoinMode.PLAY, false)) {
                Intent intent = new Intent(this, TabBarActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Throttled like invite, with its own counters; an empty field still uses up an accepted
     * press, because the count and time are updated before the text is checked.
     */
    public void sendMessage(View v) {
    	if(System.currentTimeMillis()/1000 - sendMessageLastUse > 0.5){
	    	if(System.currentTimeMillis()/1000 - sendMessageLastUse > 5){
	    		sendMessageUseCount = 0;
	    	}
	    	if(sendMessageUseCount++ < 3){
		    	sendMessageLastUse = System.currentTimeMillis()/1000;
		        if (messageText.getText().length() != 0) {
		            String s = messageText.getText().toString();
		            // The field is cleared before any checks, so text that is dropped below is
		            // lost as well.
		            messageText.setText("");
		            if (s.length() > MAX_CHAT_STR_LEN) {
		                s = s.substring(0, MAX_CHAT_STR_LEN);
		            }
		            // A "/" followed by more characters is sent as a command; "/err", "/ver" and
		            // "/dbg" are silently dropped, and a lone "/" falls through to the private
		            // branch.
		            if (s.startsWith("/") && s.length()>1) {
		                if (s.equals("/err") || s.equals("/ver") || s.equals("/dbg")) {
		                    return;
		                }
		                int tid = -1;
		                TCPClient.getSharedClient().sendMessage(tid, s, DataProvider.MessageType.COMMAND.value);


		            } else 	if (player != TCPClient.getSharedClient().getDataProvider().getCurrentPlayer() && possibleTo(player.getPid())) {
				            // Private lines go only to someone other than me, and only when
				            // possibleTo allows it.
				            TCPClient.getSharedClient().sendMessage(-1, s, player.getPid());

				        }
	            }
	    	}
    	}
    }

    /**
     * A player who is not a money player may message a money player only while that player plays
     * at my table or is idle; every other pairing, and an unknown pid, is allowed.
     */
    private boolean possibleTo(int pid) {
        if (!TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().isMoneyPlayer()) {
            Player him = TCPClient.getSharedClient().getDataProvider().getPlayer(pid);
            if (him != null && him.isMoneyPlayer()) {
                if (!him.isPlaying(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().getTable())) {
                    if (him.isIdle()) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    private void refreshInviteButtonVisibility(){
        BaseTable myTable = TCPClient.getSharedClient().getDataProvider().getMyTable();
        if(myTable==null){
        	inviteButton.setVisibility(View.GONE);
        }else{
        	if(myTable.isAllPlaying()){
        		inviteButton.setVisibility(View.GONE);
        	}else{
        		inviteButton.setVisibility(View.VISIBLE);
        	}
        }

    }
    //---- BaseTable.OnTableChangedListener ----
	public void onPlayersChanged() {
		// After the button update, TabBarActivity is brought forward; SINGLE_TOP reuses it when it
		// is already on top rather than starting another copy.
		refreshInviteButtonVisibility();

        Intent intent = new Intent(this, TabBarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

	}
	/**
	 * Option changes and seat swaps need no redraw on this screen.
	 */
	public void onOptionsChanged() {
	}
	public void onPlayersSwap() {
	}
}
