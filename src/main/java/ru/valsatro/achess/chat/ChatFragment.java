/*
 * Shows the hall chat in a scrolling text view fed by the shared ChatModel. The fragment becomes
 * the model's listener in onStart and detaches in onStop. On attach the model replays its queued
 * messages, and only those numbered above the last one shown are appended. Each message goes into
 * a locked text buffer capped at MAX_MESSAGES lines. The view is then refreshed on the UI thread,
 * staying scrolled to the end if the user was already there.
 */
package ru.valsatro.achess.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Queue;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.hall.BaseHallFragment;
import ru.valsatro.achess.ui.UiDispatcher;
import ru.valsatro.achess.util.CustomStringBuilder;
import ru.valsatro.dchess.R;

public class ChatFragment extends BaseHallFragment implements IChatListener {

    /**
     * Line cap for the buffer; once it is reached, each new message pushes out the oldest line.
     */
    private static final int MAX_MESSAGES = 40;

    private static final String TAG = "CF";

    public static final int MENU_ID = R.id.drawer_chat;

    private TextView chat;

    /**
     * Locked on its own monitor because flush posts the view update to the UI thread, so appends
     * and the read in doAddMessage can happen on different threads.
     */
    private CustomStringBuilder chatMessages = new CustomStringBuilder(1024);
    private ChatModel chatModel;

    /**
     * Number of the newest message appended, used to skip replayed messages that are already in
     * the buffer.
     */
    private int lastMessageId;
    private int numMessages;

    public ChatFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The model is taken from the application-wide hall controller, so messages added while
        // this fragment is stopped stay queued there for replay.
        chatModel = ApplicationContext.getInstance().getHallController().getChatModel();
        View v= inflateChat(inflater, container);
        chat= v.findViewById(R.id.chat);
        return v;
    }

    /**
     * Inflates the chat pane with its input and send button disabled; the game chat page uses it too.
     */
    public static View inflateChat(LayoutInflater inflater, ViewGroup container) {
        View v= inflater.inflate(R.layout.fragment_chat, container, false);
        ImageButton send= v.findViewById(R.id.chatSendBtn);
        send.setEnabled(false);
        TextView chatAdd= v.findViewById(R.id.chatAdd);
        chatAdd.setEnabled(false);
        chatAdd.setTextColor(Color.LTGRAY);
        chatAdd.setText(inflater.getContext().getString(R.string.add_message));
        ((TextView) v.findViewById(R.id.chat)).setMovementMethod(new ScrollingMovementMethod());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering makes the model replay its queued messages through addChatMessages.
        chatModel.setListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        chatModel.removeChatListener();
    }

    /**
     * Makes sure the message ends with a newline; at the cap, the text up to and including the
     * first newline is deleted instead of raising the count.
     */
    private void addMessage(String s) {
        synchronized (chatMessages) {
            chatMessages.append(s);
            if (!s.endsWith("\n")) {
                chatMessages.append('\n');
            }
            if (numMessages >= MAX_MESSAGES) {
                // drop the oldest line
                int ix= chatMessages.indexOf('\n');
                if (ix >= 0) {
                    chatMessages.delete(0, ix + 1);
                }
            } else {
                numMessages++;
            }
        }
    }

    private void flush() {
        UiDispatcher.runOnUiThread(() -> doAddMessage());
    }

    private void doAddMessage() {
        // Example: a 400 px view with 20 px lines shows 20 lines; with 30 lines of text the bottom
        // offset is (30 - 20) * 20 = 200, and the user counts as at the bottom when getScrollY()
        // is at least 200.
        int lh= chat.getHeight() / chat.getLineHeight();
        int l= chat.getLineCount();
        // keep scrolling to the end only if the user was already at the bottom
        boolean bottom= true;
        if (l > lh) {
            int scroll= (l - lh) * chat.getLineHeight();
            bottom= chat.getScrollY() >= scroll;
        }
        synchronized (chatMessages) {
            chat.setText(chatMessages.toString());
        }
        if (bottom) {
            // Counted again because the new text may wrap into a different number of lines.
            l= chat.getLineCount();
            if (l > lh) {
                int scroll= (l - lh) * chat.getLineHeight();
                chat.scrollTo(0, scroll);
            }
        }
    }

    @Override
    public void onChatMessage(ChatMessage msg) {
        lastMessageId= msg.getNum();
        addMessage(msg.getMessage());
        flush();

    }

    @Override
    public void addChatMessages(Queue<ChatMessage> msgs) {
        boolean f= false;
        for (ChatMessage msg: msgs) {
            // Messages numbered at or below the last one shown are skipped, so a replay after
            // onStop and onStart does not duplicate the buffer; each accepted message also posts
            // its own refresh.
            if (msg.getNum() > lastMessageId) {
                onChatMessage(msg);
                f= true;
            }
        }
        if (f) {
            flush();
        }
    }

    @Override
    public void clear() {
        synchronized (chatMessages) {
            chatMessages.clear();
            numMessages= 0;
        }
        chat.setText("");
    }
}
