package com.syvavex.dominoes.game.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One bone. It is written on the wire as two digits, "35", or as "##" when it is hidden.
 * The pips are kept sorted, top the smaller and bottom the larger, so "53" and "35" are the
 * same bone and compare equal.
 */
public class Bone {
	static final String UNKNOWN = "##";

	private final int topPips;
	private final int bottomPips;
	private final boolean unknown;

	public Bone(String notation) {
		if (UNKNOWN.equals(notation)) {
			unknown = true;
			topPips = -1;
			bottomPips = -1;
		} else {
			if (notation.length() != 2)
				throw new IllegalArgumentException(notation);
			int a = Character.digit(notation.charAt(0), 10);
			int b = Character.digit(notation.charAt(1), 10);
			if (a < 0 || b < 0)
				throw new IllegalArgumentException(notation);
			unknown = false;
			topPips = Math.min(a, b);
			bottomPips = Math.max(a, b);
		}
	}

	/**
	 * Reads bones written one after another, "004550" or "####"; blanks are skipped, so a
	 * lone " " gives no bones.
	 */
	public static List<Bone> parseBones(String bones) {
		List<Bone> list = new ArrayList<Bone>();
		String s = bones.replace(" ", "");
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException(bones);
		for (int i = 0; i < s.length(); i += 2) {
			list.add(new Bone(s.substring(i, i + 2)));
		}
		return list;
	}

	public int getTopPips() {
		return topPips;
	}

	public int getBottomPips() {
		return bottomPips;
	}

	public boolean isDouble() {
		return !unknown && topPips == bottomPips;
	}

	public boolean isUnknown() {
		return unknown;
	}

	public int getPipsSum() {
		return unknown ? 0 : topPips + bottomPips;
	}

	/**
	 * The half that is left open when this bone is joined at pips; a double leaves the same.
	 */
	public int getOtherPips(int pips) {
		return topPips == pips ? bottomPips : topPips;
	}

	public boolean hasPips(int pips) {
		return !unknown && (topPips == pips || bottomPips == pips);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Bone))
			return false;
		Bone other = (Bone) o;
		return unknown == other.unknown && topPips == other.topPips
				&& bottomPips == other.bottomPips;
	}

	@Override
	public int hashCode() {
		return unknown ? -1 : topPips * 10 + bottomPips;
	}

	@Override
	public String toString() {
		return unknown ? UNKNOWN : "" + topPips + bottomPips;
	}
}
