/*
 * Exercises lobby, private and table chat, slash commands, the player info screen and invitations,
 * with alice in the app and bob and dave as RawClient connections to the same server. Before each
 * test, the static throttle fields of both chat screens are reset by reflection, alice logs in,
 * and the test waits until DataProvider lists bob. Sent lines are checked on bob's and dave's
 * connections; shown lines are checked by drawing the rows of the chat lists.
 */
package com.syvavex.base.chat;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.type;
import static com.syvavex.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.AppDriver;
import com.syvavex.base.R;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.host.AppTestRunner;
import com.syvavex.host.RawClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ChatTest {
    private final List<RawClient> others = new ArrayList<RawClient>();
    private AppDriver app;
    private MainHallActivity hall;
    private RawClient bob;

    /** The chat screens throttle sending and inviting in static fields: each test starts as a fresh app would. */
    @Before
    public void logIn() throws Exception {
        for (Class<?> screen : new Class<?>[] {ChatActivity.class, ChatPlayerInfoActivity.class}) {
            for (String name : new String[] {"sendMessageLastUse", "sendMessageUseCount", "inviteLastUse", "inviteUseCount"}) {
                Field field = screen.getDeclaredField(name);
                field.setAccessible(true);
                // int fields get an Integer 0 and every other field gets a Double 0.0, so each
                // listed field must be an int or a double for set to accept the value.
                field.set(null, field.getType() == int.class ? (Object) 0 : (Object) 0.0);
            }
        }
        app = new AppDriver();
        hall = app.logIn("alice", "secret");
        bob = other("bob");
        // Tests use bob.pid at once, so his player must be in DataProvider first.
        waitUntil("bob in the lobby", () -> data().getPlayer(bob.pid) != null);
    }

    @After
    public void disconnect() {
        for (RawClient other : others) {
            other.close();
        }
        AppDriver.disconnect();
    }

    private RawClient other(String login) throws Exception {
        RawClient client = new RawClient(login);
        others.add(client);
        return client;
    }

    private static DataProvider data() {
        return TCPClient.getSharedClient().getDataProvider();
    }

    private ChatActivity openChat() {
        click(hall, R.id.chatButton);
        // waitForStarted returns the intent the click launched, and AppDriver.start builds the
        // screen from it.
        return AppDriver.start(ChatActivity.class, AppDriver.waitForStarted(ChatActivity.class));
    }

    /** Types and sends a line in the next second of the wall clock: the screens take one a second. */
    private static void send(Activity chat, String line) {
        long second = System.currentTimeMillis() / 1000;
        // Example: called at 12.400 s on the clock, second is 12 and the wait ends at 13.000 s, so
        // two calls in a row never fall in the same second.
        waitUntil("the next second", () -> System.currentTimeMillis() / 1000 > second);
        type(chat, R.id.messageText, line);
        click(chat, R.id.sendMessageButton);
    }

    /** Whether the chat list with this id shows a line (as its row draws it) that contains the text. */
    private static boolean shows(Activity screen, int listId, String text) {
        ListView list = (ListView) screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh with no recycled view and read as TextViews, so the match
            // covers the text as drawn, prefix included.
            if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps this player's row (-1: the "everyone" row) in the chat's player list and returns the row as it is drawn then. */
    private static View selectPlayer(ChatActivity chat, int pid) {
        ListView players = (ListView) chat.findViewById(R.id.listView);
        int[] at = {-1};
        waitUntil("player " + pid + " in the list", () -> {
            for (int i = 0; i < players.getAdapter().getCount(); i++) {
                Player p = (Player) players.getAdapter().getItem(i);
                // A null item is the everyone row; if several rows match, the last matching index
                // wins.
                if (p == null ? pid == -1 : p.getPid() == pid) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        players.performItemClick(players.getAdapter().getView(at[0], null, players), at[0], at[0]);
        // The row is rebuilt after the click so it reflects the selection, for example the info
        // icon that openInfo taps.
        return players.getAdapter().getView(at[0], null, players);
    }

    private ChatPlayerInfoActivity openInfo(ChatActivity chat, int pid) {
        selectPlayer(chat, pid).findViewById(R.id.moreInfoIcon).performClick();
        Intent intent = AppDriver.waitForStarted(ChatPlayerInfoActivity.class);
        return AppDriver.start(ChatPlayerInfoActivity.class, intent);
    }

    @Test
    public void aLobbyMessageReachesTheOthersAndTheirAnswerShowsInTheChatAndTheMiniChat() throws Exception {
        ChatActivity chat = openChat();
        send(chat, "hello bob");
        // awaitChat returns the next line of that kind that bob receives.
        assertEquals("hello bob", bob.awaitChat(RawClient.MSG_ALL));

        bob.chat(RawClient.MSG_ALL, -1, "hi alice");
        waitUntil("the answer", () -> shows(chat, R.id.messageList, "bob> All: hi alice"));
        waitUntil("the mini chat", () -> shows(hall, R.id.miniChatView, "bob> All: hi alice"));
    }

    @Test
    public void aPrivateMessageReachesThatPlayerOnlyAndTheReplyShowsInThePrivateChat() throws Exception {
        RawClient dave = other("dave");
        ChatActivity chat = openChat();
        selectPlayer(chat, bob.pid);
        send(chat, "just for bob");
        assertEquals("just for bob", bob.awaitChat(RawClient.MSG_INDIV));
        waitUntil("the echo", () -> shows(chat, R.id.messageList, "alice: just for bob"));
        // dave, connected before the send, received no private line.
        assertEquals(List.of(), dave.chats(RawClient.MSG_INDIV));

        ChatPlayerInfoActivity info = openInfo(chat, bob.pid);
        // bob addresses this line with alice's pid; the info screen's mini chat must show it
        // beside her earlier private line.
        bob.chat(data().getCurrentPlayer().getPid(), -1, "thanks alice");
        waitUntil("the reply", () -> shows(info, R.id.miniChatView, "bob: thanks alice"));
        assertTrue(shows(info, R.id.miniChatView, "alice: just for bob"));

        send(info, "you are welcome");
        assertEquals("you are welcome", bob.awaitChat(RawClient.MSG_INDIV));
        assertEquals(List.of(), dave.chats(RawClient.MSG_INDIV));
    }

    @Test
    public void theTableChatReachesTheTableAndShowsItsAnswer() throws Exception {
        data().joinTable(hall, 2, TCPClient.JoinMode.PLAY, false);
        bob.joinTable(2, RawClient.JOIN_PLAY);
        // Both players must be playing and the game tab must be current before its chat button is
        // used.
        waitUntil("both at the table", () -> data().getTable(2).isAllPlaying() && app.currentTab() instanceof BaseGameActivity);
        ((BaseGameActivity) app.currentTab()).onChatButtonClick(null);
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.waitForStarted(ChatActivity.class));
        send(chat, "good luck");
        assertEquals("good luck", bob.awaitChat(RawClient.MSG_TABLE));
        bob.chat(RawClient.MSG_TABLE, 2, "you too");
        // Table rows carry two spaces after the name, where lobby rows show the All label.
        waitUntil("the answer", () -> shows(chat, R.id.messageList, "bob>  you too"));
    }

    @Test
    public void aSlashCommandGoesAsACommand() throws Exception {
        ChatActivity chat = openChat();
        send(chat, "/mute bob");
        waitUntil("bob muted", () -> data().getPlayer(bob.pid).isMuted());
        bob.chat(RawClient.MSG_ALL, -1, "can you hear me");
        // bob's join is sent after his line, so once alice sees him at a table, the muted line has
        // also arrived; one more second is run before checking that it never showed.
        bob.joinTable(1, RawClient.JOIN_PLAY); // arrives after the line
        waitUntil("bob at table 2", () -> data().getPlayer(bob.pid).getTable() != null);
        AppDriver.run(1000);
        assertFalse(shows(chat, R.id.messageList, "can you hear me"));
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        ChatActivity chat = openChat();
        send(chat, "");
        send(chat, "after the empty one");
        // The first line bob receives is the second one, so the empty send produced nothing.
        assertEquals("after the empty one", bob.awaitChat(RawClient.MSG_ALL));
    }

    @Test
    public void theInfoScreenShowsTheStatisticsTheServerSentAndJoinsThePlayersTable() throws Exception {
        bob.joinTable(1, RawClient.JOIN_PLAY);
        waitUntil("bob at table 2", () -> data().getPlayer(bob.pid) != null && data().getPlayer(bob.pid).getTable() != null);
        ChatPlayerInfoActivity info = openInfo(openChat(), bob.pid);
        // The statistics arrive from the server after the screen opens, so the test waits for them
        // and for the country text.
        waitUntil("the statistics", () -> data().getPlayer(bob.pid).getStatistics() != null && text(info, R.id.country).length() > 0);
        assertEquals("bob", text(info, R.id.login));
        assertEquals("1500", text(info, R.id.rating));
        assertEquals("1500", text(info, R.id.maxRating));
        assertEquals("0", text(info, R.id.totalGames));
        assertEquals("0", text(info, R.id.won));
        assertEquals("Canada", text(info, R.id.country));
        assertEquals("Table 2 waiting", text(info, R.id.status));
        assertEquals(View.VISIBLE, info.findViewById(R.id.joinButton).getVisibility());

        click(info, R.id.joinButton);
        waitUntil("the seat", () -> data().getMyTable() == data().getTable(1));
        // Two messages with code 0x05 for table 1 arrive at bob; the first byte of the first one
        // is 0 and of the next one 1.
        DataInputStream seat = bob.awaitTable(0x05, 1);
        assertEquals(0, seat.readByte()); // bob's own
        seat = bob.awaitTable(0x05, 1);
        assertEquals(1, seat.readByte());
    }

    @Test
    public void anInvitationFromTheChatReachesTheInvitedPlayer() throws Exception {
        data().joinTable(hall, 2, TCPClient.JoinMode.PLAY, false);
        waitUntil("the table", () -> data().getMyTable() == data().getTable(2));
        ChatActivity chat = openChat();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.inviteButton).getVisibility());
        // Not oneself, but everyone again after that.
        selectPlayer(chat, data().getCurrentPlayer().getPid());
        assertFalse(chat.findViewById(R.id.inviteButton).isEnabled());
        selectPlayer(chat, -1);
        assertTrue(chat.findViewById(R.id.inviteButton).isEnabled());
        selectPlayer(chat, bob.pid);
        click(chat, R.id.inviteButton);

        // bob receives a 0x17 message whose first byte is INVITE_IND and whose next short is the
        // table id 2.
        DataInputStream invite = bob.await(0x17);
        assertEquals(RawClient.INVITE_IND, invite.readByte());
        assertEquals(2, invite.readShort());
        boolean sent = false;
        for (ChatLine line : data().getTable(2).getMessages()) {
            // |= runs over all lines, so the check passes if any table line contains the sent
            // text.
            sent |= line.text.toString().contains(chat.getString(R.string.TABLE_INVITATION_SENT));
        }
        assertTrue(sent);
    }
}
