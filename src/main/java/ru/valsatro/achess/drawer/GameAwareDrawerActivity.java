package ru.valsatro.achess.drawer;

import android.os.Bundle;

import ru.valsatro.achess.board.BoardController;
import ru.valsatro.achess.board.GameContext;
import ru.valsatro.achess.board.IBoardListener;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.menu.Actions;
import ru.valsatro.achess.menu.ActivityType;
import ru.valsatro.achess.menu.MenuAction;

/**
 * Drawer activity whose drawer also lists the open games.
 */
public abstract class GameAwareDrawerActivity extends DrawerActivity implements IBoardListener {

	public GameAwareDrawerActivity(int layoutId, int drawerLayoutId, ActivityType type) {
		super(layoutId, drawerLayoutId, type);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BoardController boardController = ApplicationContext.getInstance().getBoardController();
		for (GameContext game : boardController.getGames()) {
			addGameAction(game.getId(), game.getTitle());
		}
		boardController.addBoardListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ApplicationContext.getInstance().getBoardController().removeBoardListener(this);
	}

	/**
	 * A game entry keeps the game id as its menu id.
	 */
	private void addGameAction(int gameId, String title) {
		addDrawerAction(new MenuAction(gameId, Actions.GAME_ACTION.getActivityType(),
				Actions.GAME_ACTION.getActionClass(), title), title);
	}

	private MenuAction getGameAction(int gameId) {
		for (MenuAction action : getDrawerActions()) {
			if (action.getActivityType() == ActivityType.GAME && action.getMenuId() == gameId) {
				return action;
			}
		}
		return null;
	}

	/**
	 * Called from the event thread when a game opens, and from the UI thread when a board closes.
	 */
	@Override
	public void boardOpened(int gameId, String title) {
		runOnUiThread(() -> addGameAction(gameId, title));
	}

	@Override
	public void boardClosed(int gameId) {
		runOnUiThread(() -> {
			MenuAction action = getGameAction(gameId);
			if (action != null) {
				removeDrawerAction(action);
			}
		});
	}

	/**
	 * A game entry picked outside the game screen opens that screen with the game.
	 */
	@Override
	public void showAction(MenuAction action) {
		if (action.getActivityType() == ActivityType.GAME && !action.getActionClass().isInstance(this)) {
			ApplicationContext.getInstance().getBoardController().showGame(action.getMenuId());
			return;
		}
		super.showAction(action);
	}
}
