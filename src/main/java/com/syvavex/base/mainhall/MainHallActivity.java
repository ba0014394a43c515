/*
 * Runs the lobby screen, which lists the server's tables and lets the player join, watch or create
 * one. Two self-reposting runnables, posted in onResume and removed in onPause, copy the table
 * list and status values from the shared TCP client's data provider into the views once a second.
 * While the screen is resumed it also listens for current-player and invitation changes to update
 * the name label, the ad banner and the invitation badge. Tapping a row opens a join dialog built
 * from the table's options. Static helpers check the HTTP client's registration and email flags
 * before ticket purchase or account screens.
 */
package com.syvavex.base.mainhall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.chat.MiniChatView;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.invites.InvitesActivity;
import com.syvavex.base.manageaccount.BalanceActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableListDataSource;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.SortedTable;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.sebbia.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class MainHallActivity extends BaseActivity implements DataProvider.OnInvitationsListChangeListener
{
    /**
     * Holds the adapter position captured when a row is bound. A click looks that table up in the
     * adapter and opens the join dialog. getView attaches a new listener on every bind, so a
     * recycled row always carries its current position.
     */
    private class OnRowClickListener implements View.OnClickListener {
        private int mPosition;

        OnRowClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {
            BaseTable table = adapter.getItem(mPosition);

            showTableJoinDialog(table);
        }
    }
	
	/**
	 * Request code passed by createTable; onActivityResult acts only on results carrying it.
	 */
	private static final int MAIN_HALL_INVOKED = 1;
    /**
     * Extra under which the create-table screen returns its TableOptions.
     */
    public static final String INTENT_EXTRA_TABLE_OPTIONS = "TABLE_OPTIONS";

    /**
     * When false, the next onResume shows the email-confirmation prompt once and sets this back to
     * true.
     */
    public static boolean IS_EMAIL_CONFIRM = true;
    /**
     * When true at onResume, it is cleared and checkTablesCount is started, so the check runs once
     * per connection.
     */
    public static boolean JUST_CONNECTED = false;

	/**
	 * Created with the activity, so every runnable posted here runs on that thread and may touch
	 * views.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Backing list handed to the adapter; it is filled only through adapter calls.
	 */
	private List<BaseTable> list;

	private TextView totalLabel;
	private TextView tcpStatusLabel;
	private TextView lastActivityLabel;
	private TextView userNameLabel;

    private AdView adView;
	
	private ViewGroup rootElement;
	private SortedTable<BaseTable> mainTable;

	/**
	 * Last dialog built by showTableJoinDialog. Its Play and Watch buttons dismiss the dialog
	 * through this field, so building a new dialog replaces the reference.
	 */
	private DialogInterface joinDialog;
		
	private Adapter adapter;
	
	private MiniChatView miniChat;
	
	private TextView ticketLabel;
	
	private TextView invitationsCountBadge;

	private LinearLayout invitationsBox;

	private RelativeLayout ticketBox;

	/**
	 * Invitation count from the previous notification; the badge blinks only when a new count is
	 * larger.
	 */
	private int activeInvites = 0;
	
	/**
	 * Number of visibility toggles in the current blink run; reset to 0 before each run.
	 */
	private int blinkCount = 0;
		
	/**
	 * Item ids shared by onCreateOptionsMenu and the switch in onMenuItemSelected.
	 */
	public static final int MENU_TABLE = 1;
    public static final int MENU_PREFERENCES = 2;
    public static final int MENU_TICKET = 3;
    public static final int MENU_ACCOUNT = 4;
    public static final int MENU_HELP = 5;
    public static final int MENU_EXIT = 6;
    public static final int MENU_TOURNAMENTS = 7;
	
    /**
     * Registered in onResume and removed in onPause. It shows name and rating on two lines with
     * the big avatar as a left drawable, or no drawable when there is none.
     */
    private DataProvider.OnCurrentPlayerChangeListener currentPlayerChangeListener = new DataProvider.OnCurrentPlayerChangeListener() {
    	@Override
    	public void onCurrentPlayerChange() {
    		Player currentPlayer = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
    		Bitmap userAvatar = currentPlayer.getAvatar(Player.AvatarSize.BIG);
    		
    		userNameLabel.setText(currentPlayer.getName() + '\n' + currentPlayer.getRating());
    		if (userAvatar == null) {
    			userNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    		} else {
        		BitmapDrawable drawable = new BitmapDrawable(getResources(), userAvatar);
        		userNameLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    		}

            // The banner starts GONE in initControls, so it becomes visible only after this
            // listener fires for a player who is not a money player.
            if (currentPlayer.isMoneyPlayer())
                adView.setVisibility(View.GONE);
            else
                adView.setVisibility(View.VISIBLE);
    	}
    };
        
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before initControls, and initControls must run before the
        // listeners below, because those fields are null until it looks up the views.
        setContentView(R.layout.mainhall_layout);

        Avatar.initAvatars(this);
        
        initControls();

        invitationsBox.setOnClickListener(new View.OnClickListener(){
           public void onClick(View v){
               Intent intent = new Intent(MainHallActivity.this, InvitesActivity.class);
               startActivity(intent);
           }
        });

        // Players with complete registration go to account management; everyone else goes to
        // signup.
        userNameLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (HTTPClient.getInstance().isRegistrationComplete()) {
                    Intent intent = new Intent(MainHallActivity.this, ManageAccountActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainHallActivity.this, VipSignupActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Both email confirmation and complete registration are required for the balance screen.
        // Otherwise the dialog sends the player to whichever step is still missing.
        ticketBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (HTTPClient.getInstance().isEmailConfirmed() && HTTPClient.getInstance().isRegistrationComplete()) {
                    Intent balanceIntent = new Intent(MainHallActivity.this, BalanceActivity.class);
                    startActivity(balanceIntent);
                } else {
                    showFullRegistrationRequaredDialog(MainHallActivity.this);
                }
            }
        });

        mainTable.setFocusableInTouchMode(true);
        // Lets focusable views inside the list rows take focus.
        mainTable.getListView().setItemsCanFocus(true);        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Each refresh runs at once and then reschedules itself every second. onPause removes
		// both, so one resume never leaves two chains running.
		handler.post(refreshTablesList);
		handler.post(refreshStatusLine);

        if (JUST_CONNECTED) {
            JUST_CONNECTED = false;
            // Not removed in onPause; it ends only through its own stop conditions.
            handler.post(checkTablesCount);
        }

        // Listeners are registered again on each resume because onPause removes them.
        miniChat.setDataSource(TCPClient.getSharedClient().getDataProvider());
        TCPClient.getSharedClient().getDataProvider().setOnCurrentPlayerChangeListener(currentPlayerChangeListener);

        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        data.addOnInvitationsListChangeListener(this);
        // Feeds the current list straight away so the badge is right after a resume. activeInvites
        // keeps its value across a pause, so the badge blinks only if the count grew meanwhile,
        // for example from 2 to 3.
        onInvitationsListChanged(data.getInvitationsList());

        if (!IS_EMAIL_CONFIRM) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            AlertDialog dialog = builder
                    .setTitle(R.string.confirm_requared_title)
                    .setMessage(R.string.confirm_requared_message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainHallActivity.this, ConfirmSignupActivity.class);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            dialog.show();
            // Reset right after showing, so later resumes skip the prompt.
            IS_EMAIL_CONFIRM = true;
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		handler.removeCallbacks(refreshTablesList);
		handler.removeCallbacks(refreshStatusLine);

        TCPClient.getSharedClient().getDataProvider().removeOnCurrentPlayerChangeListener(currentPlayerChangeListener);

        TCPClient.getSharedClient().getDataProvider().removeOnInvitationsListChangeListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful create-table result sends anything. When the options extra is absent,
		// nothing is sent.
		if (requestCode == MAIN_HALL_INVOKED && resultCode == RESULT_OK) {
			TableOptions tblOptions = (TableOptions) data.getSerializableExtra(INTENT_EXTRA_TABLE_OPTIONS);
			if (tblOptions != null)
				TCPClient.getSharedClient().sendTable(-1, tblOptions);
		}
	}

    /**
     * Table-list version last copied into the adapter. Starting at -1 makes the first run copy the
     * list unless the provider itself reports -1.
     */
    int tableVersion = -1;

    /**
     * Rebuilds the adapter only when the provider's version has changed, so an unchanged list is
     * not cleared and refilled every second. The user label is refreshed on every run.
     */
    private final Runnable refreshTablesList = new Runnable() {
    	@Override
    	public void run() {
    		TableListDataSource tDataSource = TCPClient.getSharedClient().getDataProvider();
    		
    		if (tableVersion != tDataSource.getTablesListVersion()) {
    			adapter.clear();
    			for (BaseTable table : tDataSource.getTables()) {
    				adapter.add(table);
    			}
    	        
    			tableVersion = tDataSource.getTablesListVersion();
    			
    			// Re-sorting after each reload keeps the column order the user picked in the
    			// table. With no comparator, the provider's order stays.
    			if (mainTable.getComparator() != null) {
        	        adapter.sort(mainTable.getComparator());    			    				
    			}
    		}

    		Player currentPlayer = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
    		// Until the provider has a current player, the label keeps its previous text.
    		if (currentPlayer != null) {
    			Bitmap userAvatar = currentPlayer.getAvatar(Player.AvatarSize.BIG);
    		
    			userNameLabel.setText(currentPlayer.getName() + '\n' + currentPlayer.getRating());
    			if (userAvatar == null) {
    				userNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    			} else {
    				BitmapDrawable drawable = new BitmapDrawable(getResources(), userAvatar);
    				userNameLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    			}
    		}
    		
    		handler.postDelayed(refreshTablesList, 1000);
    	}    	
    };

	/**
	 * Shows the player total, the TCP connection state, the last player-list activity and the
	 * current player's account. It reposts itself every second.
	 */
	private final Runnable refreshStatusLine = new Runnable() {
		@Override
		public void run() {
			DataProvider provider = TCPClient.getSharedClient().getDataProvider();
			
			totalLabel.setText(getString(R.string.total) + Integer.toString(provider.getPlayersCount()));
			if (TCPClient.getSharedClient().isConnected())
				tcpStatusLabel.setText(R.string.connected); 
			else
				tcpStatusLabel.setText(R.string.disconnected);
			
			DataProvider.PlayerListActivity lastActivity = provider.getLastActivity();
			// UNKNOWN blanks the label. Any other value shows its text resource followed by the
			// name of the player it concerns.
			if (lastActivity == DataProvider.PlayerListActivity.UNKNOWN) {
				lastActivityLabel.setText("");
			} else {
				lastActivityLabel.setText(getString(lastActivity.textResId) + provider.getLastActivityPlayer().getName());
			}

            Player currentPlayer = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();

			if (currentPlayer != null)
				ticketLabel.setText(Float.toString(currentPlayer.getAccount()));
			
			handler.postDelayed(refreshStatusLine, 1000);
		}		
	};

    /**
     * Runs in two phases. While the indicator is hidden, it shows the indicator if fewer than 3
     * tables are known and checks again after a second. With 3 or more tables it keeps checking
     * every second without showing the indicator. While the indicator is shown, it adds 1000 ms
     * per check and hides the indicator once 3 tables are known or the elapsed time reaches 10000
     * ms. Starting from 0, the tenth check in that phase reaches 10000 and ends the run.
     */
    private Runnable checkTablesCount = new Runnable() {
        private static final int MAX_WAIT_TIME = 10000;

        private boolean showingProgressIndicator;
        private int timeElapsed;

        @Override
        public void run()
        {
            if (!showingProgressIndicator) {
                DataProvider provider = TCPClient.getSharedClient().getDataProvider();

                if (provider.getTables().size() < 3) {
                    TabBarActivity.setProgressViewVisible(true);
                    showingProgressIndicator = true;
                }

                handler.postDelayed(this, 1000);
            } else {
                timeElapsed += 1000;

                DataProvider provider = TCPClient.getSharedClient().getDataProvider();

                if (provider.getTables().size() >= 3) {
                    TabBarActivity.setProgressViewVisible(false);
                    showingProgressIndicator = false;
                } else {
                    // timeElapsed is never reset. A second start of this runnable continues from
                    // the time already counted. Past the wait the indicator is hidden.
                    if (timeElapsed < MAX_WAIT_TIME)
                        handler.postDelayed(this, 1000);
                    else {
                        TabBarActivity.setProgressViewVisible(false);
                        showingProgressIndicator = false;
                    }
                }
            }
        }
    };

    /**
     * Toggles the badge up to 4 times and then forces it visible. The wait depends on the state
     * before the toggle. From visible: hide and wait 500 ms, show and wait 130 ms, hide and wait
     * 500 ms, then show and stop. The badge is therefore hidden twice for 500 ms each.
     */
    Runnable invitesBlink = new Runnable() {
		@Override
		public void run() {
			int visibility = invitationsCountBadge.getVisibility();
			
			if (visibility == View.INVISIBLE) 
				invitationsCountBadge.setVisibility(View.VISIBLE);
			else
				invitationsCountBadge.setVisibility(View.INVISIBLE);
			
			blinkCount++;

			if (blinkCount < 4) {
				if (visibility == View.INVISIBLE)
					handler.postDelayed(this, 130);
				else
					handler.postDelayed(this, 500);
			} else {
				invitationsCountBadge.setVisibility(View.VISIBLE);			
			}
		}
	};

    /**
     * Binds each table to a MainHallRow, reusing the recycled view when the list supplies one.
     */
    public class Adapter extends ArrayAdapter<BaseTable> {
    	public Adapter (Context context, List<BaseTable> objects) {
    		super(context, R.layout.mainhall_row, objects);
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		MainHallRow row;
    		
    		// The root of mainhall_row must be a MainHallRow, or this cast fails.
    		if (convertView != null)
    			row = (MainHallRow) convertView;
    		else
    			row = (MainHallRow) getLayoutInflater().inflate(R.layout.mainhall_row, parent, false);
    		
    		BaseTable item = getItem(position);
    		
    		row.setRowItem(item);
    		
            // A fresh listener is attached on every bind because a recycled row may now show
            // another position.
            row.setOnClickListener(new OnRowClickListener(position));
    		
    		return row;
    	}
    }

	/**
	 * Builds the table view in code. Inflating with rootElement as parent but not attached gives
	 * the view that parent's layout params. rootElement must therefore be a LinearLayout for the
	 * cast below to work.
	 */
	private void initControls() {
		list = new ArrayList<BaseTable>();

    	rootElement = (ViewGroup) findViewById(R.id.rootElement);
    	    	
    	mainTable = (SortedTable<BaseTable>) LayoutInflater.from(this).inflate(R.layout.sorted_table_layout, rootElement, false);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainTable.getLayoutParams();
        // Weight 100 with height 0 makes the table take the vertical space left over by the other
        // children.
        params.weight = 100;
        params.height = 0;
        mainTable.setLayoutParams(params);

        // The banner is added at the end of the root and starts loading at once, but it stays
        // hidden until the current-player listener decides to show it.
        adView = new AdView(this, AdSize.SMART_BANNER, getString(R.string.addmob_id));

        AdRequest request = new AdRequest();

        adView.setVisibility(View.GONE);
        rootElement.addView(adView);
        adView.loadAd(request);

        adapter = new Adapter(this, list);

        // Inserted at index 1, directly after the root's first child.
        rootElement.addView(mainTable, 1);

        mainTable.setAdapter(adapter);
        
        // Inflated without a parent. The header is handed to the table through setHeader and also
        // added as the table's first child view.
        MainHallTableHeader header = (MainHallTableHeader) LayoutInflater.from(this).inflate(R.layout.main_hall_table_header, null);
        mainTable.setHeader(header);
        mainTable.addView(header, 0);
        
        miniChat = (MiniChatView) findViewById(R.id.miniChatView);
        ticketLabel = (TextView) findViewById(R.id.ticketLabel);
        userNameLabel = (TextView) findViewById(R.id.userNameLabel);
        
        // A short tap on the mini chat opens the full chat
        miniChat.setOnTouchListener(new View.OnTouchListener() {

            private long startTime;
            private float startX;
            private float startY;

            @Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = event.getX();
					startY = event.getY();
					startTime = System.currentTimeMillis();
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					// Counts as a tap only when the finger moved less than 10 pixels on each axis
					// and was lifted within 500 ms. Returning false lets the chat view still
					// handle the touch itself.
					if (Math.abs(event.getX() - startX) < 10 && Math.abs(event.getY() - startY) < 10
                            && (System.currentTimeMillis() - startTime < 500)) {
						onChatButtonClick(null);
					}
				}

				return false;
			}
		});
        
        totalLabel = (TextView)findViewById(R.id.totalLabel);
        tcpStatusLabel = (TextView) findViewById(R.id.tcpStatusLabel);
        lastActivityLabel = (TextView) findViewById(R.id.lastActivityLabel);
        invitationsCountBadge = (TextView)findViewById(R.id.badge);
        invitationsBox = (LinearLayout)findViewById(R.id.badgeBox);
        ticketBox = (RelativeLayout) findViewById(R.id.ticketBox);
	}

    /**
     * Decides separately whether Play and Watch are allowed. A later failing check overwrites the
     * message of an earlier one, so the dialog shows the reason from the last check that failed.
     * Play is blocked by a full table, invite-only, or, at a paid table, by not being a money
     * player or having less than half the cost. For example, with a cost of 10 and an account of
     * 4, 4 < 5 blocks play. Watching is blocked at any paid table or when watchers are disallowed.
     */
    public void showTableJoinDialog(final BaseTable table) {

    	Player me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
    	
    	boolean canPlay = true;
    	boolean canWatch = true;
    	String playMessage = null;
    	String watchMessage = null;
        
    	if (table.isAllPlaying()) {
        	playMessage = getString(R.string.join_table_too_full);
        	canPlay = false;
        }
        
    	if (table.getOpt().inviteOnly) {
        	playMessage = getString(R.string.join_table_invite_only);
        	canPlay = false;
        }
    	
    	if (table.getOpt().cost > 0) {
    		if (!me.isMoneyPlayer()) {
    			playMessage = getString(R.string.join_table_not_money);
    			canPlay = false;
    		}
    		
    		// A player who is both not a money player and too poor sees only the too-poor message.
    		if (me.getAccount() < table.getOpt().cost / 2) {
    			playMessage = getString(R.string.join_table_too_poor);
    			canPlay = false;
    		}
    	}
    	
    	if (table.getOpt().cost > 0) {
    		watchMessage = getString(R.string.join_table_no_watch_ticket);
    		canWatch = false;
    	}
    	
    	if (table.getOpt().noWatchers) {
    		watchMessage = getString(R.string.join_table_no_watch_allowed);
    		canWatch = false;
    	}
    	
        // Each allowed action becomes a centred button. Each blocked action becomes white 18sp
        // text, 30dp tall with 8dp margins, showing the reason.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.main_hall_table_action_title) + table.getTableNumber());
        String play = canPlay ? getString(R.string.main_hall_table_action_play) : playMessage;
        String watch = canWatch ? getString(R.string.main_hall_table_action_watch) : watchMessage;
        
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DIPConvertor.dptopx(30));
        params.leftMargin = DIPConvertor.dptopx(8);
        params.rightMargin = DIPConvertor.dptopx(8);
        params.topMargin = DIPConvertor.dptopx(8);
        params.bottomMargin = DIPConvertor.dptopx(8);
        
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        
        if (canPlay) {
        	Button firstItem = new Button(this);
        	firstItem.setLayoutParams(buttonParams);
        	firstItem.setText(play);
        	firstItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	// Joins as a player and closes the dialog through the joinDialog field.
			    	TCPClient.getSharedClient().getDataProvider().joinTable(MainHallActivity.this, table.getTid(), TCPClient.JoinMode.PLAY, false);
			    	joinDialog.dismiss();
				}
			});
        	l.addView(firstItem);
        } else {
        	TextView firstItem = new TextView(this);
        	firstItem.setTextColor(Color.WHITE);
        	firstItem.setLayoutParams(params);
        	firstItem.setTextSize(18);
        	firstItem.setText(play);
        	l.addView(firstItem);
        }
        
        if (canWatch) {
        	Button secondItem = new Button(this);
        	secondItem.setLayoutParams(buttonParams);
        	secondItem.setText(watch);
        	secondItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	// Same as Play but in watch mode.
			    	TCPClient.getSharedClient().getDataProvider().joinTable(MainHallActivity.this, table.getTid(), TCPClient.JoinMode.WATCH, false);
			    	joinDialog.dismiss();
				}
			});
        	l.addView(secondItem);
        } else {
        	TextView secondItem = new TextView(this);
        	secondItem.setLayoutParams(params);
        	secondItem.setTextSize(18);
        	secondItem.setTextColor(Color.WHITE);
        	secondItem.setText(watch);
        	l.addView(secondItem);
        }
        
        builder.setView(l);
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });

        // Kept in the field so the button handlers above can dismiss it. It is cast back to Dialog
        // to call show.
        joinDialog = builder.create();
        
        ((Dialog) joinDialog).show();
    }
    
    /**
     * Opens the lobby chat with table id -1 and the invites button enabled. The view argument is
     * unused, and the mini-chat tap passes null.
     */
    public void onChatButtonClick(View v) {
    	Intent intent = new Intent(this, ChatActivity.class);
    	intent.putExtra("intent_extra_table_id", -1);
    	intent.putExtra("intent_extra_allow_invites_button", true);
    	startActivity(intent);
    }

    /**
     * Opens the chat with no extras, unlike onChatButtonClick.
     */
    public void showChat(View v) {
		Intent chatIntent = new Intent(this, ChatActivity.class);
		startActivity(chatIntent);
    }
    
    public void showPreferences() {
    	Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
    	startActivity(preferencesIntent);
    }
    
    /**
     * The create screen's class comes from the application object. Its result returns through
     * onActivityResult under MAIN_HALL_INVOKED.
     */
    public void createTable() {
		Intent createIntent = new Intent(this, BaseApplication.getInstance().getCreateTableActivity());
		startActivityForResult(createIntent, MAIN_HALL_INVOKED);
    }

	@Override
	public void onInvitationsListChanged(List<BaseTable> newList) {
		int invites = newList.size();
		
		invitationsCountBadge.setText(Integer.toString(invites));

		if (invites > activeInvites) {
			blinkCount = 0;
			
			handler.post(invitesBlink);
		}
			
		activeInvites = invites;
	}

    /**
     * Menu ids are mapped to actions in onMenuItemSelected. The tournaments entry has no icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_TABLE, 0, getString(R.string.menu_create_table)).setIcon(R.drawable.menu_create_table);
        menu.add(0, MENU_PREFERENCES, 0, getString(R.string.menu_preferences)).setIcon(R.drawable.ic_menu_preferences);
        menu.add(0, MENU_TICKET, 0, getString(R.string.menu_buy_tickets)).setIcon(R.drawable.menu_buy_tickets);
        menu.add(0, MENU_ACCOUNT, 0, getString(R.string.menu_manage_account)).setIcon(R.drawable.menu_manage_account);
        menu.add(0, MENU_TOURNAMENTS, 0, getString(R.string.tournaments));
        menu.add(0, MENU_HELP, 0, getString(R.string.menu_help)).setIcon(R.drawable.ic_menu_help);
        menu.add(0, MENU_EXIT, 0, getString(R.string.menu_exit)).setIcon(R.drawable.ic_menu_home);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles known ids and then always passes the item to super as well. Unknown ids only reach
     * super.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
            case MENU_TABLE:
                createTable();
                break;
            case MENU_PREFERENCES:
                showPreferences();
                break;
            case MENU_TICKET:
                buyTickets(this);
                break;
            case MENU_ACCOUNT:
            	if (HTTPClient.getInstance().isRegistrationComplete()) {
            		Intent intent = new Intent(this, ManageAccountActivity.class);
            		startActivity(intent);
            	} else {
                    Intent intent = new Intent(this, VipSignupActivity.class);
                    startActivity(intent);
            	}
                break;
            case MENU_HELP:

                    Intent helpIntent = new Intent(this, WebViewActivity.class);
                    helpIntent.putExtra("help/help.html", true);
                    startActivity(helpIntent);

                break;
            case MENU_EXIT:
                // Exit goes through the same logout confirmation as the back key.
                onBackPressed();
                break;
            case MENU_TOURNAMENTS:
                startActivity(new Intent(this, com.syvavex.base.tournament.TournamentsListActivity.class));
                break;

        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Static so other screens can offer ticket purchase with their own Context. It needs both a
     * confirmed email and complete registration. On OK it opens an external view intent to the
     * shop URL with the HTTP client's user and session.
     */
    public static void buyTickets(final Context context) {
        if (HTTPClient.getInstance().isEmailConfirmed() && HTTPClient.getInstance().isRegistrationComplete()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.main_menu_buy_tickets_title);
            dialog.setMessage(R.string.main_menu_buy_tickets_message);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HTTPClient client = HTTPClient.getInstance();

                    // Uri.encode escapes characters such as & or spaces so user and session cannot
                    // break the query string.
                    String url = String.format("https://secure2.shop.example/exec/add.plx?partner=AA&a_usr=%s&a_sid=%s", Uri.encode(client.getUser()), Uri.encode(client.getSession()));

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
            });

            dialog.setNegativeButton(R.string.cancel, null);
            dialog.create().show();
        } else {
            showFullRegistrationRequaredDialog(context);
        }
    }
    
    /**
     * Back never closes this screen directly, because super is not called. Confirming logs out:
     * the TCP connection is closed, the HTTP session and user are cleared, and TabBarActivity is
     * asked to clear its screens and show only the login tab. Cancel does nothing.
     */
    @Override
    public void onBackPressed() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setMessage(R.string.logout_message);

    	alert.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
    	  @Override
		public void onClick(DialogInterface dialog, int whichButton) {
    		TCPClient.getSharedClient().disconnect();
            HTTPClient.getInstance().setSession(null);
            HTTPClient.getInstance().setUser(null);
            Intent tabBar = new Intent(MainHallActivity.this, TabBarActivity.class);
            tabBar.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            tabBar.putExtra("intent_param_clear", true);
            tabBar.putExtra("intent_param_add_screens", EnumSet.of(TabBarActivity.Tab.LOGIN));
            tabBar.putExtra("intent_param_switch_to_tab", TabBarActivity.Tab.LOGIN);
            startActivity(tabBar);

    	  }
    	});

    	alert.setNegativeButton(R.string.cancel, null);

    	alert.create().show();
    }

    /**
     * OK sends the player to the first missing step. Incomplete registration goes to signup even
     * when the email is also unconfirmed; otherwise an unconfirmed email goes to confirmation. If
     * both are done, OK does nothing.
     */
    public static void showFullRegistrationRequaredDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.main_menu_full_registration_requared);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!HTTPClient.getInstance().isRegistrationComplete()) {
                    Intent intent = new Intent(context, VipSignupActivity.class);
                    context.startActivity(intent);
                } else if (!HTTPClient.getInstance().isEmailConfirmed()) {
                    Intent intent = new Intent(context, ConfirmSignupActivity.class);
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

}
