/*
 * Callback that receives a game state's new status message text.
 */
package com.syvavex.base.game.model;

public interface OnStatusMessageChangedListener {
    public void onStatusMessageChanged(String newStatusMessage);
}
