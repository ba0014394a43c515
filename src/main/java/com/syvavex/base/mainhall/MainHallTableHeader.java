/*
 * Sorts the main hall's table list from a row of column headers and reports the sort in force to
 * the SortedTable that holds it. Each header view carries its comparator as a view tag, so one
 * shared click listener serves every column. The listener flips a single direction flag, picks the
 * tagged comparator or its reverse, and sorts the adapter given through setAdapter. Rating columns
 * compare text ratings as numbers, with an empty seat ranked below any rating.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.utils.SortedTable;
import com.sebbia.utils.ReverseComparator;

import java.util.Comparator;

/**
 * Header row of the main hall table list. Each column header is tagged with its comparator; a
 * click sorts the adapter by it, alternating between ascending and descending order.
 */
public class MainHallTableHeader extends LinearLayout implements SortedTable.ISortedTable<BaseTable>
{
    TextView tableIdHeader, whiteNameHeader, whiteRateHeader, blackNameHeader, blackRateHeader,
    matchHeader, ticketsHeader;
    MainHallActivity.Adapter adapter;
    Comparator<? super BaseTable> comparator;
    /**
     * Starts true, so the first click flips it to false and sorts in ascending order.
     */
    boolean reverse = true;

    public MainHallTableHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Table number order until the first header click.
        comparator = tableComparator;
    }

    @Override
    public void setAdapter(Adapter listAdapter)
    {
        // Only a MainHallActivity.Adapter is accepted; passing any other adapter fails this cast.
        this.adapter = (MainHallActivity.Adapter) listAdapter;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        tableIdHeader = (TextView) findViewById(R.id.table_id_header);
        whiteNameHeader = (TextView) findViewById(R.id.white_name_header);
        whiteRateHeader = (TextView) findViewById(R.id.white_rate_header);
        blackNameHeader = (TextView) findViewById(R.id.black_name_header);
        blackRateHeader = (TextView) findViewById(R.id.black_rate_header);
        matchHeader = (TextView) findViewById(R.id.row_match_header);
        ticketsHeader = (TextView) findViewById(R.id.row_tickets_header);

        tableIdHeader.setOnClickListener(headerListener);
        tableIdHeader.setTag(tableComparator);

        whiteNameHeader.setOnClickListener(headerListener);
        whiteNameHeader.setTag(whiteNameComparator);

        whiteRateHeader.setOnClickListener(headerListener);
        whiteRateHeader.setTag(whiteRateComparator);

        blackNameHeader.setOnClickListener(headerListener);
        blackNameHeader.setTag(blackNameComparator);

        blackRateHeader.setOnClickListener(headerListener);
        blackRateHeader.setTag(blackRateComparator);

        matchHeader.setOnClickListener(headerListener);
        matchHeader.setTag(matchComparator);

        ticketsHeader.setOnClickListener(headerListener);
        ticketsHeader.setTag(ticketsComparator);
    }

    @Override
    public Comparator<? super BaseTable> getHeader()
    {
        // Before any click this returns tableComparator, so a caller that sorts again after a
        // reload gets table-id order even if no header was clicked.
        return comparator;
    }

    // One flag is shared by all columns, so each click flips the order.
    private final OnClickListener headerListener = new OnClickListener()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v)
        {
            // Example: a first click on the white rating sets the flag to false and sorts ratings
            // ascending. A following click on black name sets it to true and sorts names
            // descending, because the flag is not kept per column.
            reverse = !reverse;
            if (!reverse)
                comparator = (Comparator<BaseTable>) v.getTag();
            else
                comparator = new ReverseComparator<BaseTable>((Comparator<BaseTable>) v.getTag());

            // The adapter is null until setAdapter is called; a click before that only changes the
            // comparator used by later sorts.
            if (adapter != null)
                adapter.sort(comparator);
        }
    };

    /**
     * An empty seat shows no rating and sorts below every rating.
     */
    private static int rating(String rating)
    {
        // Example: ratings "1500" and "" give 1500 - (-1) = 1501, so in ascending order the empty
        // seat comes before the rated one.
        return TextUtils.isEmpty(rating) ? -1 : Integer.parseInt(rating);
    }

    public final Comparator<BaseTable> tableComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable lhs, BaseTable rhs)
        {
            // Orders by the numeric table id, not by the table-number text shown in the row.
            return lhs.getTid() - rhs.getTid();
        }
    };

    public final Comparator<BaseTable> whiteNameComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable lhs, BaseTable rhs)
        {
            // Case is ignored, so "anna" and "Anna" compare equal.
            return lhs.getWhitePlayerName().compareToIgnoreCase(rhs.getWhitePlayerName());
        }
    };

    public final Comparator<BaseTable> whiteRateComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable lhs, BaseTable rhs)
        {
            return rating(lhs.getWhitePlayerRating()) - rating(rhs.getWhitePlayerRating());
        }
    };

    public final Comparator<BaseTable> blackNameComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable lhs, BaseTable rhs)
        {
            return lhs.getBlackPlayerName().compareToIgnoreCase(rhs.getBlackPlayerName());
        }
    };

    public final Comparator<BaseTable> blackRateComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable lhs, BaseTable rhs)
        {
            return rating(lhs.getBlackPlayerRating()) - rating(rhs.getBlackPlayerRating());
        }
    };

    public final Comparator<BaseTable> matchComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable lhs, BaseTable rhs)
        {
            // Plain, case-sensitive text order, unlike the two name columns.
            return lhs.getMatchString().compareTo(rhs.getMatchString());
        }
    };

    // By the fee itself, in half tickets, rather than by its text.
    public final Comparator<BaseTable> ticketsComparator = new Comparator<BaseTable>()
    {
        @Override
        public int compare(BaseTable lhs, BaseTable rhs)
        {
            return lhs.getOpt().cost - rhs.getOpt().cost;
        }
    };
}
