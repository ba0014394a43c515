/*
 * Keeps one TCP connection to a game server and turns calls into outgoing packets and incoming
 * packets into DataProvider updates. connect() starts a SocketThread that opens the socket and
 * runs its own Looper, then posts onConnectionReady to the main thread, which sends the login and
 * starts two timers on the main handler. ReadTimer posts READ every half second; the socket thread
 * drains the available packets, strips the length prefix and any number byte, and posts each body
 * back to the main thread, where its type byte picks an onRecieve parser. Every send method builds
 * a byte array and posts it as WRITE to the socket thread's handler, so all socket writes happen
 * on that one thread. PingTimer pings and watches for silence to reconnect or drop to the login
 * tab, and the activity listener disconnects after a long stay in the background.
 */
package com.syvavex.base.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.game.model.NotificationService;
import com.sebbia.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;

/**
 * The single enum constant gives one process-wide client. Its constructor registers it as an
 * activity listener, so background time can drive the idle disconnect.
 */
public enum TCPClient implements BaseActivity.OnCurrentActivityChangedListener {
	
	INSTANCE;
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, the wait after the last activity disappears before
	 * disconnectRunnable runs. It is logged as 300 seconds.
	 */
	private static final int IDLE_TIMEOUT_MS = 5 * 60 * 1000;
	
	/**
	 * Each value goes out as the single byte after CP_PLAY. The values run 0 to 29 and then jump
	 * to 50 for SKIP. GET_DICE is refused by sendPlay and only goes out through sendDice.
	 */
	public enum PlayCommand {
		OK(0),
		RESIGN(1),
		DRAW(2),
		TAKEBACK(3),
		STALEMATE(4),
		REPEAT(5),
		WIN(6),
		RESIGN_CUR(7),
		RESIGN_DBL(8),
		START(9),
		DRAW_OK(10),
		TAKEBACK_OK(11),
		ACTION_REFUSED(12),
		CHECK_TIME(13),
		LOST(14),
		ABORT(15),
		ABORT_OK(16),
		LEAVE_S(17),
		RESTART(18),
		RESTART_OK(19),
		LEAVE(20),
		REVIEW_ABORT(21),
		KNOCK(22),
		CONTINUE(23),
		GET_DICE(24),
		TAKEBACK_NOK(25),
		CHECK_TIME_DR(26),
		RESCUR_OK(27),
		RESDBL_OK(28),
		ABORT_PM(29),
		SKIP(50);
		
		public final int value;
		
		PlayCommand(int value) {
			this.value = value;
		}		
	}
	
	/**
	 * Written with writeByte in sendJoinTable, so the negative values go out as two's-complement
	 * bytes, e.g. LEAVE_S (-3) as 0xFD.
	 */
	public enum JoinMode {
		LEAVE_S(-3),
		LEAVE(-2),
		PLAY(0),
		WATCH(1),
		INVITED(2),
		WPLAY(3),
		RE_PLAY(4);
		
		public final int value;
		
		JoinMode(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Sent as the byte after CP_LAG; PingTimer only ever sends LAG_REQ.
	 */
	public enum LagMode {
		LAG_REQ(1),
		LAG_RES(2);
		
		public final int value;
		
		LagMode(int value) {
			this.value = value;
		}
	}
	
	/**
	 * The byte right after CP_TABLE_OP in sendTableOp.
	 */
	public enum TableOpMode {
		BAR(7),
		ABORT_R(8),
		WIN_R(9),
		ABORT_PM(10),
		WIN_PM(11);
		
		public final int value;
		
		TableOpMode(int value) {
			this.value = value;
		}		
	}
	
	/**
	 * The byte right after CP_SERVICE in sendService.
	 */
	public enum ServiceType {
		EMAIL(1),
		R_TIMO(2),
		R_WAIT(3),
		PM_WAIT(4),
		AVATAR(5),
		ALERT(6),
		AVATAR_IMG(7);
		
		public final int value;
		
		ServiceType(int value) {
			this.value = value;
		}		
	}
	
	/**
	 * Holds a chat line sent with mode > 0 until the server's echo of it comes back. recieverPid
	 * stores that mode value, which onRecieveMessage then reports as the recipient.
	 */
	private static class OutgoingMessage {
		final int senderPid;
		final int recieverPid;
		final String text;
		
		public OutgoingMessage(int senderPid, int recieverPid, String text) {
			this.senderPid = senderPid;
			this.recieverPid = recieverPid;
			this.text = text;
		}
	}
	
	/**
	 * Returns the same object as INSTANCE.
	 */
	public static TCPClient getSharedClient() {
		return INSTANCE;
	}
	
	/**
	 * usr and session must be non-empty or connect() throws. sessionHost and sessionPort are only
	 * read when the socket thread runs.
	 */
	private String usr;
	private String session;
	private String sessionHost;
	private int sessionPort;
	/**
	 * Assigned on the socket thread in run() and closed and cleared by shutdownConnection on the
	 * main thread.
	 */
	private Socket socket;
	private DataProvider dataProvider;
	/**
	 * Null means not connected. It is set in connect() and cleared by shutdownConnection, or by
	 * the socket thread itself when the connect fails.
	 */
	private SocketThread socketThread;
	private PingTimer pingTimer;
	private ReadTimer readTimer;
	private Handler mainLoopHandler;
	/**
	 * Refreshed by connect() and by every packet readPacket takes off the socket. PingTimer reads
	 * it to measure silence.
	 */
	private long lastRecievedPacketTimestamp;
	
	/**
	 * lastLagCheckTimestamp limits LAG_REQ to one per 5 s. lastReconnectionAttempt is set by
	 * reconnect() and compared by PingTimer against a 50 s window.
	 */
	private long lastLagCheckTimestamp;
	private long lastReconnectionAttempt;
	
	/**
	 * At most one dice request waits at a time, because sendDice cancels the previous runnable
	 * before scheduling a new one.
	 */
	private SendDiceRunnable delayedDice;
	private LinkedList<OutgoingMessage> outgoingMessages;

	/**
	 * The handler is bound to the main looper, so timers, parsed packets and error handling all
	 * run on the main thread.
	 */
	TCPClient() {
		mainLoopHandler = new Handler(Looper.getMainLooper());
		dataProvider = new DataProvider();
		outgoingMessages = new LinkedList<OutgoingMessage>();
		BaseActivity.addOnCurrentActivityChangedListener(this);
	}
	
	public void setUser(String user) throws IllegalStateException {
		this.usr = user;
	}
	
	public void setSession(String session) throws IllegalStateException {
		this.session = session;
	}
	
	public void setHost(String host, int port) throws IllegalStateException {
		this.sessionHost = host;
		this.sessionPort = port;
	}
	
	public DataProvider getDataProvider() {
		return dataProvider;
	}
	
	private SocketThread getSocketThread() {
		return socketThread;
	}
	
	/**
	 * Becomes true as soon as connect() creates the thread, before the socket has actually
	 * connected.
	 */
	public boolean isConnected() {
		return socketThread != null;
	}
	
	/**
	 * Checks the credentials and starts the socket thread. A socket failure is not thrown from
	 * here: the thread handles it by clearing its fields and showing the login tab.
	 */
	public void connect() throws IllegalStateException, UnknownHostException, IOException {
		if(TextUtils.isEmpty(usr)) {
			throw new IllegalStateException("User must be set before connecting tcp client");
		}
		if(TextUtils.isEmpty(session)) {
			throw new IllegalStateException("Session must be set before connecting tcp client");
		}
		
		Log.d("Starting tcp client");
		
		// Reset here so that PingTimer does not measure silence from a previous connection and
		// reconnect at once.
		lastRecievedPacketTimestamp = System.currentTimeMillis();
		
		socketThread = new SocketThread();
		socketThread.start();
	}
	
	/**
	 * Runs on the main thread only after the socket thread has created loopHandler, so the login
	 * is queued before the first READ or PING the timers post.
	 */
	public void onConnectionReady() {
		sendLogin();
		pingTimer = new PingTimer();
		pingTimer.start(mainLoopHandler);
		readTimer = new ReadTimer();
		readTimer.start(mainLoopHandler);
	}
	
	/**
	 * The QUIT message writes the packet on the socket thread and then posts shutdownConnection
	 * back. The DataProvider state is reset at once, before that packet is written.
	 */
	public void disconnect() {
		sendQuit();
		dataProvider.resetState();
	}
	
	/**
	 * Timers are stopped first so they post no more READ or PING messages. STOP is queued behind
	 * any pending writes, and the socket is then closed. Everything runs in one try block, so an
	 * exception at any step skips the steps after it.
	 */
	private void shutdownConnection() {
		Log.d("Shutting down tcp client");
		try {
			pingTimer.stop();
			readTimer.stop();
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.STOP);	// "false success" is also possible - adding STOP to a queue
			socketThread.loopHandler.sendMessage(msg);
			socket.close();
			pingTimer = null;
			readTimer = null;
			socketThread = null;
			socket = null;
		} catch(Exception e) {
		}
	}
	
	/**
	 * Records the attempt time before tearing down, which PingTimer uses to tell a recent attempt
	 * from an old one. Unlike forceReconnect it keeps the DataProvider state.
	 */
	public void reconnect() throws IllegalStateException, UnknownHostException, IOException {
		lastReconnectionAttempt = System.currentTimeMillis();
		shutdownConnection();
		connect();
	}
	
	/**
	 * Like reconnect, but it resets the DataProvider state and logs failures instead of throwing
	 * them.
	 */
	public void forceReconnect() {
		try {
			shutdownConnection();
			dataProvider.resetState();
			connect();
		} catch(Exception e) {
			if(Log.LOG_ENABLED) {
				Log.e("Force reconnect failed!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called on the main thread. It makes one reconnect attempt; if connect() throws, for example
	 * because usr or session is empty, it shuts down and returns the UI to the login tab with a
	 * lost-connection message.
	 */
	private void onConnectionError(Exception e) {
		Log.w("Connection error, attempting reconnect. " + e.getMessage());
		try {
			reconnect();
		} catch (Exception ee) {
			if(Log.LOG_ENABLED) {
				Log.e("Cannot reconnect!");
				ee.printStackTrace();
			}
			shutdownConnection();
			TabBarActivity.setTabVisible(TabBarActivity.Tab.LOGIN, true);
			TabBarActivity.switchToTab(TabBarActivity.Tab.LOGIN);
			TabBarActivity.setTabVisible(TabBarActivity.Tab.MAIN_HALL, false);
			TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
			TabBarActivity.setTabVisible(TabBarActivity.Tab.INVITES, false);
			Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.lost_connection));
			hideNotification();
		}
	}
	
	/**
	 * Layout: CP_LOGIN, a zero byte, then usr and session as modified UTF-8, each with a 2-byte
	 * length. No overall length prefix is added, since writePacket writes these bytes as they are.
	 * If socketThread is null, the exception is swallowed and nothing is sent.
	 */
	void sendLogin() {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_LOGIN);
			dostream.writeByte(0);
			dostream.writeUTF(usr);
			dostream.writeUTF(session);
			Log.d("Sending login: " + usr);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Layout: CP_TABLE_JOIN, tid as 2 bytes big-endian, then the mode byte; e.g. tid 300 goes out
	 * as 0x01 0x2C.
	 */
	void sendJoinTable(int tid, JoinMode joinMode) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_TABLE_JOIN);
			dostream.writeShort(tid);
			dostream.writeByte(joinMode.value);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}	

	/**
	 * Any pending delayed request is cancelled first. A positive delay schedules a runnable that
	 * calls back here with delay 0. For example, sendDice(5, 12, 1000) followed 200 ms later by
	 * sendDice(5, 12, 0) sends just one request, immediately.
	 */
	public void sendDice(int pid, int tid, int afterDelayMS) {
		if(delayedDice != null) {
			mainLoopHandler.removeCallbacks(delayedDice);
		}
		if(afterDelayMS > 0) {
			delayedDice = new SendDiceRunnable();
			delayedDice.pid = pid;
			delayedDice.tid = tid;
			mainLoopHandler.postDelayed(delayedDice, afterDelayMS);
			return;
		}
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_PLAY);
			dostream.writeByte(PlayCommand.GET_DICE.value);
			dostream.writeShort(pid);
			dostream.writeShort(tid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Same layout as the dice packet: command byte, pid short, tid short. GET_DICE throws, so dice
	 * requests always go through the cancel-and-delay path in sendDice.
	 */
	public void sendPlay(PlayCommand command, int pid, int tid) {
		if(command == PlayCommand.GET_DICE) {
			throw new RuntimeException("Use sendDice method to send GET_DICE command.");
		}
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_PLAY);
			dostream.writeByte(command.value);
			dostream.writeShort(pid);
			dostream.writeShort(tid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Posted as QUIT rather than WRITE, so the socket thread writes this byte before the
	 * connection is shut down.
	 */
	void sendQuit() {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_QUIT);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.QUIT, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Two bytes: CP_ALIVE and the mode.
	 */
	void sendAlive(byte mode) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_ALIVE);
			dostream.writeByte(mode);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Layout: tid short, time int, move length as one byte, then the bytes from the decoder. The
	 * length is move.length() in characters, and writeByte keeps only its low 8 bits, so 260 would
	 * go out as 4.
	 */
	public void sendMove(String move, int tid, int time) {
		try {
			Log.d("Sending move to server: " + move + ", tid = " + tid + ", time = " + time);
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_MOVE);
			dostream.writeShort(tid);
			dostream.writeInt(time);
			dostream.writeByte(move.length());
			dostream.write(dataProvider.getDecoder().encode(move));
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * After the command and tid, the rest of the packet is whatever TableOptions.writeToStream
	 * writes.
	 */
	public void sendTable(int tid, TableOptions tblOptions) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream ostream = new DataOutputStream(bostream);
			
			ostream.writeByte(Codes.CP_TABLE_SERVE);	// send table command
			ostream.writeShort(tid);
			tblOptions.writeToStream(ostream);
			
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			ostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Field order is mode, tid, pid. Here tid comes before pid, unlike sendPlay and sendLagMode.
	 */
	public void sendTableOp(int pid, int tid, TableOpMode mode) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream ostream = new DataOutputStream(bostream);
			ostream.writeByte(Codes.CP_TABLE_OP);
			ostream.writeByte(mode.value);
			ostream.writeShort(tid);
			ostream.writeShort(pid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			ostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * The reply comes back as SP_FINGER and is handled by onRecieveFinger.
	 */
	public void sendFingerPid(int pid) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_FINGER);
			dostream.writeShort(pid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * PingTimer calls this with tid -1, which writeShort sends as 0xFFFF, and time 0.
	 */
	public void sendLagMode(LagMode lagReq, int pid, int tid, long time) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_LAG);	// lag mode
			dostream.writeByte(lagReq.value);
			dostream.writeShort(pid);
			dostream.writeShort(tid);
			dostream.writeLong(time);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * A positive mode is queued as the recipient pid so its echo can be matched. That queuing sits
	 * outside the try block and needs a current player; without one the exception reaches the
	 * caller. The mode is written as a short before tid.
	 */
	public void sendMessage(int tid, String text, int mode) {
		if(mode > 0) {
			outgoingMessages.add(new OutgoingMessage(dataProvider.getCurrentPlayer().getPid(), mode, text));
		}
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_MESSAGE);
			dostream.writeShort(mode);
			dostream.writeShort(tid);
			dostream.writeUTF(text);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Layout: invite type byte, pid short, tid short.
	 */
	public void sendInvite(int pid, int tid, InviteType type) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_INVITE);
			dostream.writeByte(type.value); 
			dostream.writeShort(pid);
			dostream.writeShort(tid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Field order is type, tid, pid.
	 */
	public void sendService(ServiceType type, int pid, int tid) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_SERVICE);
			dostream.writeByte(type.value); 
			dostream.writeShort(tid);
			dostream.writeShort(pid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * The payload is not read; the dispatcher closes the stream afterwards.
	 */
	private void onRecieveProtocolVersion(DataInputStream istream)
		throws IOException {
		Log.d("Protocol version message recieved");
	}
	
	/**
	 * pid is an unsigned short, followed by a 4-byte int passed as rcLeft.
	 */
	private void onRecieveYouAre(DataInputStream istream)
		throws IOException {
		int pid = istream.readUnsignedShort();
		int rcLeft = istream.readInt();
		dataProvider.setIAm(pid, rcLeft);
	}
	
	/**
	 * Reads two unsigned bytes, category and number, and maps known pairs to string resources.
	 * Unlisted pairs, such as login 0 and 1, table 2, and categories 2 and 5, show nothing. Login
	 * number 5 also disconnects and switches the tabs to login.
	 */
	private void onRecieveError(DataInputStream istream)
		throws IOException {
		int category = istream.readUnsignedByte();
		int number = istream.readUnsignedByte();
		
		String err = null;
		String msg = null;
		switch (category) {
		case 0:	//LOGIN
			switch (number)	{
			case 0: break;
			case 1: break;
			case 2: err = BaseApplication.getInstance().getString(R.string.LOGIN_TWICE); break;
			case 3: err = BaseApplication.getInstance().getString(R.string.LOGIN_BADPASS); break;
			case 4:	err = BaseApplication.getInstance().getString(R.string.LOGIN_EXIST); break;
			case 5: err = BaseApplication.getInstance().getString(R.string.LOGIN_NONEXIST);
					disconnect();
					TabBarActivity.setTabVisible(TabBarActivity.Tab.LOGIN, true);
					TabBarActivity.switchToTab(TabBarActivity.Tab.LOGIN);
					TabBarActivity.setTabVisible(TabBarActivity.Tab.MAIN_HALL, false);
					TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
					TabBarActivity.setTabVisible(TabBarActivity.Tab.INVITES, false);
					hideNotification();
					break;
			case 6:	err = BaseApplication.getInstance().getString(R.string.LOGIN_BANNED); break;
			case 7:	err = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_FULL); break;
			case 8:	err = BaseApplication.getInstance().getString(R.string.LOGIN_PLEASE); break;
			case 9:	err = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_DOWN); break;
			case 10: err = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_SHUTDOWN_PROGRESS); break;
			case 11: err = BaseApplication.getInstance().getString(R.string.LOGIN_MONEY); break;
			case 12: err = BaseApplication.getInstance().getString(R.string.LOGIN_WRONG_PROTOCOL); break;
			case 13: err = BaseApplication.getInstance().getString(R.string.LOGIN_ENTER_ROOM); break;
			case 14: err = BaseApplication.getInstance().getString(R.string.LOGIN_RESERVED2); break;
			case 15: err = BaseApplication.getInstance().getString(R.string.LOGIN_NOT_PASSED); break;
			case 16: err = BaseApplication.getInstance().getString(R.string.LOGIN_CHECKING); break;
			case 17: err = BaseApplication.getInstance().getString(R.string.LOGIN_CONNECTED); break;
			case 18: err = BaseApplication.getInstance().getString(R.string.LOGIN_HOST_NOTFOUND); break;
			case 19: err = BaseApplication.getInstance().getString(R.string.LOGIN_CHECKING_PASSWORD); break;
			case 20: err = BaseApplication.getInstance().getString(R.string.LOGIN_RECONNECT); break;
			case 21: err = BaseApplication.getInstance().getString(R.string.LOGIN_RC_FORCE); break;
			}
			break;
			
			
		case 1: //TABLE_OP:
			switch (number)	{
			case 0: err = BaseApplication.getInstance().getString(R.string.TABLE_OK); break;
			case 1: err = BaseApplication.getInstance().getString(R.string.TABLE_ALREADY_ON); break;
			case 2: break;
			case 3: err = BaseApplication.getInstance().getString(R.string.TABLE_UNINVITED); break;
			case 4: err = BaseApplication.getInstance().getString(R.string.TABLE_REOPTION); break;
			case 5: err = BaseApplication.getInstance().getString(R.string.TABLE_NOT_CREATOR); break;
			case 6: err = BaseApplication.getInstance().getString(R.string.TABLE_FULL); break;
			case 7: err = BaseApplication.getInstance().getString(R.string.TABLE_SERVER_FULL); break;
			case 8: err = BaseApplication.getInstance().getString(R.string.TABLE_NOT_PLAYER); break;
			case 9:	err = BaseApplication.getInstance().getString(R.string.TABLE_NONEXIST); break;
			case 10: err = BaseApplication.getInstance().getString(R.string.TABLE_NO_INVITEE); break;
			case 11: err = BaseApplication.getInstance().getString(R.string.TABLE_INVITE_DECL); break;
			case 12: err = BaseApplication.getInstance().getString(R.string.TABLE_OPPONENT_LEFT); break;
			case 13: err = BaseApplication.getInstance().getString(R.string.TABLE_ASK_CLOSE); break;
			case 14: err = BaseApplication.getInstance().getString(R.string.TABLE_WAIT_OPPONENT); break;
			case 15: err = BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT); break;
			case 16: err = BaseApplication.getInstance().getString(R.string.TABLE_U_A_INVITED); break;
			case 17: err = BaseApplication.getInstance().getString(R.string.TABLE_TOO_MANY); break;
			case 18: err = BaseApplication.getInstance().getString(R.string.TABLE_YOU_LEFT); break;
			case 19: err = BaseApplication.getInstance().getString(R.string.TABLE_JOINED); break;
			// The only pair routed to msg, so it shows under a "Message" title instead of the
			// error title.
			case 20: msg = BaseApplication.getInstance().getString(R.string.TABLE_BANNED); break;
			}
			
			// Every nonzero table number reports a join failure, including number 2, which has no
			// text.
			if(number != 0) {
				dataProvider.onJoinError();
			}
			
			break;
			
		case 3: //PLAY_OP:
			switch (number) {
			case 0:	err = BaseApplication.getInstance().getString(R.string.PLAY_OK); break;
			case 1:	err = BaseApplication.getInstance().getString(R.string.PLAY_NO_START); break;
			case 2:	err = BaseApplication.getInstance().getString(R.string.PLAY_NO_TURN); break;
			case 3:	err = BaseApplication.getInstance().getString(R.string.PLAY_ILLEGAL); break;
			case 4:	err = BaseApplication.getInstance().getString(R.string.PLAY_WAIT_START); break;
			
			case 11: err = BaseApplication.getInstance().getString(R.string.PLAY_WAIT_CONFIRM); break;
			case 12: err = BaseApplication.getInstance().getString(R.string.PLAY_REFUSED); break;
			case 13: break;
			case 14: err = BaseApplication.getInstance().getString(R.string.PLAY_RESERVED1); break;
			
			case 20: err = BaseApplication.getInstance().getString(R.string.PLAY_REVIEW); break;
			}
			break;
			
		case 4: //COMMAND:
			switch (number) {
			case 0:	err = BaseApplication.getInstance().getString(R.string.COMMAND_OK); break;
			case 1: err = BaseApplication.getInstance().getString(R.string.COMMAND_UNKNOWN); break;
			case 2:	err = BaseApplication.getInstance().getString(R.string.COMMAND_FORMAT); break;
			case 4:	err = BaseApplication.getInstance().getString(R.string.COMMAND_NO_PLAYER); break;
			}
			break;
			
		case 6: //SERVICE:
			switch (number)	{
			case 0:	err = BaseApplication.getInstance().getString(R.string.NOT_IMPLEMENTED); break;
			case 1: err = BaseApplication.getInstance().getString(R.string.TOO_MANY_OFFERS); break;
			case 2: err = BaseApplication.getInstance().getString(R.string.VARI_TO_ALL_FREQUENT); break;
			case 3: err = BaseApplication.getInstance().getString(R.string.VARI_PLEASE_WAIT); break;
			case 4: err = BaseApplication.getInstance().getString(R.string.VARI_INCORRECT_TIME); break;
			case 5: err = BaseApplication.getInstance().getString(R.string.VARI_HELP_NOT_FOUND); break;
			case 6: err = BaseApplication.getInstance().getString(R.string.VARI_NOT_VIP); break;
			case 7: err = BaseApplication.getInstance().getString(R.string.VARI_VIPCASH); break;
			case 8: err = BaseApplication.getInstance().getString(R.string.VARI_SEND_DIRECT); break;
			case 9: err = BaseApplication.getInstance().getString(R.string.VARI_RC_OPPCONN); break;
			case 10: err = BaseApplication.getInstance().getString(R.string.VARI_TPM_EXP); break;
			case 11: err = BaseApplication.getInstance().getString(R.string.VARI_FOR_VIP_ONLY); break;
			case 12: err = BaseApplication.getInstance().getString(R.string.VARI_1_MINUTE); break;
			}
			break;
			
		case 7: //TOURNEY:
			switch (number) {
			case 0: err = BaseApplication.getInstance().getString(R.string.TOUR_ENTER); break;
			case 1: err = BaseApplication.getInstance().getString(R.string.TOUR_CANT_START); break;
			case 2: err = BaseApplication.getInstance().getString(R.string.TOUR_NO_ACCOUNT); break;
			case 3: err = BaseApplication.getInstance().getString(R.string.TOUR_CANT_WATCH); break;
			case 4: err = BaseApplication.getInstance().getString(R.string.TOUR_DIF_OPPONENT); break;
			}
			break;
		}
		
		// Logged, then shown with the error title through Messenger.
		if(err != null) {
			Log.e(String.format("Tcp client error message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s", category, number, err));
			Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), err);
		}
		if(msg != null) {
			Log.e(String.format("Tcp client message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s", category, number, msg));
			Messenger.getInstance().postMessage("Message", msg);
			
		}
	}
	
	/**
	 * Field order: pid, name, rating, status int, join flag, away flag, avatar id.
	 */
	private void onRecieveJoin(DataInputStream istream)
		throws IOException {
		int pid = istream.readUnsignedShort();
		String name = istream.readUTF();
		int rating = istream.readUnsignedShort();
		int status = istream.readInt();
		boolean join = istream.readBoolean();
		boolean away = istream.readBoolean();		
		int avatar = istream.readUnsignedShort();

		Player newPlayer = new Player(pid, name, rating, status, join, away, avatar);
		dataProvider.joinPlayer(newPlayer);
	}
	
	private void onRecieveLeave(DataInputStream istream)
		throws IOException {
		int pid = istream.readShort();
		int reason = istream.readUnsignedByte();
		dataProvider.leavePlayer(pid, reason);
	}
	
	/**
	 * After pid and type, an unsigned-short length is followed by that many bytes of avatar data.
	 */
	private void onRecieveAvatar(DataInputStream istream)
		throws IOException {
		int pid = istream.readShort();
		int type = istream.readUnsignedByte();
		int size = istream.readUnsignedShort();
		byte[] data = new byte[size];
		istream.read(data, 0, size);
		
		dataProvider.updatePlayerAvatar(pid, type, data);
	}
	
	/**
	 * The options are parsed from the rest of the stream by the TableOptions constructor.
	 */
	private void onRecieveTableOpt(DataInputStream istream)
		throws IOException {
		int tid = istream.readShort();
		TableOptions opt = new TableOptions(istream);
		dataProvider.joinTable(tid, opt);
	}

	/**
	 * Field order tid, seat byte, pid; the table leave and owner packets below use the same
	 * tid-first pattern.
	 */
	private void onRecieveTablePlayer(DataInputStream istream)
			throws IOException {
		int tid = istream.readShort();
		int seat = istream.readUnsignedByte();
		int pid = istream.readShort();
		
		dataProvider.tablePlayerJoined(tid, pid, seat);
	}
	
	private void onRecieveTableLeave(DataInputStream istream)
			throws IOException {
			int tid = istream.readShort();
			int seat = istream.readUnsignedByte();
			int pid = istream.readShort();	
			
			dataProvider.tablePlayerLeft(tid, pid, seat);
		}
	
	private void onRecieveTableOwn(DataInputStream istream)
			throws IOException {
			int tid = istream.readShort();
			int ownerId = istream.readUnsignedShort();
			dataProvider.tableOwnerChanged(tid, ownerId);
		}
	
	/**
	 * When the sender is the current player, the echo is matched against queued private lines by
	 * text, ignoring case. The first match gives the recipient and is removed. For example,
	 * sendMessage(t, "hi", 42) then an echo "HI" yields 42. Any other line, or an echo with no
	 * match, reports -1.
	 */
	private void onRecieveMessage(DataInputStream istream)
			throws IOException {
		byte type = istream.readByte();
		int pid = istream.readShort();
		int tid = istream.readShort();
		String text = istream.readUTF();
		String color = istream.readUTF();
		
		Log.d("Message: " + text + " color: " + color + " type: " + type);
		
		int recievedPid = -1;
		
		if(dataProvider.getCurrentPlayer() != null && pid == dataProvider.getCurrentPlayer().getPid()) { // this is an echo
			OutgoingMessage pendingMessage = null;
			for(OutgoingMessage message : outgoingMessages) {
				if(message.text.equalsIgnoreCase(text)) {
					pendingMessage = message;
					break;
				}
			}
			if(pendingMessage != null) {
				recievedPid = pendingMessage.recieverPid;
				outgoingMessages.remove(pendingMessage);
			}
		}
			
		dataProvider.gotChatMessage(type, pid, recievedPid, tid, text, color);
	}
	
	/**
	 * The stats block is parsed from the rest of the stream by Player.Stat.
	 */
	private void onRecieveStat(DataInputStream istream)
			throws IOException {
			int pid = istream.readShort();
			Player.Stat stat = new Player.Stat(istream);
			dataProvider.updatePlayerStat(pid, stat);
		}
	
	private void onRecieveAlive(DataInputStream istream)
			throws IOException {
			byte mode = istream.readByte();
			int pid = istream.readShort();
			dataProvider.gotAliveMode(pid, mode);
		}
	
	/**
	 * The raw type byte is converted with InviteType.fromVal before it is handed on.
	 */
	private void onRecieveInvite(DataInputStream istream)
			throws IOException {
			int type = istream.readUnsignedByte();
			int tid = istream.readShort();

			dataProvider.gotInvite(tid, InviteType.fromVal(type));
		}
	
	/**
	 * Field order: action byte, pid, tid, reason short.
	 */
	private void onRecieveWin(DataInputStream istream)
			throws IOException {
			int action = istream.readByte();
			int pid = istream.readShort();
			int tid = istream.readShort();
			int reason = istream.readShort();
			
			dataProvider.gotWin(tid, pid, action, reason);
		}
	
	/**
	 * The data length is one unsigned byte (0 to 255). readFully throws EOFException if fewer
	 * bytes remain; the dispatcher only logs it.
	 */
	private void onRecieveGame(DataInputStream istream)
			throws IOException {
			int pid = istream.readShort();
			int tid = istream.readShort();
			int cmd = istream.readShort();
			int size = istream.readUnsignedByte();
			byte[] data = new byte[size];
			
			istream.readFully(data, 0, size);
			
			dataProvider.gotGame(pid, tid, cmd, data);
		}
	
	/**
	 * Unlike onRecieveGame, the move length here is an unsigned short, so up to 65535 bytes.
	 */
	private void onRecieveMove(DataInputStream istream)
			throws IOException {
			int pid = istream.readShort();
			int tid = istream.readShort();
			int time = istream.readInt();
			int size = istream.readUnsignedShort();
			
			byte[] move = new byte[size];
			istream.readFully(move);
			
			dataProvider.gotMove(pid, tid, time, move);
		}
		
	/**
	 * Layout: status, tid, turn byte, a byte count of clock values, that many 4-byte ints, then
	 * the move list as UTF.
	 */
	private void onRecieveGameProgress(DataInputStream istream)
			throws IOException {
			byte status = istream.readByte();
			int tid = istream.readShort();
			byte turn = istream.readByte();
			int size = istream.readUnsignedByte();
			
			int[] times = new int[size];
			for(int i = 0; i < size; i++) {
				times[i] = istream.readInt();
			}
			
			String moves = istream.readUTF();
			
			dataProvider.gotGameProgress(status, tid, turn, times, moves);
		}
	
	/**
	 * The stream has countryCode before country, but goFingerPlayer takes them as country,
	 * countryCode.
	 */
	private void onRecieveFinger(DataInputStream istream)
			throws IOException {
			int pid = istream.readShort();
			String countryCode = istream.readUTF();
			String country = istream.readUTF();
			dataProvider.goFingerPlayer(pid, country, countryCode);
		}
	
	/**
	 * The reply to sendLagMode, with the same field layout: mode, pid, tid, long time.
	 */
	private void onRecieveLag(DataInputStream istream)
			throws IOException {
			byte mode = istream.readByte();
			int pid = istream.readShort();
			int tid = istream.readShort();
			long time = istream.readLong();
			dataProvider.gotLagMode(mode, pid, tid, time);
		}
	
	/**
	 * A count byte is followed by that many 2-byte signed scores.
	 */
	private void onRecieveScore(DataInputStream istream)
			throws IOException {
			int type = istream.readShort();
			int tid = istream.readShort();
			int size = istream.readUnsignedByte();
			
			int[] score = new int[size];
			for(int i = 0; i < size; i++) {
				score[i] = istream.readShort();
			}
			
			dataProvider.gotScore(type, tid, score);
		}
	
	private void onRecieveDeal(DataInputStream istream)
			throws IOException {
			int type = istream.readShort();
			int tid = istream.readShort();
			String deal = istream.readUTF();
			
			dataProvider.gotDeal(type, tid, deal);
		}
	
	/**
	 * type is a signed byte and par a 4-byte int.
	 */
	private void onRecieveCommand(DataInputStream istream)
			throws IOException {
			int type = istream.readByte();
			int pid = istream.readShort();
			int tid = istream.readShort();
			int par = istream.readInt();
			dataProvider.gotCommand(type, pid, tid, par);
		}
	
	/**
	 * Stream order is pid, float amount, type short; gotMoney takes them as amount, pid, type.
	 */
	private void onMoneyRecieved(DataInputStream istream)
			throws IOException {
			int pid = istream.readShort();
			float money = istream.readFloat();
			int type = istream.readShort();	//money type
			dataProvider.gotMoney(money, pid, type);
		}
	
	/**
	 * The player entries here are 4-byte ints, while pids elsewhere in this protocol are shorts.
	 */
	private void onRecieveSwap(DataInputStream istream)
			throws IOException {
			int tid = istream.readShort();
			int size = istream.readUnsignedByte();
			
			int[] players = new int[size];
			for(int i = 0; i < size; i++) {
				players[i] = istream.readInt();
			}
			dataProvider.gotPlayersSwap(tid, players);
		}

	/**
	 * Opens the socket and then serves a Looper, so every read and write on the socket happens on
	 * this thread. Other threads reach it only through loopHandler messages.
	 */
	private class SocketThread extends Thread {
		
		public static final int READ = 1;
		public static final int WRITE = 2;
		public static final int PING = 3;
		public static final int QUIT = 4; // QUIT = WRITE + STOP, used to guarantee that logout message will be sent
		public static final int STOP = 5;
		
		/**
		 * The number-byte detection is per thread, so every new connection detects it again from
		 * its own first packet.
		 */
		private DataInputStream istream;
		private DataOutputStream ostream;
		private boolean firstPacketRecieved;
		private boolean protocolHasNumberByte;
		/**
		 * Stays null until the Looper is prepared; both timers check for null before posting to
		 * it.
		 */
		private Handler loopHandler;

		@Override
		public void run() {
			Log.v("Starting socket thread");
			try {
				// Reads block for at most 20 s and the connect for at most 10 s. TCP_NODELAY sends
				// small packets without Nagle batching.
				socket = new Socket();
				socket.setSoTimeout(20 * 1000);
				socket.setTcpNoDelay(true);
				socket.connect(new InetSocketAddress(sessionHost, sessionPort), 10 * 1000);
			} catch (Exception e) {
				// Clearing both fields makes isConnected false. The tab changes are posted to the
				// main handler rather than run here.
				socket = null;
				socketThread = null;
				mainLoopHandler.post(new Runnable() {
					
					@Override
					public void run() {
						TabBarActivity.setTabVisible(TabBarActivity.Tab.LOGIN, true);
						TabBarActivity.switchToTab(TabBarActivity.Tab.LOGIN);
						TabBarActivity.setTabVisible(TabBarActivity.Tab.MAIN_HALL, false);
						TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
						TabBarActivity.setTabVisible(TabBarActivity.Tab.INVITES, false);
						Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.lost_connection));	
						hideNotification();
					}
				});
				return;
			}
			try {
				istream = new DataInputStream(socket.getInputStream());
				ostream = new DataOutputStream(socket.getOutputStream());
				
				// A no-argument Handler binds to the current thread's Looper, so prepare() has to
				// come before it.
				Looper.prepare();
				loopHandler = new Handler() {
					
					@Override
					public void handleMessage(Message msg) {
						// If the thread has been interrupted, the next message of any kind ends
						// the loop instead of being handled.
						if(isInterrupted()) {
							Log.v("Stopping socket thread");
							Looper.myLooper().quit();
						} else {
							try {
								switch (msg.what) {
								case READ:
									readPacket();
									break;
	
								case WRITE:
									writePacket((byte[])msg.obj);
									break;
	
								case PING:
									sendPing();
									break;
									
								// The quit bytes are written first on this thread; only then is
								// shutdownConnection posted, so the socket is not closed before
								// they go out.
								case QUIT:
									writePacket((byte[])msg.obj);
									mainLoopHandler.post(new Runnable() {
										
										@Override
										public void run() {
											shutdownConnection();
										}
									});
									break;
									
								case STOP:
									Log.v("Stopping socket thread");
									Looper.myLooper().quit();
									break;
								}
							} catch (final Exception e) {
								mainLoopHandler.post(new Runnable() {
									
									@Override
									public void run() {
										onConnectionError(e);
									}
								});
							}
						}
					}
				};
				// Posted only after loopHandler exists, so sendLogin inside onConnectionReady has
				// a handler to post to.
				mainLoopHandler.post(new Runnable() {
					
					@Override
					public void run() {
						onConnectionReady();
					}
				});
				// Blocks until STOP or an interrupted message quits the Looper.
				Looper.loop();
			} catch (final Exception e1) {
				mainLoopHandler.post(new Runnable() {
					
					@Override
					public void run() {
						onConnectionError(e1);
					}
				});
			}
		}
		
		/**
		 * Takes packets only while bytes are available, so a READ with nothing pending returns at
		 * once. Each packet is a 2-byte unsigned length and a body; readFully then waits for the
		 * whole body. If the first packet's length is 3, every later body has its first byte
		 * skipped as a number byte.
		 */
		private void readPacket()
			throws IOException {
			while(socket.getInputStream().available() > 0) {
				int packetLenght = istream.readUnsignedShort();
				byte[] packet = new byte[packetLenght];
				istream.readFully(packet, 0, packetLenght);
				if(!firstPacketRecieved) {	// if first packet lenght is 3 bytes - protocol has extra number byte. Otherwise, no number byte
					firstPacketRecieved = true;
					if(packetLenght == 3) {
						protocolHasNumberByte = true;
					} else {
						protocolHasNumberByte = false;
					}
				}
				ByteArrayInputStream bistream = new ByteArrayInputStream(packet);
				final DataInputStream distream = new DataInputStream(bistream);
				
				if(protocolHasNumberByte) {
					distream.readUnsignedByte();	// packet number
				}
				
				// Written on this thread and read by PingTimer on the main thread.
				lastRecievedPacketTimestamp = System.currentTimeMillis();
				final int typeByte = distream.readUnsignedByte();
				// Each body gets its own stream and is parsed on the main thread, in arrival
				// order, so DataProvider is only called from the main thread.
				mainLoopHandler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							switch (typeByte) {
							case Codes.SP_ERROR:
								onRecieveError(distream);
								break;
							case Codes.SP_JOIN:
								onRecieveJoin(distream);
								break;
							case Codes.SP_LEAVE:
								onRecieveLeave(distream);
								break;
							case Codes.SP_TABLE_OPT:
								onRecieveTableOpt(distream);
								break;
							case Codes.SP_TABLE_PLAYER:
								onRecieveTablePlayer(distream);
								break;
							case Codes.SP_MESSAGE:
								onRecieveMessage(distream);
								break;
							case Codes.SP_GAME:
								onRecieveGame(distream);
								break;
							case Codes.SP_MOVE:
								onRecieveMove(distream);
								break;
							case Codes.SP_STAT:
								onRecieveStat(distream);
								break;
							case Codes.SP_LAG:
								onRecieveLag(distream);
								break;
							case Codes.SP_TABLE_LEAVE:
								onRecieveTableLeave(distream);
								break;
							case Codes.SP_WIN:
								onRecieveWin(distream);
								break;
							case Codes.SP_FINGER:
								onRecieveFinger(distream);
								break;
							case Codes.SP_PROTOCOL_VERSION:
								onRecieveProtocolVersion(distream);
								break;
							case Codes.SP_INVITE:
								onRecieveInvite(distream);
								break;
							case Codes.SP_GAME_PROGRESS:
								onRecieveGameProgress(distream);
								break;
							case Codes.SP_TABLE_OWN:
								onRecieveTableOwn(distream);
								break;
							case Codes.SP_PLAYER_SWAP:
								onRecieveSwap(distream);
								break;
							case Codes.SP_ALIVE:
								onRecieveAlive(distream);
								break;
							case Codes.SP_COMMAND:
								onRecieveCommand(distream);
								break;
							case Codes.SP_DEAL:
								onRecieveDeal(distream);
								break;
							case Codes.SP_SCORE:
								onRecieveScore(distream);
								break;
							case Codes.SP_MONEY:
								onMoneyRecieved(distream);
								break;
							case Codes.SP_AVATAR:
								onRecieveAvatar(distream);
								break;
							case Codes.SP_YOU_ARE:
								onRecieveYouAre(distream);
								break;
							default:
								Log.w("Recieved unknown packet with type: " + typeByte);
								break;
							}
							distream.close();
						} catch(Exception e) {
							if(Log.LOG_ENABLED) {
								Log.e("Cannot parse packet of type " + typeByte);
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
		
		/**
		 * Writes the bytes unchanged; nothing is added in front of them.
		 */
		private void writePacket(byte[] bytes)
			throws IOException {
			StringBuilder hex = new StringBuilder();
			for(int i = 0; i < Math.min(36, bytes.length); i++) {
				hex.append(Integer.toHexString(bytes[i]));
			}
			ostream.write(bytes);
		}
		
		private void sendPing()
			throws IOException {
			// write(int) sends only the low 8 bits, so a ping is a single byte.
			ostream.write(Codes.CP_PING);
		}
	}
	
	/**
	 * Runs on the main handler every 20 s. It queues a PING and then judges silence. Over 15 s it
	 * sends a LAG_REQ, at most once per 5 s. Over 25 s it reconnects if the last attempt was more
	 * than 50 s ago, otherwise it shuts down. For example, 18 s of silence sends a lag request,
	 * and 30 s of silence with no recent attempt triggers a reconnect.
	 */
	private class PingTimer implements Runnable {

		private static final int INTERVAL_MS = 20 * 1000;	// 20 seconds
		private static final int DELAY_BEFORE_CONNECTION_CHECK = 15 * 1000;
		private static final int MAX_TIME_IDLE = 25 * 1000;
		private static final int MAX_LAG_FREQUENCY = 5 * 1000;
		
		private boolean running;
		private Handler handler;
		
		public void start(Handler handler) {
			running = true;
			this.handler = handler;
			handler.postDelayed(this, INTERVAL_MS);
		}
		
		public void stop() {
			running = false;
			handler.removeCallbacks(this);
			handler = null;
		}

		@Override
		public void run() {
			try {
				if((getSocketThread() != null) && (socketThread.loopHandler != null)) {
					// "false success" is also possible - adding PING to a queue
					Message msg = Message.obtain(socketThread.loopHandler, SocketThread.PING);
					socketThread.loopHandler.sendMessage(msg);
					
					// check activity of tcp connection
					long now = System.currentTimeMillis();
					long timeSinceLastRecievedPacket = now - (lastRecievedPacketTimestamp);
					if(timeSinceLastRecievedPacket > DELAY_BEFORE_CONNECTION_CHECK) {
						if(timeSinceLastRecievedPacket > MAX_TIME_IDLE) {
							// With MAX_TIME_IDLE = 25000 this window is 50000 ms, so a second
							// stall within 50 s of a reconnect drops to the login tab instead of
							// trying again.
							if(now - lastReconnectionAttempt > 2 * MAX_TIME_IDLE) {	// last reconnection attempt was long ago - try to reconnect
								onConnectionError(new Exception("No incoming messages for " + timeSinceLastRecievedPacket + "ms"));
								Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.warning), BaseApplication.getInstance().getString(R.string.broken_connection));
							} else {
								shutdownConnection();	// just close both ends
								
								TabBarActivity.setTabVisible(TabBarActivity.Tab.LOGIN, true);
								TabBarActivity.switchToTab(TabBarActivity.Tab.LOGIN);
								TabBarActivity.setTabVisible(TabBarActivity.Tab.MAIN_HALL, false);
								TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
								TabBarActivity.setTabVisible(TabBarActivity.Tab.INVITES, false);
								Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.lost_connection));
								hideNotification();
							}
						} else {	// check if we need to send lag mode request message
							if(System.currentTimeMillis() - lastLagCheckTimestamp > MAX_LAG_FREQUENCY) {
								lastLagCheckTimestamp = System.currentTimeMillis();
								// Needs a current player; without one the exception is caught and
								// logged, and this round is skipped.
								sendLagMode(LagMode.LAG_REQ, dataProvider.getCurrentPlayer().getPid(), -1, 0);
							}
						}
					}
				}
			} catch(Exception e) {
				if(Log.LOG_ENABLED) {
					Log.e("Skipping ping loop run");
					e.printStackTrace();
				}
			}
			// Rescheduling sits outside the try, so a failed round does not stop the timer; only
			// stop() clearing running ends it.
			if(running) {
				handler.postDelayed(this, INTERVAL_MS);	// timer should be restarted only if not manually stopped
			}
		}
		
	}
	
	/**
	 * Polls the socket by posting READ every 500 ms, so an incoming packet can wait up to about
	 * half a second before it is read.
	 */
	private class ReadTimer implements Runnable {

		private static final int INTERVAL_MS = 500;	// half second
		
		private boolean running;
		private Handler handler;
		
		public void start(Handler handler) {
			running = true;
			this.handler = handler;
			handler.postDelayed(this, INTERVAL_MS);
		}
		
		public void stop() {
			running = false;
			handler.removeCallbacks(this);
			handler = null;
		}

		@Override
		public void run() {
			try {
				if((getSocketThread() != null) && (socketThread.loopHandler != null)) {
					Message msg = Message.obtain(socketThread.loopHandler, SocketThread.READ);
					socketThread.loopHandler.sendMessage(msg);
				}
			} catch(Exception e) {
				if(Log.LOG_ENABLED) {
					Log.e("Skipping read loop run");
					e.printStackTrace();
				}
			}
			if(running) {
				handler.postDelayed(this, INTERVAL_MS);	// timer should be restarted only if not manually stopped
			}
		}
		
	}
	
	private class SendDiceRunnable implements Runnable {
		
		/**
		 * Set by sendDice before the runnable is posted.
		 */
		private int pid;
		private int tid;

		@Override
		public void run() {
			sendDice(pid, tid, 0);
		}		
	}

	/**
	 * Coming back to the foreground cancels any pending idle disconnect.
	 */
	@Override
	public void onActivityDidAppear(Activity currentActivity) {
		this.mainLoopHandler.removeCallbacks(disconnectRunnable);
	}

	@Override
	public void onActivityDidDisappear() {
		// Removing the runnable first means each disappearance restarts the full 300 s wait rather
		// than stacking runnables.
		this.mainLoopHandler.removeCallbacks(disconnectRunnable);
		this.mainLoopHandler.postDelayed(disconnectRunnable, IDLE_TIMEOUT_MS);
	}
	
	/**
	 * If the current player is playing at their own table and the game is in progress, it checks
	 * again every 30 s instead of disconnecting. For example, a game still running at 300 s after
	 * going to the background is rechecked at 330 s, 360 s, and so on.
	 */
	private Runnable disconnectRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(dataProvider != null) {
				BaseTable myTable = dataProvider.getMyTable();
				Player me = dataProvider.getCurrentPlayer();
				if(myTable != null && me != null && me.isPlaying(myTable) && myTable.getGameState().isGameInProgress()) {
					// don't disconnect
					TCPClient.this.mainLoopHandler.postDelayed(TCPClient.this.disconnectRunnable, 30 * 1000);
					return;
				}				
			}
			Log.i("Application was in background for " + IDLE_TIMEOUT_MS / 1000 + " seconds, disconnecting tcp...");
			disconnect();
		}
	};
	
	/**
	 * Stops NotificationService by sending stopService an explicit intent for that class.
	 */
	private void hideNotification(){
		Intent stopNotification = new Intent(BaseApplication.getInstance(),
				 NotificationService.class);
		BaseApplication.getInstance().stopService(stopNotification);
	}
}
