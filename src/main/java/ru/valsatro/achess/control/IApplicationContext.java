/*
 * Gives access to the shared services, configuration, resources and Android context.
 * EventController, for example, fetches its controllers here in initService, reads its debug
 * setting through getConfig and shows debug text through showMessage.
 */
package ru.valsatro.achess.control;

import android.content.Context;

import ru.valsatro.achess.board.BoardController;
import ru.valsatro.achess.hall.HallController;
import ru.valsatro.achess.net.NetworkController;
import ru.valsatro.achess.util.Util;

public interface IApplicationContext {
	public Util util();
	public NetworkController getNetworkController();
	public Config getConfig();
    public Controller getController();
    public HallController getHallController();
    public BoardController getBoardController();
	public Context getAndroidContext();
	public EventController getEventController();
    public boolean haveNetworkConnection();

    public void showMessage(String msg);
    public boolean getBoolean(int resourceId, boolean defaultValue);
    public String getString(int id);
    public ScreenService getScreenService();
    boolean toBeTransliterated();
}
