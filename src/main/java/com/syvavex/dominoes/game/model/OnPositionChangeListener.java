package com.syvavex.dominoes.game.model;

/**
 * Hears how the bones move: a whole new position, a drawn bone, a placed bone and a deal.
 * The player's own placements are not reported here, the board shows those itself; the
 * player's own draw comes as onBoneRevealed once the server has shown the bone.
 */
public interface OnPositionChangeListener {
	void onSignificantPositionChange();

	void onBoneRevealed(Bone bone);

	void onBoneTakenFromBoneyard(Bone bone, boolean toMyHand);

	void onBonePlacedOnTable(Bone bone, boolean fromMyHand, GameState.Dir dir);

	void onDealRecieved();
}
