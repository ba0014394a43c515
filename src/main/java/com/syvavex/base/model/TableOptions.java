/*
 * Holds one game table's settings, either built with the nested Builder, copied from another
 * instance, or read from a binary stream. writeToStream writes the same fields in the same order
 * that the stream constructor reads them, so the two must change together. The Sign rule flags are
 * packed into one int mask: getSign reads it, and the Builder's setSign and setSigns change it
 * before create hands it to the private constructor.
 */
package com.syvavex.base.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class TableOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public final boolean inviteOnly;
    public final int timeGame;

    public final int timeGameAdd;
    public final int timePerMove;
    public final boolean ratingGame;
    public final int cost;
    /**
     * Always 0 when made through the Builder; the copy and stream constructors keep whatever value
     * they are given.
     */
    public final int reserved1;
    public final int gameColor;
    public final int maxPoints;
    public final int minPoints;
    public final boolean withTime;
    public final boolean withTimePerMove;
    public final boolean ladder;
    public final boolean noWatchers;

    // Table rule flags, combined into a bit mask
    public enum Sign {
        NOTAKEB (0x0001),
        LOSDEAL (0x0002),
        SPIN 	(0x0004),
        DBL1 	(0x0008),
		DOM9 	(0x0010),
		TOPMLD 	(0x0020),
		FROZ 	(0x0040),
		FROZ2 	(0x0080),
		RED3 	(0x0100),
		WILD  	(0x0200),
		BANK    (0x0400),
        MANUAL  (0x0800),
        DISCARD	(0x1000),
        SANDBAG	(0x2000)
        ;

        /**
         * Each constant holds its own single bit, so flags can be OR-ed into one mask without
         * overlapping.
         */
        private int value;

        Sign(int val) {
            value = val;
        }

    }

    /**
     * Masks the stored bits with this flag's bit. For example, with signs 0x304C, SPIN (0x0004)
     * gives 0x0004, so true, and WILD (0x0200) gives 0, so false.
     */
    public boolean getSign(Sign sign) {
        return (signs & sign.value) > 0;
    }

    private final int signs;

    /**
     * Reached only through Builder.create; reserved1 is set to 0 here rather than taken from the
     * builder.
     */
    private TableOptions(boolean inviteOnly, int timeGame, int timeGameAdd, int timePerMove, boolean ratingGame,
                         int cost, int gameColor, int maxPoints, int minPoints, boolean withTime, boolean optSet,
                         boolean withTimePerMove, boolean ladder, boolean noWatchers, int signs) {
        this.inviteOnly = inviteOnly;
        this.timeGame = timeGame;
        this.timeGameAdd = timeGameAdd;
        this.timePerMove = timePerMove;
        this.ratingGame = ratingGame;
        this.cost = cost;
        this.gameColor = gameColor;
        this.maxPoints = maxPoints;
        this.minPoints = minPoints;
        this.withTime = withTime;
        this.withTimePerMove = withTimePerMove;
        this.ladder = ladder;
        this.noWatchers = noWatchers;
        this.signs = signs;
        reserved1 = 0;
    }

    /**
     * Copies every field one by one, reserved1 and the sign mask included.
     */
    public TableOptions(TableOptions other) {
        this.inviteOnly = other.inviteOnly;
        this.timeGame = other.timeGame;
        this.timeGameAdd = other.timeGameAdd;
        this.timePerMove = other.timePerMove;
        this.ratingGame = other.ratingGame;
        this.cost = other.cost;
        this.reserved1 = other.reserved1;
        this.gameColor = other.gameColor;
        this.maxPoints = other.maxPoints;
        this.minPoints = other.minPoints;
        this.withTime = other.withTime;
        this.withTimePerMove = other.withTimePerMove;
        this.ladder = other.ladder;
        this.noWatchers = other.noWatchers;
        this.signs = other.signs;
    }

	/**
	 * Reads 26 bytes in a fixed order: six booleans of one byte each, eight shorts of two bytes
	 * each, then the four-byte sign mask. Each short is sign-extended, so stored values range from
	 * -32768 to 32767.
	 */
	public TableOptions(DataInputStream stream) throws IOException {
		inviteOnly = stream.readBoolean();
		timeGame = stream.readShort();
		timeGameAdd = stream.readShort();
		ratingGame = stream.readBoolean();
		cost = stream.readShort();
		reserved1 = stream.readShort();
		gameColor = stream.readShort();
		withTime = stream.readBoolean();
		// timePerMove comes after withTime in the stream, not where it is declared; the writer
		// uses the same place.
		timePerMove = stream.readShort();
		withTimePerMove = stream.readBoolean();
		maxPoints = stream.readShort();
		minPoints = stream.readShort();
		ladder = stream.readBoolean();
		noWatchers = stream.readBoolean();
        signs = stream.readInt();
	}

	/**
	 * writeShort keeps only the low 16 bits, so an int field outside the short range comes back
	 * changed after a round trip. For example, 70000 is read back as 4464.
	 */
	public void writeToStream(DataOutputStream ostream) throws IOException {
		ostream.writeBoolean(inviteOnly);
		ostream.writeShort(timeGame);
		ostream.writeShort(timeGameAdd);
		ostream.writeBoolean(ratingGame);
		ostream.writeShort(cost);
		ostream.writeShort(reserved1);
		ostream.writeShort(gameColor);
		ostream.writeBoolean(withTime);
		ostream.writeShort(timePerMove);
        ostream.writeBoolean(withTimePerMove);
        ostream.writeShort(maxPoints);
        ostream.writeShort(minPoints);
        ostream.writeBoolean(ladder);
        ostream.writeBoolean(noWatchers);
        ostream.writeInt(signs);
	}

    /**
     * Appends a suffix chosen from minPoints: maxPoints 5 with minPoints -1 gives "5pt./Cr",
     * maxPoints 1 with minPoints -1 gives "1pt.", and minPoints 0 gives "5pt./noDbl" for maxPoints
     * 5.
     */
    public String tableScore() {
        return String.format("%dpt.%s", maxPoints, minPoints == -1 && maxPoints != 1? "/Cr": (minPoints == 0 ? "/noDbl" : ""));
    }

    /**
     * Mutable holder of pending settings. The setters return this so they can be chained, and
     * create copies the current values, so one builder can produce several instances.
     */
    public static class Builder {
        boolean inviteOnly;
        int timeGame;
        int timeGameAdd;
        int timePerMove;
        boolean ratingGame;
        int cost;
        int reserved1;
        int gameColor;
        int maxPoints;
        int minPoints;
        boolean withTime;
        boolean optSet;
        boolean withTimePerMove;
        boolean ladder;
        boolean noWatchers;
        /**
         * The default mask is SPIN|DBL1|FROZ|DISCARD|SANDBAG, which is 0x304C.
         */
        private int signs = TableOptions.Sign.SPIN.value | Sign.DBL1.value | Sign.DISCARD.value | Sign.SANDBAG.value | Sign.FROZ.value;;

        public Builder() {
			inviteOnly = false;
			timeGame = 5;
			timeGameAdd = 0;
			timePerMove = 300;
			ratingGame = true;
			cost = 0;
			gameColor = 1;

			maxPoints = 1 ;
			minPoints = 1;
			
			withTime = false;
			withTimePerMove = true;
			ladder = false;
			noWatchers = false;
		}

        public boolean isInviteOnly() {
            return inviteOnly;
        }

        public int getTimeGame() {
            return timeGame;
        }

        public int getTimeGameAdd() {
            return timeGameAdd;
        }

        public int getTimePerMove() {
            return timePerMove;
        }

        public boolean isRatingGame() {
            return ratingGame;
        }

        public int getCost() {
            return cost;
        }

        public int getGameColor() {
            return gameColor;
        }

        public int getMaxPoints() {
            return maxPoints;
        }

        public int getMinPoints() {
            return minPoints;
        }

        public boolean isWithTime() {
            return withTime;
        }

        public boolean isWithTimePerMove() {
            return withTimePerMove;
        }

        public boolean isLadder() {
            return ladder;
        }

        public boolean isNoWatchers() {
            return noWatchers;
        }

        public int getSigns() {
            return signs;
        }

        public Builder setInviteOnly(boolean inviteOnly) {
            this.inviteOnly = inviteOnly;
            return this;
        }

        public Builder setTimeGame(int timeGame) {
            this.timeGame = timeGame;
            return this;
        }

        public Builder setTimeGameAdd(int timeGameAdd) {
            this.timeGameAdd = timeGameAdd;
            return this;
        }

        public Builder setTimePerMove(int timePerMove) {
            this.timePerMove = timePerMove;
            return this;
        }

        public Builder setRatingGame(boolean ratingGame) {
            this.ratingGame = ratingGame;
            return this;
        }

        public Builder setCost(int cost) {
            this.cost = cost;
            return this;
        }

        public Builder setGameColor(int gameColor) {
            this.gameColor = gameColor;
            return this;
        }

        public Builder setMaxPoints(int maxPoints) {
            this.maxPoints = maxPoints;
            return this;
        }

        public Builder setMinPoints(int minPoints) {
            this.minPoints = minPoints;
            return this;
        }

        public Builder setWithTime(boolean withTime) {
            this.withTime = withTime;
            return this;
        }

        public Builder setWithTimePerMove(boolean withTimePerMove) {
            this.withTimePerMove = withTimePerMove;
            return this;
        }

        public Builder setLadder(boolean ladder) {
            this.ladder = ladder;
            return this;
        }

        public Builder setNoWatchers(boolean noWatchers) {
            this.noWatchers = noWatchers;
            return this;
        }

        public Builder setSigns(int signs) {
            this.signs = signs;
            return this;
        }

        /**
         * Sets or clears one bit and leaves the others alone. For example, starting from the
         * default 0x304C, setSign(SPIN, false) gives 0x3048.
         */
        public Builder setSign(TableOptions.Sign sign, boolean val) {
            if (val)
                signs |= sign.value;
            else
                signs &= ~sign.value;
            return this;
        }

        public TableOptions create() {
            return new TableOptions(inviteOnly, timeGame, timeGameAdd, timePerMove, ratingGame, cost, gameColor,
                    maxPoints, minPoints, withTime, optSet, withTimePerMove, ladder, noWatchers, signs);
        }
    }
}
