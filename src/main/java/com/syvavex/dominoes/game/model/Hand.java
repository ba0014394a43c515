package com.syvavex.dominoes.game.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The bones of a player, or of the boneyard, in the order they came. Bones the client may not
 * see are held as unknown ("##") bones.
 */
public class Hand implements Iterable<Bone> {
	private final List<Bone> bones = new ArrayList<Bone>();

	public void clear() {
		bones.clear();
	}

	public void addBones(List<Bone> newBones) {
		bones.addAll(newBones);
	}

	/**
	 * Adds n unknown bones to what the hand holds.
	 */
	public void fillWithUnknownBones(int n) {
		for (int i = 0; i < n; i++) {
			bones.add(new Bone(Bone.UNKNOWN));
		}
	}

	public int getBonesCount() {
		return bones.size();
	}

	public boolean isEmpty() {
		return bones.isEmpty();
	}

	/**
	 * True when the hand holds a bone the client cannot see.
	 */
	public boolean isUnknown() {
		for (Bone bone : bones) {
			if (bone.isUnknown())
				return true;
		}
		return false;
	}

	/**
	 * The highest double if the hand has one, else the bone with the most pips (of two such
	 * bones, the one with the higher half); null when no bone is known.
	 */
	public Bone getMaxBone() {
		Bone max = null;
		for (Bone bone : bones) {
			if (bone.isUnknown())
				continue;
			if (max == null || isHigher(bone, max))
				max = bone;
		}
		return max;
	}

	private static boolean isHigher(Bone a, Bone b) {
		if (a.isDouble() != b.isDouble())
			return a.isDouble();
		if (a.getPipsSum() != b.getPipsSum())
			return a.getPipsSum() > b.getPipsSum();
		return a.getBottomPips() > b.getBottomPips();
	}

	public int getPipsSum() {
		int sum = 0;
		for (Bone bone : bones) {
			sum += bone.getPipsSum();
		}
		return sum;
	}

	/**
	 * Takes the last bone, or gives null when the hand is empty.
	 */
	public Bone takeAnyBone() {
		return bones.isEmpty() ? null : bones.remove(bones.size() - 1);
	}

	public void putBone(Bone bone) {
		bones.add(bone);
	}

	/**
	 * Takes the given bone; a hand the client cannot see gives up one of its unknown bones
	 * instead.
	 */
	public Bone takeBone(Bone bone) {
		int i = bones.indexOf(bone);
		if (i < 0)
			i = bones.indexOf(new Bone(Bone.UNKNOWN));
		if (i < 0)
			throw new IllegalStateException("No " + bone + " in " + this);
		return bones.remove(i);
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
