/*
 * Shows one tournament as a list row. onFinishInflate looks up the child views once, and
 * setTournament fills them from a Tournament and keeps it in a field for later calls. A finished
 * tournament shows the prize panel. A started or pending one shows the calculate button, which
 * opens TournamentCalculatorActivity with the stored tournament. refreshTime re-reads only the
 * starts-in text, so it needs an earlier setTournament call on the same cell.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

import java.math.BigDecimal;

class TournamentCell extends LinearLayout {

    private TextView startTimeView;
    private TextView nameView;
    private TextView pairingTypeView;
    private TextView entryFeeView;
    private TextView calculateButton;
    private ViewGroup prizesContainer;
    private TextView firstPrizeView;
    private TextView secondPrizeView;
    private TextView startsInView;
    /**
     * This is the tournament bound by the last setTournament call. The click listener reads this
     * field when the click happens, so a reused cell opens whatever tournament it currently shows.
     */
    private Tournament tournament;

    public TournamentCell(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The inflater has added the child views by this point, which is why the findViewById
        // lookups are done here and not in the constructor.
        super.onFinishInflate();
        startTimeView = (TextView) findViewById(R.id.startTimeView);
        nameView = (TextView) findViewById(R.id.nameView);
        pairingTypeView = (TextView) findViewById(R.id.pairingTypeView);
        entryFeeView = (TextView) findViewById(R.id.entryFeeView);
        calculateButton = (TextView) findViewById(R.id.calculateButton);
        prizesContainer = (ViewGroup) findViewById(R.id.prizesContainer);
        firstPrizeView = (TextView) findViewById(R.id.firstPrizeView);
        secondPrizeView = (TextView) findViewById(R.id.secondPrizeView);
        startsInView = (TextView) findViewById(R.id.startsInView);
        calculateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent i = new Intent(getContext(), TournamentCalculatorActivity.class);
                // The tournament goes in as an extra under the key "tournament".
                // TournamentDetailsActivity reads Tournament with getSerializableExtra, so it is
                // Serializable.
                i.putExtra("tournament", tournament);
                getContext().startActivity(i);
            }
        });
    }

    /**
     * Builds "prefix amount Tickets", with only the amount coloured red.
     * toPlainString avoids exponent form, so a BigDecimal of 1E+2 shows as "100".
     */
    private CharSequence textForPrize(final String prefix, final BigDecimal amount) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(prefix).append(" ");
        // start and end bracket only the amount. For example, prefix "1st:" gives start 5 (four
        // characters plus the space), and amount "100" gives end 8, so the span covers indices 5
        // to 7.
        final int start = builder.length();
        builder.append(amount.toPlainString());
        final int end = builder.length();
        // SPAN_EXCLUSIVE_EXCLUSIVE stops text appended at the span's end, here " Tickets", from
        // taking the red colour.
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(" Tickets");
        return builder;
    }

    public Tournament getTournament() {
        return tournament;
    }

    public void setTournament(final Tournament tournament) {
        this.tournament = tournament;
        startTimeView.setText(tournament.getStartTime());
        nameView.setText(tournament.getMobileName());
        pairingTypeView.setText(tournament.getPairingType().getTitle());
        entryFeeView.setText(tournament.getEntryFee());
        // Each branch sets the visibility of both the button and the prize panel, because a reused
        // cell may still show the previous tournament's layout. A status that matches none of the
        // three leaves both visibilities as they were.
        if (tournament.getStatus() == Tournament.Status.FINISHED) {
            calculateButton.setVisibility(View.GONE);
            prizesContainer.setVisibility(View.VISIBLE);
            firstPrizeView.setText(textForPrize("1st:", tournament.getFirstPrizeValue()));
            secondPrizeView.setText(textForPrize("2nd:", tournament.getSecondPrizeValue()));
        } else if (tournament.getStatus() == Tournament.Status.STARTED) {
            calculateButton.setVisibility(View.VISIBLE);
            prizesContainer.setVisibility(View.GONE);
        } else if (tournament.getStatus() == Tournament.Status.PENDING) {
            calculateButton.setVisibility(View.VISIBLE);
            prizesContainer.setVisibility(View.GONE);
        }
        startsInView.setText(tournament.getStartsIn());
    }

    /**
     * The list's one-second timer calls this for each visible cell, so only the countdown text
     * changes between full binds.
     */
    public void refreshTime() {
        startsInView.setText(tournament.getStartsIn());
    }
}
