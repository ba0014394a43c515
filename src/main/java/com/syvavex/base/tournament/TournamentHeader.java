/*
 * A section header for the tournament list whose title depends on the tournament status.
 * onFinishInflate finds the title view, and setStatus maps PENDING, STARTED and FINISHED to their
 * string resources.
 */
package com.syvavex.base.tournament;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

class TournamentHeader extends LinearLayout {

    private TextView titleView;

    public TournamentHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ParserError")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.titleView);
    }

    public void setStatus(final Tournament.Status tournamentStatus) {
        // The list adapter calls this for header rows. A status outside the three cases leaves the
        // text unchanged. Switching on a null enum throws NullPointerException.
        switch (tournamentStatus) {
            case PENDING:
                titleView.setText(R.string.tournaments_header_title_pending);
                break;
            case STARTED:
                titleView.setText(R.string.tournaments_header_title_started);
                break;
            case FINISHED:
                titleView.setText(R.string.tournaments_header_title_finished);
                break;
        }
    }
}
