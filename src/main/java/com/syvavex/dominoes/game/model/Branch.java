package com.syvavex.dominoes.game.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One arm of the line of play, its bones in the order they lie from the spinner outward. Bone 0
 * of the left branch is the spinner itself (the first bone on the table, or the double moved
 * there); the other branches start next to it. The spinner half an arm starts from is passed
 * in as spinnerPips.
 */
public class Branch implements Iterable<Bone> {
	private final List<Bone> bones = new ArrayList<Bone>();
	private boolean isLeftBranch;

	public Branch() {
	}

	public Branch(List<Bone> bones) {
		this.bones.addAll(bones);
	}

	public void setIsLeftBranch(boolean isLeftBranch) {
		this.isLeftBranch = isLeftBranch;
	}

	public boolean isEmpty() {
		return bones.isEmpty();
	}

	public int getBonesCount() {
		return bones.size();
	}

	public Bone getBone(int index) {
		return bones.get(index);
	}

	public Bone getFirstBone() {
		return bones.isEmpty() ? null : bones.get(0);
	}

	public Bone getLastBone() {
		return bones.isEmpty() ? null : bones.get(bones.size() - 1);
	}

	/**
	 * Adds the bone at the open end.
	 */
	public void putBone(Bone bone) {
		bones.add(bone);
	}

	public void clear() {
		bones.clear();
	}

	/**
	 * True when the bone has a half equal to the open end. An empty branch is open at
	 * spinnerPips; the empty left branch (an empty table) takes any bone.
	 */
	public boolean canPutBone(Bone bone, int spinnerPips) {
		if (bones.isEmpty())
			return isLeftBranch || bone.hasPips(spinnerPips);
		return bone.hasPips(getOpenPips(bones.size() - 1, spinnerPips));
	}

	/**
	 * The half of bone index that faces outward, found by walking the chain from spinnerPips.
	 * On the left branch bone 0 is the spinner, whose outward half is spinnerPips itself.
	 */
	public int getOpenPips(int index, int spinnerPips) {
		int open = spinnerPips;
		for (int i = isLeftBranch ? 1 : 0; i <= index; i++) {
			open = bones.get(i).getOtherPips(open);
		}
		return open;
	}

	/**
	 * What this arm adds to the count of the open ends: its open half, both halves when the end
	 * is a double. withSpinnerOtherSide (left branch only; set while the right branch is empty)
	 * also counts the spinner's other half, both halves for a double spinner; a spinner alone on
	 * the table then counts its pips once.
	 */
	public int pipsSum(boolean withSpinnerOtherSide, int spinnerPips) {
		if (bones.isEmpty())
			return 0;
		Bone last = getLastBone();
		int open = getOpenPips(bones.size() - 1, spinnerPips);
		int sum = last.isDouble() ? 2 * open : open;
		if (isLeftBranch && withSpinnerOtherSide) {
			Bone spinner = bones.get(0);
			if (bones.size() == 1) {
				sum = spinner.getPipsSum();
			} else {
				int other = spinner.getOtherPips(spinnerPips);
				sum += spinner.isDouble() ? 2 * other : other;
			}
		}
		return sum;
	}

	@Override
	public Iterator<Bone> iterator() {
		return bones.iterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Bone bone : bones) {
			sb.append(bone.toString());
		}
		return sb.toString();
	}
}
