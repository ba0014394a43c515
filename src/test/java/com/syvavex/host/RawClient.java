package com.syvavex.host;

import com.syvavex.AppDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import standin.Accounts;

/**
 * A second user: a raw socket client of the stand-in game server. Client packets go without a length, server
 * packets come as [u16 len][type][fields]; it answers ALIVE as the app does and keeps the other packets unread.
 */
public final class RawClient {
    public static final int JOIN_PLAY = 0, JOIN_WATCH = 1, JOIN_LEAVE = -2, MSG_ALL = -2, MSG_TABLE = -3, MSG_INDIV = -4, INVITE_IND = 1, INVITE_DECLINE = 2;
    public final int pid;
    private final Socket socket;
    private final DataOutputStream out;
    private final List<byte[]> unread = new ArrayList<byte[]>();

    public RawClient(String login) throws Exception {
        Accounts.Account account = Accounts.byLogin(login);
        Method start = Accounts.class.getDeclaredMethod("startSession", Accounts.Account.class);
        start.setAccessible(true);
        socket = new Socket("127.0.0.1", Accounts.GAME_PORT);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        send(new Packet(0x7F).b(0).utf(login).utf((String) start.invoke(null, account)));
        byte[] youAre = new byte[in.readUnsignedShort()];
        in.readFully(youAre);
        pid = ((youAre[1] & 0xFF) << 8) | (youAre[2] & 0xFF);
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        byte[] packet = new byte[in.readUnsignedShort()];
                        in.readFully(packet);
                        if (packet[0] == 0x1B && packet[1] == 1 && ((packet[2] & 0xFF) << 8 | (packet[3] & 0xFF)) == pid) {
                            send(new Packet(0x0E).b(1));
                        } else {
                            synchronized (unread) {
                                unread.add(packet);
                            }
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "raw-client-" + login);
        reader.setDaemon(true);
        reader.start();
    }

    /** A client-to-server packet: the type, then the fields. */
    private static final class Packet {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);

        Packet(int type) throws IOException {
            data.writeByte(type);
        }

        Packet b(int v) throws IOException {
            data.writeByte(v);
            return this;
        }

        Packet s(int v) throws IOException {
            data.writeShort(v);
            return this;
        }

        Packet utf(String v) throws IOException {
            data.writeUTF(v);
            return this;
        }
    }

    private synchronized void send(Packet p) throws IOException {
        out.write(p.bytes.toByteArray());
        out.flush();
    }

    public void joinTable(int tid, int mode) throws IOException {
        send(new Packet(0x02).s(tid).b(mode));
    }

    /** A table of this client's, Draw to 100 with 1 min a move; cost in half tickets. */
    public void createTable(boolean inviteOnly, boolean noWatchers, int cost) throws IOException {
        send(new Packet(0x03).s(-1).b(inviteOnly ? 1 : 0).s(5).s(0).b(cost > 0 ? 1 : 0).s(cost).s(0).s(1).b(0).s(60).b(1).s(100).s(1)
                .b(0).b(noWatchers ? 1 : 0).s(0).s(0x3048));
    }

    /** CP_PLAY: a TCPClient.PlayCommand at this table. */
    public void play(int cmd, int tid) throws IOException {
        send(new Packet(0x04).b(cmd).s(pid).s(tid));
    }

    /** CP_MOVE: a move as GameState writes it ("SL66", "PN##"), with no time used. */
    public void move(int tid, String text) throws IOException {
        Packet move = new Packet(0x0D).s(tid).s(0).s(0).b(text.length());
        move.data.writeBytes(text);
        send(move);
    }

    public void chat(int mode, int tid, String text) throws IOException {
        send(new Packet(0x01).s(mode).s(tid).utf(text));
    }

    public void invite(int kind, int toPid, int tid) throws IOException {
        send(new Packet(0x0C).b(kind).s(toPid).s(tid));
    }

    /** Removes and returns the first unread packet of this type (its fields), or null. */
    public DataInputStream take(int type) {
        synchronized (unread) {
            for (Iterator<byte[]> i = unread.iterator(); i.hasNext();) {
                byte[] packet = i.next();
                if (packet[0] == type) {
                    i.remove();
                    return new DataInputStream(new ByteArrayInputStream(packet, 1, packet.length - 1));
                }
            }
        }
        return null;
    }

    /** Waits for a packet of this type, running the app meanwhile. */
    public DataInputStream await(int type) {
        final DataInputStream[] found = new DataInputStream[1];
        AppDriver.waitUntil("packet " + type, () -> (found[0] = take(type)) != null);
        return found[0];
    }

    /** Waits for a table packet (TABLE_OPT, TABLE_PLAYER, TABLE_OWN ...) of this table; returns the fields after the tid. */
    public DataInputStream awaitTable(int type, int tid) throws IOException {
        while (true) {
            DataInputStream in = await(type);
            if (in.readShort() == tid) {
                return in;
            }
        }
    }

    /** Reads the unread chat messages and returns the texts of this kind (DataProvider.MessageType value). */
    public List<String> chats(int kind) throws IOException {
        List<String> texts = new ArrayList<String>();
        for (DataInputStream in = take(0x06); in != null; in = take(0x06)) {
            int k = in.readByte();
            in.readShort();
            in.readShort();
            String text = in.readUTF();
            if (k == kind) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** Waits for a chat message of this kind and returns its text. */
    public String awaitChat(int kind) throws IOException {
        final List<String> texts = new ArrayList<String>();
        AppDriver.waitUntil("chat of kind " + kind, () -> {
            try {
                texts.addAll(chats(kind));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return !texts.isEmpty();
        });
        return texts.get(0);
    }

    public void close() {
        try {
            send(new Packet(0x05));
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
