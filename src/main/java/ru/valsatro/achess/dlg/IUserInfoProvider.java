/*
 * Keeps the listeners that receive user info and names the user being shown.
 */
package ru.valsatro.achess.dlg;

import ru.valsatro.achess.hall.User;

public interface IUserInfoProvider {

    public void addUserInfoListener(IUserInfoListener listener);

    public void removeUserInfoListener(IUserInfoListener listener);

    public User getShownUser();
}
