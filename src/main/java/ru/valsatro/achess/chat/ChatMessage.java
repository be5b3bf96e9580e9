/*
 * Pairs a chat line's text with the sequence number ChatModel gives it.
 */
package ru.valsatro.achess.chat;

public class ChatMessage {
    private  int num;
    private String msg;

    public ChatMessage(int num, String msg) {
        this.num= num;
        this.msg= msg;
    }

    public String getMessage() {
        return msg;
    }

    public int getNum() {
        return num;
    }
}
