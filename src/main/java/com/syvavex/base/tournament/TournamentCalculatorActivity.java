/*
 * Reads a Tournament from the starting intent, builds a small form in code and computes two prize
 * amounts when the button is pressed. calculate parses the typed count. On bad input it marks the
 * field and clears both results. Otherwise it scales the pool by each announced prize's share and
 * shows both amounts with two decimals.
 */
package com.syvavex.base.tournament;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;
import com.sebbia.utils.DIPConvertor;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Works out the prizes of a pending or running tournament (extra "tournament") for a number of
 * participants the user types. The pool is the participants' entry fees plus the tournament's
 * extra bonus, shared between 1st and 2nd place in the proportion of the tournament's announced
 * prizes. With no prizes announced yet the whole pool goes to 1st place. There is no layout for
 * this screen, so its views are built here.
 */
public class TournamentCalculatorActivity extends BaseActivity {
    private static final String INTENT_PARAM_TOURNAMENT = "tournament";

    private Tournament tournament;
    private EditText participantsEdit;
    private TextView firstPrizeView;
    private TextView secondPrizeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting intent must carry the tournament under this key; without it, building the
        // title line below fails.
        tournament = (Tournament) getIntent().getSerializableExtra(INTENT_PARAM_TOURNAMENT);

        // 10 dp of padding on each side, converted to pixels for setPadding.
        int padding = DIPConvertor.dptopx(10);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setTextSize(20);
        titleView.setText(tournament.getMobileName() + "\n" + tournament.getEntryFee());
        root.addView(titleView, wrap());

        participantsEdit = new EditText(this);
        // The number keyboard limits typing to digits; calculate still checks the value it gets.
        participantsEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        participantsEdit.setHint(R.string.tournament_participants);
        root.addView(participantsEdit, fill());

        Button calculateButton = new Button(this);
        calculateButton.setText(R.string.tournaments_calculate);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculate();
            }
        });
        root.addView(calculateButton, wrap());

        firstPrizeView = new TextView(this);
        firstPrizeView.setTextSize(18);
        root.addView(firstPrizeView, wrap());
        secondPrizeView = new TextView(this);
        secondPrizeView.setTextSize(18);
        root.addView(secondPrizeView, wrap());

        setContentView(root);
    }

    /**
     * Creates a new params object on each call, so no two views share one.
     */
    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void calculate() {
        int participants;
        try {
            participants = Integer.parseInt(participantsEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Empty or unparsable text, including a count too large for an int, takes the same
            // error path as a negative count.
            participants = -1;
        }
        if (participants < 0) {
            participantsEdit.setError(getString(R.string.tournament_participants));
            firstPrizeView.setText("");
            secondPrizeView.setText("");
            return;
        }

        // Zero participants is allowed; the pool is then just the extra bonus.
        BigDecimal pool = BigDecimal.valueOf(participants).multiply(BigDecimal.valueOf(tournament.getEntryFeeVal()))
                .add(tournament.getExtraBonus());
        BigDecimal first = tournament.getFirstPrizeValue();
        BigDecimal second = tournament.getSecondPrizeValue();
        BigDecimal announced = first.add(second);
        BigDecimal firstPrize;
        BigDecimal secondPrize;
        if (announced.signum() > 0) {
            // Rounded as Tournament rounds the announced prizes: 1st up, 2nd down.
            firstPrize = pool.multiply(first).divide(announced, 2, RoundingMode.UP);
            // Example: with a pool of 10 and announced prizes of 2 and 1, 20/3 rounds up to 6.67
            // and 10/3 rounds down to 3.33, which together make the full 10.00.
            secondPrize = pool.multiply(second).divide(announced, 2, RoundingMode.DOWN);
        } else {
            // Here setScale(2) only adds decimal places; for example, 50 becomes 50.00.
            firstPrize = pool.setScale(2);
            secondPrize = BigDecimal.ZERO.setScale(2);
        }
        firstPrizeView.setText(getString(R.string.tournaments_first) + " " + firstPrize.toPlainString());
        secondPrizeView.setText(getString(R.string.tournaments_second) + " " + secondPrize.toPlainString());
    }
}
