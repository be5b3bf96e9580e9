/*
 * Keeps the latest chat messages in a bounded queue, numbering them from one upward. Each new
 * message goes to the single registered listener or, with none registered, is counted as unread.
 * Setting a listener replays the whole queue to it and resets the unread count.
 */
package ru.valsatro.achess.chat;

import java.util.ArrayDeque;
import java.util.Deque;

public class ChatModel {
    private static final String TAG = "CM";
    private static final int MAX_MESSAGES = 40;
    private int maxMsgs;

    private Deque<ChatMessage> msgs;
    private volatile IChatListener listener;
    private int unreadMsgs;

    private int lastMsgId;

    public ChatModel() {
        this(MAX_MESSAGES);
    }

    public ChatModel(int maxMessages) {
        this.maxMsgs= maxMessages;
        msgs= new ArrayDeque<>(maxMessages);
    }

    /**
     * At capacity the oldest message is dropped; clear does not reset lastMsgId, so numbers keep
     * rising and listeners that filter by number still accept new messages.
     */
    public void addChatMsg(String s) {
        if (msgs.size() >= maxMsgs) {
            msgs.removeFirst();
        }
        ChatMessage cm= new ChatMessage(++lastMsgId, s);
        msgs.add(cm);
        // The volatile field is read once, so the null check and the call see the same listener.
        IChatListener listener= this.listener;
        if (listener != null) {
            listener.onChatMessage(cm);
        } else {
            unreadMsgs++;
        }
    }

    public void clear() {
        msgs.clear();
        unreadMsgs= 0;
        IChatListener listener= this.listener;
        if (listener != null) {
            listener.clear();
        }
    }

    public void setListener(IChatListener listener) {
        this.listener= listener;
        if (listener != null) {
            listener.addChatMessages(msgs);
            unreadMsgs= 0;
        }
    }

    public int getUnreadMessages() {
        return unreadMsgs;
    }

    public void removeChatListener() {
        listener= null;
    }
}
