/*
 * Header row for the player list whose four column headers sort the ChatActivity player adapter by
 * name, rating, status or table number. Each header view carries its comparator as its tag; a
 * click flips one shared direction flag and sorts with that comparator or its reverse. getHeader
 * reports the comparator last applied, which starts as name order. Because the flag is shared by
 * all columns, clicking another column also flips the direction.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Player;
import com.syvavex.base.utils.SortedTable;
import com.sebbia.utils.ReverseComparator;

import java.util.Comparator;

class PlayerTableHeader extends LinearLayout implements SortedTable.ISortedTable<Player>{

    TextView playerNameHeader;
    TextView playerRateHeader;
    TextView playerStatusHeader;
    TextView playerTableIdHeader;
    ChatActivity.ChatPlayerAdapter adapter;

    public PlayerTableHeader(Context ctx) {
        super(ctx, null);
    }

    public PlayerTableHeader(Context ctx, AttributeSet as) {
        super(ctx, as);
    }

    /**
     * Starts true, so the first click makes it false and sorts in ascending order.
     */
    boolean reverse = true;
    @Override
    public void setAdapter(Adapter adapter) {
        // Any adapter other than ChatActivity.ChatPlayerAdapter fails this cast with a
        // ClassCastException.
        this.adapter = (ChatActivity.ChatPlayerAdapter) adapter;
    }

    // Each header click toggles between ascending and descending order of the header's comparator
    private final OnClickListener headerListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            reverse = !reverse;
            if(!reverse){
            	comparator = (Comparator<Player>)v.getTag();
                adapter.sort(comparator);
            }else{
            	comparator = new ReverseComparator<Player>((Comparator<Player>)v.getTag());
                adapter.sort(comparator);
            }

        }
    };
    @Override
    protected void onFinishInflate() {
        // The child headers exist only after inflation, so listeners and comparator tags are
        // attached here.
        playerNameHeader = (TextView) findViewById(R.id.player_name_header);
        playerRateHeader = (TextView) findViewById(R.id.player_rate_header);
        playerStatusHeader = (TextView) findViewById(R.id.player_status_header);
        playerTableIdHeader = (TextView) findViewById(R.id.player_table_id_header);
        playerNameHeader.setOnClickListener(headerListener);
        playerNameHeader.setTag(nameComparator);
        playerRateHeader.setOnClickListener(headerListener);
        playerRateHeader.setTag(rateComparator);
        playerStatusHeader.setOnClickListener(headerListener);
        playerStatusHeader.setTag(statusComparator);
        playerTableIdHeader.setOnClickListener(headerListener);
        playerTableIdHeader.setTag(tableComparator);
    }

    /**
     * Nulls sort first, money players come before others, and ties fall back to a case-insensitive
     * name comparison.
     */
    public Comparator<Player> nameComparator = new Comparator<Player>() {
		@Override
		public int compare(Player lhs, Player rhs) {
			if (lhs == null && rhs != null) {
				return -1;
			} else if (lhs != null && rhs == null) {
				return 1;
			} else {
				if (lhs.isMoneyPlayer() && !rhs.isMoneyPlayer()) {
					return -1;
				} else if (!lhs.isMoneyPlayer() && rhs.isMoneyPlayer()) {
					return 1;
				} else {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			}

		}
	};

    public Comparator<Player> rateComparator = new Comparator<Player>() {
		@Override
		public int compare(Player lhs, Player rhs) {

			// A null on either side counts as equal.
			if (lhs == null || rhs == null) {
				return 0;
			} else {
				// Example: ratings 1500 and 1450 give 50, so in ascending order the higher rating
				// comes later.
				return lhs.getRating() - rhs.getRating();
			}
		}
	};

    public Comparator<Player> statusComparator = new Comparator<Player>() {

		public int compare(Player lhs, Player rhs) {

			if (lhs == null || rhs == null) {
				return 0;
			} else {
				return lhs.getStatus().compareTo(rhs.getStatus());
			}

		}
	};

    public Comparator<Player> tableComparator = new Comparator<Player>() {

		public int compare(Player lhs, Player rhs) {

			if (lhs == null || rhs == null) {
				return 0;
			} else {

				// A player without a table counts as table 0 and sorts before players at numbered
				// tables; a table number that is not numeric makes parseInt throw
				// NumberFormatException.
				int l = 0;
				int r = 0;
				if(lhs.getTable() != null){
					l = Integer.parseInt(lhs.getTable().getTableNumber());
				}

				if(rhs.getTable() != null){
					r = Integer.parseInt(rhs.getTable().getTableNumber());
				}

				return l - r;
			}

		}
	};
    /**
     * Starts as plain name order until a header is clicked.
     */
    Comparator< ? super Player> comparator = nameComparator;
    @Override
	public Comparator< ? super Player> getHeader() {
		return comparator;
	}
}
