/*
 * Binds one hall table to a row's text cells. The cells are found once, when the row is inflated,
 * and setRowItem fills them from the table's display strings; ratings arrive as text, so an empty
 * seat simply shows empty cells.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;

/**
 * One table of the main hall list: number, both seated players with their ratings, match, fee and
 * ladder mark.
 */
public class MainHallRow extends LinearLayout
{
    private TextView tableId;
    private TextView whiteName;
    private TextView whiteRate;
    private TextView blackName;
    private TextView blackRate;
    private TextView match;
    private TextView tickets;
    private TextView ladder;

    public MainHallRow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Lookups happen only here, so setRowItem must not be called on a row before it has been
        // inflated; until then these fields are null.
        tableId = (TextView) findViewById(R.id.table_id);
        whiteName = (TextView) findViewById(R.id.white_name);
        whiteRate = (TextView) findViewById(R.id.white_rate);
        blackName = (TextView) findViewById(R.id.black_name);
        blackRate = (TextView) findViewById(R.id.black_rate);
        match = (TextView) findViewById(R.id.row_match);
        tickets = (TextView) findViewById(R.id.row_tickets);
        ladder = (TextView) findViewById(R.id.ladder);
    }

    public void setRowItem(BaseTable table)
    {
        tableId.setText(table.getTableNumber());
        whiteName.setText(table.getWhitePlayerName());
        whiteRate.setText(table.getWhitePlayerRating());
        blackName.setText(table.getBlackPlayerName());
        blackRate.setText(table.getBlackPlayerRating());
        match.setText(table.getMatchString());
        tickets.setText(table.getTicketString());
        ladder.setText(table.getLadderString());
    }
}
