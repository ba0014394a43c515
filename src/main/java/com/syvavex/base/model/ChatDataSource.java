package com.syvavex.base.model;

import java.util.List;

/**
 * A chat room: its players and its lines. Each version grows whenever its list changes.
 */
public interface ChatDataSource {
    int getPlayersListVersion();

    List<Player> getPlayersList();

    int getMessagesListVersion();

    List<ChatLine> getMessages();

    String getChatTitle();

    int getChatTableId();
}
