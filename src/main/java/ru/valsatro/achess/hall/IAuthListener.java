/*
 * Receives the reply to an authentication request: member id, result state and an int array of
 * extra data.
 */
package ru.valsatro.achess.hall;

public interface IAuthListener {

    void onAuthResponse(int memId, int state, int[] data);

}
