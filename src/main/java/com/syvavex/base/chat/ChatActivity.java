/*
 * Shows a chat screen for either the lobby, when no table id is passed, or one table, with a
 * player table beside a message list. onCreate picks the data source from the shared TCP client
 * and wires the views. onResume starts a runnable that polls every second and rebuilds an adapter
 * only when the source's version counter for it has changed; onPause stops it and detaches the
 * table listener. Tapping a player row makes that player the target of the send and invite
 * buttons, and the null first row stands for everyone. Sending and inviting are each rate-limited
 * by static counters that outlive any one activity instance.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.utils.SortedTable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatActivity extends BaseActivity implements BaseTable.OnTableChangedListener
{
	public static final String INTENT_EXTRA_TABLE_ID = "intent_extra_table_id";
	public static final String INTENT_EXTRA_PLAYERS_ONLY = "intent_extra_players_only";
	public static final String INTENT_EXTRA_ALLOW_INVITES_BUTTON = "intent_extra_allow_invites_button";
	
	/**
	 * Longer input is cut to this many characters in sendMessage before it is sent.
	 */
	static final int MAX_CHAT_STR_LEN = 1000; 

	/**
	 * -1 means the lobby; any other value means dataSource is a BaseTable, which onResume and
	 * onPause rely on when they cast it.
	 */
	private int tableId;
	private ChatDataSource dataSource;
	private boolean playersOnly;
	private boolean showInviteButton;
	/**
	 * Null means everyone, and it matches the null first row that updateRunnable puts in the
	 * player list.
	 */
	private Player selectedPlayer = null;
	private View selectedRow = null;
	/**
	 * Whole-second timestamp of the last accepted invite and the count within the current burst;
	 * being static, they survive the activity being recreated.
	 */
	private static double inviteLastUse = 0;
	private static int inviteUseCount = 0;
	
	private static double sendMessageLastUse = 0;
	private static int sendMessageUseCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		tableId = getIntent().getIntExtra(INTENT_EXTRA_TABLE_ID, -1);
		if (tableId == -1)
		{
			dataSource = TCPClient.getSharedClient().getDataProvider();
		}
		else
		{
			// The table may no longer exist, so the screen closes before any view uses a null
			// source.
			dataSource = TCPClient.getSharedClient().getDataProvider().getTable(tableId);
			if (dataSource==null)
			{
				finish();
				return;
			}
		}
		
		playersOnly = getIntent().getBooleanExtra(INTENT_EXTRA_PLAYERS_ONLY, false);
		showInviteButton = getIntent().getBooleanExtra(INTENT_EXTRA_ALLOW_INVITES_BUTTON, false);

		setContentView(R.layout.chat_layout);

		initControls();

		Avatar.initAvatars(this);

		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					ChatLineRow lineView = (ChatLineRow) view;
					CharSequence text = lineView.getChatLine().text;
					// Example: the text "Please join table <5>" yields tid 4, because the number
					// shown is one higher than the table id.
					Pattern pattern = Pattern.compile("Please join table <(\\d+)>");
					Matcher matcher = pattern.matcher(text);
					if (matcher.find())
					{
						int tid = Integer.parseInt(matcher.group(1)) - 1;
						// The chat is closed only when acceptInvite reports true.
						if (TCPClient.getSharedClient().getDataProvider().acceptInvite(ChatActivity.this, tid, false))
						{
							finish();
						}
					}
				}
				catch (Exception ex)
				{
				}
			}
		});

		titleView = (TextView) findViewById(R.id.titleView);
		inviteButton = (Button) findViewById(R.id.inviteButton);

		titleView.setText(dataSource.getChatTitle());
		
		inviteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				if (selectedPlayer == null)
				{
					invite(true, 0);
				}
				else
				{
					invite(false, selectedPlayer.getPid());
				}
			}
		});
		
		// Hides the message pane and raises the player table's weight from the 50 set in
		// initControls to 100, so it fills the row.
		if (playersOnly)
		{
			View delimeter = findViewById(R.id.delimeter);
			ViewGroup messagesListContainer = (ViewGroup) findViewById(R.id.messagesListContainer);
			
			delimeter.setVisibility(View.GONE);
			messagesListContainer.setVisibility(View.GONE);
			
			((LinearLayout.LayoutParams) mainTable.getLayoutParams()).weight = 100;
			mainTable.requestLayout();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs once at once rather than after a second; because it re-posts itself, polling goes
		// on until onPause removes it.
		updateRunnable.run();
		
		// Only a table source has change listeners; the lobby source is not cast.
		if (tableId != -1)
			((BaseTable) dataSource).addOnTableChangedListener(this);
		
		refreshInviteButtonVisibility();

		// Posted so it runs after the list has laid out the lines just loaded, which scrolls to
		// the newest message.
		messageListView.post(new Runnable()
		{
			public void run()
			{
				messageListView.setSelection(mAdapter.getCount() - 1);
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Removes the pending repeat, so no poll runs while the screen is paused.
		handler.removeCallbacks(updateRunnable);
		
		if (tableId != -1)
			((BaseTable) dataSource).removeOnTableChangedListener(this);
	}

	/**
	 * The button shows only when invites are allowed, the user has a table, and not everyone at
	 * that table is playing.
	 */
	private void refreshInviteButtonVisibility()
	{
		if (!showInviteButton)
    	{
    		inviteButton.setVisibility(View.GONE);
    	}
    	else
    	{
    		BaseTable myTable = TCPClient.getSharedClient().getDataProvider().getMyTable();
    		
    		if (myTable == null)
    		{
    			inviteButton.setVisibility(View.GONE);
    		}
    		else
    		{
	    		if(myTable.isAllPlaying())
	    		{
	    			inviteButton.setVisibility(View.GONE);
	    		}
	    		else
	    		{
	    			inviteButton.setVisibility(View.VISIBLE);
	    		}
    		}
    	}
	}

	private void invite(boolean inviteEveryone, int pid)
	{
		// The time is whole seconds, since currentTimeMillis()/1000 is integer division, so ">
		// 0.5" means at least one second has ticked over: with a last use at 100, a tap at 100.9 s
		// gives 0 and is ignored, while one at 101.0 s gives 1 and passes.
		if (System.currentTimeMillis() / 1000 - inviteLastUse > 0.5)
		{
			// After more than 5 quiet seconds the burst count starts again.
			if (System.currentTimeMillis() / 1000 - inviteLastUse > 5)
			{
				inviteUseCount = 0;
			}
			
			// At most 3 invites per burst; the post-increment counts refused taps too, until the
			// 5-second reset.
			if (inviteUseCount++ < 3)
			{
				// Only accepted invites move the timestamp, so both windows are measured from the
				// last accepted one.
				inviteLastUse = System.currentTimeMillis() / 1000;
				// Invitations are to the user's own table, not to the table this chat shows.
				int myTableId = TCPClient.getSharedClient().getDataProvider().getMyTable().getTid();

				if (inviteEveryone)
				{
					TCPClient.getSharedClient().sendInvite(-2, myTableId, InviteType.ALL);
				}
				else
				{
					TCPClient.getSharedClient().sendInvite(pid, myTableId, InviteType.IND);
				}
				
				// Echoes a local line into the user's own table chat; in players-only mode that
				// pane is hidden, so a toast is shown as well.
				TCPClient.getSharedClient().getDataProvider().showMessage( "> " + BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), myTableId, 0);
				
				if (playersOnly)
				{
					Toast.makeText(this, R.string.TABLE_INVITATION_SENT, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	ListView messageListView;
	TextView titleView;
	SortedTable<Player> mainTable;
	Button sendMessageButton;
	Button inviteButton;
	EditText messageText;
	ViewGroup rootElement;
	List<Player> list;
	ChatPlayerAdapter adapter;
	List<ChatLine> messageList;
	ChatMessageAdapter mAdapter;

	/**
	 * Start at -1 so the first poll rebuilds both lists unless the source reports -1 itself.
	 */
	int playersVersion = -1;
	int messageVersion = -1;

	private void initControls()
	{
		list = new ArrayList<Player>();
		messageList = new ArrayList<ChatLine>();
		sendMessageButton = (Button) findViewById(R.id.sendMessageButton);

		messageText = (EditText) findViewById(R.id.messageText);
		rootElement = (ViewGroup) findViewById(R.id.rootElement);

		// Inflated without attaching, then added at index 0 of the root with width 0 and weight
		// 50, so it shares the row with the message pane by weight.
		mainTable = (SortedTable<Player>) LayoutInflater.from(this).inflate(R.layout.sorted_table_layout, rootElement, false);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainTable.getLayoutParams();
		params.weight = 50;
		params.width = 0;
		mainTable.setLayoutParams(params);

		mainTable.setFocusableInTouchMode(true);
		mainTable.getListView().setItemsCanFocus(true);

		adapter = new ChatPlayerAdapter(ChatActivity.this, list);
		mAdapter = new ChatMessageAdapter(ChatActivity.this, messageList);

		rootElement.addView(mainTable, 0);

		mainTable.setAdapter(adapter);

		PlayerTableHeader header = (PlayerTableHeader) LayoutInflater.from(this).inflate(R.layout.chat_players_table_header, null);
		mainTable.setHeader(header);
		mainTable.addView(header, 0);

		mainTable.getListView().setOnItemClickListener(itemListener);

		messageListView = (ListView) findViewById(R.id.messageList);

		// Normal transcript mode scrolls to new items only when the list is already at the bottom.
		messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		messageListView.setStackFromBottom(false);
		messageListView.setAdapter(mAdapter);
	}

	final Handler handler = new Handler();

	final Runnable updateRunnable = new Runnable()
	{
		public void run()
		{
			if (playersVersion != dataSource.getPlayersListVersion())
			{
				adapter.clear();
				// The null entry is the everyone row; picking it sets selectedPlayer to null.
				adapter.add(null);
				for (Player player : dataSource.getPlayersList())
				{
					adapter.add(player);
				}
				playersVersion = dataSource.getPlayersListVersion();
				
				// The list is rebuilt in source order, so it is re-sorted when the table has a
				// comparator.
				if ( mainTable.getComparator() != null )
				{
					adapter.sort( mainTable.getComparator() );
				}
			}
			if (messageVersion != dataSource.getMessagesListVersion())
			{
				mAdapter.clear();
				for (ChatLine line : dataSource.getMessages())
				{
					mAdapter.add(line);
				}
				messageVersion = dataSource.getMessagesListVersion();
			}

			// Repeat this runnable again after 1 second
			handler.postDelayed(updateRunnable, 1000);
		}
	};

	/**
	 * Reuses a recycled ChatLineRow when one is given and hands it the line at that position.
	 */
	public static class ChatMessageAdapter extends ArrayAdapter<ChatLine>
	{

		public ChatMessageAdapter(Context context, List<ChatLine> objects)
		{
			super(context, R.layout.chat_line_layout, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ChatLineRow row;

			if (convertView != null)
			{
				row = (ChatLineRow) convertView;
			}
			else
			{
				row = (ChatLineRow) LayoutInflater.from(getContext()).inflate(R.layout.chat_line_layout, null);
			}

			ChatLine item = getItem(position);

			row.setChatLine(item);

			return row;
		}

	}

	/**
	 * Not static, because it reads selectedPlayer and selectedRow and starts an activity from
	 * ChatActivity. The row whose player is the selection, compared by reference, is highlighted
	 * and stored as selectedRow so the click listener can clear it later.
	 */
	public class ChatPlayerAdapter extends ArrayAdapter<Player>
	{
		/**
		 * An alpha of 00 makes the normal background fully transparent.
		 */
		public static final int NORMAL_COLOR = 0x00FFFFFF;
		public static final int SELECTED_COLOR = 0xF0186BDE; // blue

		public ChatPlayerAdapter(Context context, List<Player> objects)
		{
			super(context, R.layout.chat_players_table_row, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PlayerTableRow row;
			if (convertView != null)
			{
				row = (PlayerTableRow) convertView;
			}
			else
			{
				row = (PlayerTableRow) LayoutInflater.from(getContext()).inflate(R.layout.chat_players_table_row, parent, false);
			}
			final Player item = getItem(position);
			row.setItem(item);
			if (item == selectedPlayer)
			{
				selectedRow = row;
				row.setBackgroundColor(SELECTED_COLOR);
				// The more-info icon is shown only for a real player, not for the everyone row.
				if (item != null)
				{
					row.getMoreInfoIcon().setVisibility(View.VISIBLE);
					row.getMoreInfoIcon().setOnClickListener(
							new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Intent playerInfoIntent = new Intent( ChatActivity.this, ChatPlayerInfoActivity.class);
									playerInfoIntent.putExtra("PLAYER_EXTRA", item.getPid());
									if (playersOnly)
									{
										playerInfoIntent.putExtra("show_invite_button", true);
									}
									startActivity(playerInfoIntent);
								}
							});
				}
			}
			else
			{
				row.setBackgroundColor(NORMAL_COLOR);
			}
			return row;
		}
	}

	/**
	 * Moves the highlight to the tapped row, relabels both buttons with the target, and disables
	 * invite when the target is the user.
	 */
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (selectedRow != null)
				selectedRow.setBackgroundColor(ChatPlayerAdapter.NORMAL_COLOR);
			selectedRow = view;
			selectedPlayer = ((PlayerTableRow) view).getItem();
			selectedRow.setBackgroundColor(ChatPlayerAdapter.SELECTED_COLOR);
			if (selectedPlayer != null)
			{
				sendMessageButton.setText(getResources().getString(R.string.send) + " " + selectedPlayer.getName());
				inviteButton.setText(getResources().getString(R.string.MB_INVITE) + " " + selectedPlayer.getName());
				
				// disable invite
				if (selectedPlayer == TCPClient.getSharedClient().getDataProvider().getCurrentPlayer())
				{
					inviteButton.setEnabled(false);
				}
				else
				{
					inviteButton.setEnabled(true);
				}
			}
			else
			{
				sendMessageButton.setText(getResources().getString(R.string.send) + " " + getResources().getString(R.string.char_everyone) );
				inviteButton.setText(getResources().getString(R.string.MB_INVITE) + " " + getResources().getString(R.string.char_everyone) );
				inviteButton.setEnabled(true);
			}
			// Redraws the rows so getView can show the more-info icon on the new selection.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Uses the same rate limit as invite (0.5 s gap, 3 per burst, reset after 5 s) with its own
	 * static counters.
	 */
	public void sendMessage(View v)
	{
		if (System.currentTimeMillis() / 1000 - sendMessageLastUse > 0.5)
		{
			if (System.currentTimeMillis() / 1000 - sendMessageLastUse > 5)
			{
				sendMessageUseCount = 0;
			}
			
			if (sendMessageUseCount++ < 3)
			{
				sendMessageLastUse = System.currentTimeMillis() / 1000;
				
				int tid = dataSource.getChatTableId();
						
				// Empty input sends nothing but still uses up a slot in the rate limit.
				if (messageText.getText().length() != 0)
				{
					String s = messageText.getText().toString();
					messageText.setText("");
					
					if (s.length() > MAX_CHAT_STR_LEN)
					{
						s = s.substring(0, MAX_CHAT_STR_LEN);
					}
					
					// Text starting with a slash is sent as a command whatever the selection; the
					// three listed commands are dropped, and a lone "/" is sent as normal text.
					if (s.startsWith("/") && s.length() > 1)
					{
						if (s.equals("/err") || s.equals("/ver") || s.equals("/dbg"))
						{
							return;
						}
						TCPClient.getSharedClient().sendMessage(tid, s, DataProvider.MessageType.COMMAND.value);
					}
					else if (selectedPlayer != null)
					{
						// Private messages to yourself are dropped.
						if (selectedPlayer == TCPClient.getSharedClient().getDataProvider().getCurrentPlayer())
							return;
						
						if (possibleTo( selectedPlayer.getPid() ))
							TCPClient.getSharedClient().sendMessage(tid, s, selectedPlayer.getPid());
					}
					else if (dataSource.getChatTableId() < 0)
					{
						// A negative chat table id means the lobby, so the message goes to
						// everyone; otherwise it goes to the table.
						TCPClient.getSharedClient().sendMessage(tid, s, DataProvider.MessageType.ALL.value);
					}
					else
					{
						TCPClient.getSharedClient().sendMessage(tid, s, DataProvider.MessageType.TABLE.value);
					}
				}
			}
		}
	}
	
	/**
	 * Returns false only when the user is not a money player and the target is a money player who
	 * is not playing at the user's table and is not idle; an unknown pid returns true.
	 */
	private boolean possibleTo(int pid)
	{
		if (!TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().isMoneyPlayer())
		{
			final Player him = TCPClient.getSharedClient().getDataProvider().getPlayer(pid);
			if (him != null && him.isMoneyPlayer() && !him.isPlaying(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().getTable()))
			{
				if (!him.isIdle())
					return false;
			}
		}
		
		return true;
	}

	/**
	 * A players-only screen closes on any change to the table's players.
	 */
	@Override
	public void onPlayersChanged()
	{
		refreshInviteButtonVisibility();
		
		if (playersOnly)
			finish();
	}

	@Override
	public void onOptionsChanged()
	{}

	@Override
	public void onPlayersSwap()
	{}
}
