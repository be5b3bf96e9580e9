/*
 * Lists the two fragment kinds, users and chat.
 */
package ru.valsatro.achess.control;

public enum FragmentType {
    USERS,
    CHAT
}
