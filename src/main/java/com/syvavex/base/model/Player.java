/*
 * Models one user as the client knows them. It holds server status bit flags, local mute and
 * ignore filter bits, the current table, the account balance, country data and the avatar. A
 * standard avatar is looked up by index, while a custom one is cached per size and fetched in the
 * background. That fetch first asks for the player's statistics, because the download needs their
 * user id. Account and avatar listeners are kept in lists that are created when the first listener
 * is added.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.sebbia.utils.Log;
import com.sebbia.utils.SharedHTTPClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Player {

    private int pid;
    private int status;
    private String name;
    private int rating;
    private boolean bot;
    private boolean away;
    private boolean join;
    private int avatar;
    private int filter;
    private Stat statistics;
    private BaseTable table;
    private long timeLag;
    private float account;

    /**
     * One slot per AvatarSize, indexed by its value; only used for custom avatars.
     */
    private Bitmap[] avatarBitmaps = new Bitmap[AvatarSize.values().length];
    private List<OnAccountChangedListener> listeners;

    private String country;
    private String countryCode;

    public Player(int pid, String name, int rating, int status, boolean join, boolean away, int avatar) {
        this.pid = pid;
        this.name = name;
        this.rating = rating;
        this.status = status;
        this.join = join;
        this.away = away;
        this.avatar = avatar;
    }

    private List<OnAvatarChangedListener> avatarListeners;
    private long avatarChanged;
    private DownloadCustomAvatarTask currentDownloadTask;

    public Bitmap getAvatar(AvatarSize size) {
        Bitmap result = null;

        // Indexes 1 through Avatar.COUNT select a built-in avatar; any other value, including 0,
        // uses the custom bitmaps.
        if (avatar <= Avatar.COUNT && avatar >= 1) {
            result = Avatar.getAvatar(size, avatar);
        }
        else {
            result = avatarBitmaps[size.getValue()];
            if (result == null) {
                // With no bitmap cached for the requested size, the first cached one in enum order
                // is scaled instead. For example, a cached 80x80 MEDIUM bitmap asked for as SMALL
                // gives 60x60. Any other pair of sizes keeps a ratio of 1 and yields a same-size
                // copy. The scaled result is not stored, so this repeats on each call.
                for (int i = 0; i < AvatarSize.values().length; i++) {
                    AvatarSize temp = AvatarSize.values()[i];
                    if (avatarBitmaps[temp.getValue()] != null) {
                        result = avatarBitmaps[temp.getValue()];
                        float ratio = 1.0f;
                        if (size == AvatarSize.SMALL && temp == AvatarSize.MEDIUM) {
                            ratio = 0.75f;
                        }
                        else if (size == AvatarSize.MEDIUM && temp == AvatarSize.SMALL) {
                            ratio = 1.5f;
                        }
                        result = Bitmap.createScaledBitmap(result, Math.round(result.getWidth() * ratio), Math.round(result.getHeight() * ratio), true);
                        break;
                    }
                }
                // Only a MEDIUM request starts a download, and only when none is running. If
                // nothing is cached yet, this call returns null.
                if (size == AvatarSize.MEDIUM && currentDownloadTask == null) {
                    currentDownloadTask = new DownloadCustomAvatarTask();
                    currentDownloadTask.execute(size);
                }
            }
        }

        return result;
    }

    public void setAvatar(AvatarSize size, Bitmap avatar) {
        if (Log.LOG_ENABLED)
            Log.d("Recieved avatar of size " + size + "(" + avatar.getWidth() + "x" + avatar.getHeight() + ") for player " + getName());
        // Storing a custom bitmap also switches the index to 0, so getAvatar takes the custom path
        // from now on.
        this.avatar = 0; //Changing avatar from standard to custom
        avatarBitmaps[size.getValue()] = avatar;
        if (avatarListeners != null) {
            for (OnAvatarChangedListener l : avatarListeners)
                l.onNewAvatarDownloaded();
        }
    }

    public void setStandartAvatar(int avatar) {
        // Cached custom bitmaps are kept, but they are ignored while the index is within the
        // built-in range.
        this.avatar = avatar;
        if (avatarListeners != null) {
            for (OnAvatarChangedListener l : avatarListeners)
                l.onNewAvatarDownloaded();
        }
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }


    public void setCountry(String aCountry) {
        country = aCountry;
    }

    public void setCountryCode(String aCountryCode) {
        countryCode = aCountryCode;
    }

    public void setLag(long lag) {
        timeLag = lag;
    }

    public long getLag() {
        return timeLag;
    }

    public int getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public String getMoneyUsername() {
        // Players with the money flag are shown with a "$" prefix.
        return (status & Flag.MONEY.value) > 0 ? "$" + name : name;
    }

    public int getRating() {
        return rating;
    }

    public boolean isAway() {
        return away;
    }

    public boolean isBot() {
        return bot;
    }

    public boolean isAdmin() {
        return (status & Flag.ADM.value) != 0;
    }

    void setBot(boolean bot) {
        this.bot = bot;
    }

    void setAway(boolean away) {
        this.away = away;
    }

    public boolean isMyTable(BaseTable table) {
        // Tables are matched by id rather than by object identity.
        return table != null && getTable() != null && getTable().getTid() == table.getTid();
    }

    public int getSeat(BaseTable table) {
        // A linear scan of all seats, matched by pid. It returns -1 for a null table or when the
        // player is not seated.
        if (table != null)
        {
            for (int i = 0; i < BaseTable.MAX_PLAYERS; i++) {
                Player player = table.getPlayer(i);
                if (player != null && player.getPid() == getPid())
                    return i;
            }
        }
        return -1;
    }

    public boolean isPlaying(BaseTable table) {
        if (table == null)
            return false;
        int seat = getSeat(table);
        // True only for seats 0 and 1.
        return seat >= 0 && seat < BaseTable.GAME_PLAYERS;
    }

    public boolean isNotPlayer() {
        // True unless the player holds a game seat at their own table while a game is running.
        // Note that getGameState creates the table's game state if it does not exist yet.
        return !(table != null && isPlaying(table) && table.getGameState().isGameInProgress());
    }

    public boolean isIdle() {
        return table == null;
    }

    public boolean isMuted() {
        return (filter & Filter.MUTE.value) != 0;
    }

    public void setMuted(boolean muted) {
        // Filter bits are local to this client and separate from the server status flags.
        if (muted)
            filter |= Filter.MUTE.value;
        else
            filter &= ~Filter.MUTE.value;
    }

    public boolean isIgnored() {
        return (filter & Filter.IGNORE.value) != 0;
    }

    public void setIgnored(boolean ignored) {
        if (ignored)
            filter |= Filter.IGNORE.value;
        else
            filter &= ~Filter.IGNORE.value;
    }

    public boolean isMoneyPlayer() {
        return (status & Flag.MONEY.value) != 0;
    }

    public boolean isVip() {
        return (status & Flag.VIP.value) != 0;
    }

    public BaseTable getTable() {
        return table;
    }

    void setTable(BaseTable table) {
        this.table = table;
    }

    public Stat getStatistics() {
        return statistics;
    }

    void setStatistics(Stat stats) {
        // Copies status and rating from the stats over the current values. The stats must not be
        // null.
        statistics = stats;
        status = statistics.status;
        rating = statistics.rating;
    }

    public String getStatus() {
        Context c = BaseApplication.getInstance();
        // Checked in order: away, then no table (idle), then a game seat (playing when both game
        // seats are filled, waiting otherwise), and any other seat counts as watching.
        return away ? c.getString(R.string.player_status_away) :
                table == null ? c.getString(R.string.player_status_idle) :
                        getSeat(table) < BaseTable.GAME_PLAYERS ?
                                table.isAllPlaying() ? c.getString(R.string.player_status_playing) :
                                        c.getString(R.string.player_status_waiting) :
                                c.getString(R.string.player_status_watching);
    }

    public float getAccount() {
        return account;
    }

    public void setAccount(float val) {
        // Every listener receives the new amount after it is stored.
        account = val;
        if (listeners != null) {
            for (OnAccountChangedListener l : listeners)
                l.onAccountChanged(account);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public void addOnAccountChangedListener(OnAccountChangedListener listener) {
        // Created on first add; adding the same listener twice has no effect.
        if (listeners == null)
            listeners = new LinkedList<OnAccountChangedListener>();
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeOnAccountChangedListener(OnAccountChangedListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    public void addOnAvatarChangedListener(OnAvatarChangedListener listener) {
        if (avatarListeners == null)
            avatarListeners = new LinkedList<OnAvatarChangedListener>();
        if (!avatarListeners.contains(listener))
            avatarListeners.add(listener);
    }

    public void removeOnAvatarChangedListener(OnAvatarChangedListener listener) {
        if (avatarListeners != null)
            avatarListeners.remove(listener);
    }

    public interface OnAccountChangedListener {
        public void onAccountChanged(float newAmount);
    }

    public interface OnAvatarChangedListener {
        public void onNewAvatarDownloaded();
    }

    /**
     * Bit masks tested against the status word. LIMIT50 is the union of the LIMIT10 and LIMIT25
     * bits.
     */
    public enum Flag {

        MUTE(0x00000001),
        ADM(0x00000002),
        TESTER(0x00000004),
        BADGUY(0x00000008),
        TD(0x00000010),
        RESERVED2(0x00000020),
        VIP(0x00000040),
        MONEY(0x00000080),
        PROMO(0x00000400),
        LIMIT(0x00002000),
        LIMIT10(0x00004000),
        LIMIT25(0x00008000),
        LIMIT50(LIMIT10.value + LIMIT25.value),
        CHEATER(0x00010000),
        KID(0x00080000),
        CLUB(0x00002000);

        public final int value;

        private Flag(int value) {
            this.value = value;
        }

    }

    /**
     * Masks for the local filter word used by the mute and ignore accessors.
     */
    private enum Filter {

        NONE(0x00000000),
        MUTE(0x00000001),
        IGNORE(0x00000002);

        public final int value;

        private Filter(int value) {
            this.value = value;
        }
    }

    /**
     * The value is the index into avatarBitmaps. fromInt returns null for a value that matches no
     * size.
     */
    public enum AvatarSize {
        SMALL(0),
        MEDIUM(1),
        BIG(2);

        private int value;

        private AvatarSize(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        public static AvatarSize fromInt(int val) {
            for (int i = 0; i < AvatarSize.values().length; i++) {
                if (AvatarSize.values()[i].getValue() == val) {
                    return AvatarSize.values()[i];
                }
            }
            return null;
        }
    }

    /**
     * Per-user statistics read from a stream of big-endian ints in a fixed order: 21 ints in all,
     * with two for userId and one for each other field. setStatistics copies status and rating
     * from here into the player.
     */
    public static class Stat {

        public final long userId;
        private int status;
        public final long lastLogin;
        public final long onlineTime;
        public final int realLevel;
        public final int registration;
        public final int nGames;
        public final int nWin;
        public final int nLost;
        public final int nDraw;
        public final int avgOppRating;
        private int rating;
        public final int maxRating;
        public final int nMt;
        public final int nMtWin;
        public final int nTr;
        public final int nTr1;
        public final int nTr2;
        public final int nTr3;
        public final int ladderPos;

        public Stat(DataInputStream dis) throws IOException {
            // Java evaluates operands left to right, so the first int read is the multiplied part.
            // The L suffix keeps the product in long. For example, reads of 1 and 5 give
            // 2147483652.
            userId = dis.readInt() * 2147483647L + dis.readInt();
            status = dis.readInt();
            lastLogin = dis.readInt();
            onlineTime = dis.readInt();
            realLevel = dis.readInt();
            registration = dis.readInt();
            nGames = dis.readInt();
            nWin = dis.readInt();
            nLost = dis.readInt();
            nDraw = dis.readInt();
            avgOppRating = dis.readInt();
            rating = dis.readInt();
            maxRating = dis.readInt();
            nMt = dis.readInt();
            nMtWin = dis.readInt();
            nTr = dis.readInt();
            nTr1 = dis.readInt();
            nTr2 = dis.readInt();
            nTr3 = dis.readInt();
            ladderPos = dis.readInt();
        }
    }

    /**
     * On the UI thread, it asks the server for the player's details when no statistics are known
     * yet. In the background, it polls up to 10 times at 500 ms, about 5 seconds, for
     * setStatistics to supply them, then downloads the bitmap using the user id. If the statistics
     * never arrive, the result is null.
     */
    private class DownloadCustomAvatarTask extends AsyncTask<AvatarSize, Void, Bitmap> {

        AvatarSize size;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (statistics == null)
                TCPClient.getSharedClient().sendFingerPid(getPid());
        }

        @Override
        protected Bitmap doInBackground(AvatarSize... params) {
            Bitmap result = null;
            size = params[0];
            int i = 10;
            while (i-- > 0) {
                try {
                    if (statistics == null)
                        Thread.sleep(500);
                    else
                        break;
                }
                catch (InterruptedException e) {
                    // An interrupt ends the wait with no bitmap.
                    return result;
                }
            }
            if (statistics != null) {
                // MEDIUM and the other sizes map to different size values in the query.
                result = SharedHTTPClient.downloadBitmap("http://www.game-site.example/cgi-bin/get_avatar.plx?size=" + (size == AvatarSize.MEDIUM ? 3 : 2) + "&uid=" + statistics.userId);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null)
                setAvatar(size, result);
            // Clearing the task lets the next MEDIUM request start another download, including
            // after a null result.
            currentDownloadTask = null;
        }
    }
}
