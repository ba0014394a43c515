/*
 * Chat list that shows lines from a ChatDataSource, optionally limited to messages sent by or to a
 * given set of pids. While attached it polls the source once a second through a Handler and
 * rebuilds the list only when the source's version number differs from the one last loaded.
 * Detaching stops the polling, resets the version and empties the list, so the next attach reloads
 * everything. The filter and source can be set at any time; a changed filter takes effect only at
 * the next version change or reattach.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ListView;

import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLine;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class MiniChatView extends ListView {

    private ChatDataSource dataSource;
    /**
     * Null means no filter, so every line is shown.
     */
    private List<Integer> privateParticipants = null;

     private ChatActivity.ChatMessageAdapter adapter;
    private List<ChatLine> messageList = new ArrayList<ChatLine>();

    public MiniChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        int m = DIPConvertor.dptopx(2);
        setPadding(m, m, m, m);
        // Always-scroll transcript mode keeps the newest line in view as lines are added.
        adapter = new ChatActivity.ChatMessageAdapter(context, messageList);
        setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        setStackFromBottom(false);
        setAdapter(adapter);
        
    }

    public void setPrivateParticipants(List<Integer> privateParticipants) {
        this.privateParticipants = privateParticipants;
    }

    public ChatDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ChatDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * -1 means nothing is loaded yet, so the first poll reloads unless the source itself reports
     * -1.
     */
    private int messageVersion = -1;
    private Handler handler = new Handler();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor no polling is started.
        if (isInEditMode())
            return;
        handler.post(updateMessages);
        Log.d("on attach mini view");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode())
            return;
        handler.removeCallbacks(updateMessages);
        messageVersion = -1; // clear cache
        adapter.clear();
        Log.d("on dettach mini view");
    }

    // Polls the data source once a second and reloads the list when its version changes
    private Runnable updateMessages = new Runnable() {
        public void run() {

            if (dataSource != null && messageVersion != dataSource.getMessagesListVersion()) {
                adapter.clear();
                List<ChatLine> msgs = dataSource.getMessages();

                for (ChatLine msg : msgs) {

                    // A line is kept when either its receiver or its sender is among the
                    // participants.
                    if (privateParticipants == null || privateParticipants.contains(msg.recieverPid) || privateParticipants.contains(msg.senderPid)) {
                        adapter.add(msg);
                    }

                }

                messageVersion = dataSource.getMessagesListVersion();
            }
            // Rescheduled on every run, so polling continues until onDetachedFromWindow removes
            // the callback.
            handler.postDelayed(updateMessages, 1000);
        }
    };

}
