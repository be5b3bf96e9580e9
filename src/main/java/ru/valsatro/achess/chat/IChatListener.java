package ru.valsatro.achess.chat;

import java.util.Queue;

/**
 * Receiver of chat updates from ChatModel; at most one is attached at a time.
 */
public interface IChatListener {
    /**
     * Новое сообщение чата
     * @param message сообщение
     */
    void onChatMessage(ChatMessage message);

    /**
     * @param messages последние сообщения
     */
    void addChatMessages(Queue<ChatMessage> messages);

    /**
     * Drop everything shown; called when the model is cleared.
     */
    void clear();
}
