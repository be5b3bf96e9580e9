/*
 * Receives a user's profile data and, optionally, a measured ping to that user.
 */
package ru.valsatro.achess.dlg;

import ru.valsatro.achess.net.UserInfo;

/**
 * Получатель информации о пользователе.
 */
public interface IUserInfoListener {

    void setUserInfo(UserInfo info);

    default void setPingMs(int userId, long lagMs) {}
}
