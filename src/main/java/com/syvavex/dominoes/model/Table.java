/*
 * Adds dominoes readers on top of the base table's options and builds the short and long match
 * titles from the game type's title resource and the score limit.
 */
package com.syvavex.dominoes.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.model.TableOptions.Sign;
import com.syvavex.dominoes.Dominoes;
import com.syvavex.dominoes.R;

/**
 * A dominoes table. Its rules come from the table options: minPoints carries the game type,
 * maxPoints the score that ends the game, and the signs the variants.
 */
public class Table extends BaseTable {

    public Table(int tid, TableOptions opt) {
        super(tid, opt);
    }

    public Dominoes.GameType getGameType() {
        return Dominoes.GameType.fromVal(opt.minPoints);
    }

    public int getMaxScore() {
        return opt.maxPoints;
    }

    public boolean isForcedDouble() {
        return opt.getSign(Sign.DBL1);
    }

    public boolean hasSpinner() {
        return opt.getSign(Sign.SPIN);
    }

    public boolean isNineBone() {
        return opt.getSign(Sign.DOM9);
    }

    private String getGameTypeTitle() {
        Dominoes.GameType type = getGameType();
        // A null game type gives an empty title, so with maxPoints 100 getMatchString returns "
        // 100", with a leading blank.
        return type != null ? BaseApplication.getInstance().getString(type.titleRes) : "";
    }

    @Override
    public String getMatchString() {
        return getGameTypeTitle() + " " + opt.maxPoints;
    }

    @Override
    public String getMatchStringLong() {
        // The long title puts the score limit into the localized match-points format string and
        // joins it to the game type's title with a comma.
        return getGameTypeTitle() + ", " + String.format(BaseApplication.getInstance().getString(R.string.dominoes_match_points), opt.maxPoints);
    }
}
