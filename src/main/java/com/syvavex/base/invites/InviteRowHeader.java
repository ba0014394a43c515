/*
 * Header row of the invites table that sorts the list when a column title is clicked.
 * onFinishInflate tags each of six header TextViews with a comparator over BaseTable rows. One
 * shared click listener reads that tag, flips a single direction flag, and passes either the
 * comparator or its reverse to the adapter given through setAdapter. getHeader reports the
 * comparator last applied so the sorted-table helper can reuse it.
 */
package com.syvavex.base.invites;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.utils.SortedTable;
import com.sebbia.utils.Log;
import com.sebbia.utils.ReverseComparator;

import java.util.Comparator;

class InviteRowHeader extends LinearLayout implements SortedTable.ISortedTable<BaseTable>
{
    TextView tableIdHeader, playerNameHeader, playerRateHeader,
    matchHeader, ticketsHeader, ladderHeader;
    /**
     * Set by setAdapter; it must be present before any header is clicked, since the listener sorts
     * through it.
     */
    InvitesActivity.Adapter adapter;
    Comparator<? super BaseTable> comparator = null;
    /**
     * Starts true so that the first click on any header flips it to false and sorts ascending.
     */
    boolean reverse = true;
    
    public InviteRowHeader(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	// Field initializers run before this body, so tableComparator is already built and
    	// getHeader reports table order before any click. The one-argument constructor leaves
    	// comparator null instead.
    	comparator = tableComparator;
    }
    public InviteRowHeader(Context context)
    {
    	super(context,null);
    }
    
	@Override
	public void setAdapter(Adapter listAdapter)
	{
		// The cast requires an InvitesActivity.Adapter; any other adapter throws
		// ClassCastException.
		this.adapter = (InvitesActivity.Adapter) listAdapter;
    }

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		tableIdHeader = (TextView) findViewById(R.id.table_id_header);
		playerNameHeader = (TextView) findViewById(R.id.player_name_header);
		playerRateHeader = (TextView) findViewById(R.id.player_rate_header);
		matchHeader = (TextView) findViewById(R.id.match_header);
		ticketsHeader = (TextView) findViewById(R.id.tickets_header);
		ladderHeader = (TextView) findViewById(R.id.ladder_header);
		
		tableIdHeader.setOnClickListener(headerListener);
		tableIdHeader.setTag(tableComparator);	
		
		playerRateHeader.setOnClickListener(headerListener);
		playerRateHeader.setTag(rateComparator);
		
		playerNameHeader.setOnClickListener(headerListener);
		playerNameHeader.setTag(nameComparator);
		
		ladderHeader.setOnClickListener(headerListener);
		ladderHeader.setTag(ladderComparator);
		
		matchHeader.setOnClickListener(headerListener);
		matchHeader.setTag(matchComparator);
		
		ticketsHeader.setOnClickListener(headerListener);
		ticketsHeader.setTag(ticketsComparator);
	}
	
	@Override
	public Comparator<? super BaseTable> getHeader()
	{
		return comparator;
	}
	
	// Each click toggles the sort direction and sorts by the comparator tagged on the clicked header.
	private final OnClickListener headerListener = new OnClickListener(){
		
		@SuppressWarnings({ "unchecked" })
		@Override
		public void onClick(View v) {
			// The flag is shared by all headers. Clicking the ID header sorts ascending, then
			// clicking the Name header sorts by name descending, and a third click on either
			// header sorts ascending again.
			reverse = !reverse;
			if(!reverse){
				comparator = (Comparator<BaseTable>) v.getTag();
				adapter.sort(comparator);
				Log.d("Simle comporator usage");
			}
			else{
				Log.d("Reverse comporator usage");
				comparator = new ReverseComparator<BaseTable>( (Comparator<BaseTable>) v.getTag());
				adapter.sort(comparator);
			}
		}
	};
	
	/**
	 * Table numbers are compared as integers, so "9" sorts before "12" (9 - 12 = -3) rather than
	 * after it as text would. A non-numeric table number throws NumberFormatException.
	 */
	public Comparator<BaseTable> tableComparator = new Comparator<BaseTable>()
	{
		@Override
		public int compare(BaseTable object1, BaseTable object2)
		{
			return Integer.parseInt(object1.getTableNumber())
					- Integer.parseInt(object2.getTableNumber());
		}
	};
	
	public Comparator<BaseTable> nameComparator = new Comparator<BaseTable>()
	{
		@Override
		public int compare(BaseTable object1, BaseTable object2)
		{
			// Looks up each owner's player through the shared TCPClient's data provider and
			// compares the names with case-sensitive String.compareTo.
			return TCPClient.getSharedClient().getDataProvider().getPlayer(object1.getOwner()).getName().compareTo(
					TCPClient.getSharedClient().getDataProvider().getPlayer(object2.getOwner()).getName());
		}
	};
	
	public Comparator<BaseTable> rateComparator = new Comparator<BaseTable>()
	{
		@Override
		public int compare(BaseTable object1, BaseTable object2)
		{
			// Uses the difference of the owners' ratings: 1500 against 1620 gives -120, so the
			// lower rating comes first in ascending order.
			return TCPClient.getSharedClient().getDataProvider().getPlayer(object1.getOwner()).getRating()
					- TCPClient.getSharedClient().getDataProvider().getPlayer(object2.getOwner()).getRating();
		}
	};
	
	public Comparator<BaseTable> matchComparator = new Comparator<BaseTable>()
	{
		@Override
		public int compare(BaseTable object1, BaseTable object2)
		{
			// The match, ticket and ladder columns compare each row's display strings in
			// String.compareTo order.
			return	 object1.getMatchString().compareTo(object2.getMatchString());
		}
	};
	
	public Comparator<BaseTable> ticketsComparator = new Comparator<BaseTable>()
	{
		@Override
		public int compare(BaseTable object1, BaseTable object2)
		{
			return object1.getTicketString().compareTo(object2.getTicketString());
		}
	};
	
	public Comparator<BaseTable> ladderComparator = new Comparator<BaseTable>()
	{
		@Override
		public int compare(BaseTable object1, BaseTable object2)
		{
			return object1.getLadderString().compareTo(object2.getLadderString());
		}
	};
}
