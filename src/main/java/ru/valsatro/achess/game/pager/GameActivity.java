/*
 * Shows one open game at a time from the board controller, on five fragment pages that register as
 * listeners under fixed slot numbers. Game events arrive through IGameListener, possibly off the
 * UI thread. Each is checked against the shown game's id and then posted to the UI thread for
 * every started page. The shown game can change in place through a new intent, a drawer entry or
 * closing the current board; the game context's listener moves with it. The options menu is
 * rebuilt after each change that alters which controls are offered.
 */
package ru.valsatro.achess.game.pager;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.function.Consumer;

import ru.valsatro.achess.board.BoardController;
import ru.valsatro.achess.board.GameContext;
import ru.valsatro.achess.board.IGameContext;
import ru.valsatro.achess.board.IGameListener;
import ru.valsatro.achess.board.IGameProvider;
import ru.valsatro.achess.board.Move;
import ru.valsatro.achess.board.Position;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.EventController;
import ru.valsatro.achess.control.ITimerListener;
import ru.valsatro.achess.control.IUninterruptible;
import ru.valsatro.achess.drawer.GameAwareDrawerActivity;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.menu.ActivityType;
import ru.valsatro.achess.menu.MenuAction;
import ru.valsatro.achess.net.GameStop;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.dchess.R;

/**
 * Game screen: the pages of one open game in a pager (0 board, 1 chat, 2 info, 3 notation,
 * 4 viewers) and the game's controls in the options menu.
 */
public class GameActivity extends GameAwareDrawerActivity implements IGameProvider, IGameListener, IUninterruptible {

	private static final String TAG = "GA";

	/**
	 * PAGES sizes both the listener slots and the pager. addGameListener indexes the array
	 * directly, so a slot outside 0 to 4 throws.
	 */
	private static final int PAGES = 5;

	private final IGameActivityListener[] listeners = new IGameActivityListener[PAGES];

	/**
	 * volatile because event callbacks read the game from other threads while the UI thread may
	 * swap it.
	 */
	private volatile GameContext game;
	private BoardController boardController;
	private ViewPager pager;

	public GameActivity() {
		super(R.layout.activity_game, R.id.game_drawer_layout, ActivityType.GAME);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ApplicationContext ctx = ApplicationContext.getInstance();
		boardController = ctx.getBoardController();
		// The provider and the game are set before super.onCreate, so they are already in place
		// when the base class registers this activity as a board listener.
		ctx.setGameProvider(this);
		game = boardController.getGame(getIntent().getLongExtra(BoardController.GAME_ID, 0));
		super.onCreate(savedInstanceState);
		// When no open game matches the id (0 if the extra is missing), the screen closes. The
		// pager is never built, so showDefaultView does nothing.
		if (game == null) {
			finish();
			return;
		}
		game.setGameListener(this);
		setTitle(game.getTitle());
		pager = findViewById(R.id.game_pager);
		pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest game id. An id with no open game leaves the
		// current game shown.
		setIntent(intent);
		GameContext next = boardController.getGame(intent.getLongExtra(BoardController.GAME_ID, 0));
		if (next != null) {
			showGame(next);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GameContext current = game;
		if (current != null) {
			current.setGameListener(null);
		}
		ApplicationContext ctx = ApplicationContext.getInstance();
		// The provider is cleared only if it is still this activity, since a newer game screen may
		// already have set itself in its own onCreate.
		if (ctx.getGameProvider() == this) {
			ctx.setGameProvider(null);
		}
	}

	/**
	 * Shows another open game on the pages.
	 */
	private void showGame(GameContext next) {
		GameContext current = game;
		// The old game loses its listener only when it is a different game. For the same game the
		// listener is simply set again below.
		if (current != null && current != next) {
			current.setGameListener(null);
		}
		game = next;
		next.setGameListener(this);
		setTitle(next.getTitle());
		// Only started pages are told of the new game. Stopped pages are skipped.
		for (IGameActivityListener listener : listeners) {
			if (listener != null && listener.isActive()) {
				listener.setGame(next);
			}
		}
		invalidateOptionsMenu();
	}

	public int getGameId() {
		GameContext current = game;
		return current != null ? current.getId() : 0;
	}

	@Override
	public void showDefaultView() {
		if (pager != null) {
			pager.setCurrentItem(0);
		}
	}

	/**
	 * A game entry of the drawer shows its game here.
	 */
	@Override
	public void showAction(MenuAction action) {
		// A game entry first switches the shown game here, and then super runs the shared drawer
		// handling for the same action.
		if (action.getActivityType() == ActivityType.GAME) {
			GameContext next = boardController.getGame(action.getMenuId());
			if (next != null) {
				showGame(next);
			}
		}
		super.showAction(action);
	}

	/**
	 * IGameProvider
	 */
	@Override
	public void addGameListener(int id, IGameActivityListener listener) {
		// The slot is the page's fixed index, and a null listener empties it.
		listeners[id] = listener;
	}

	@Override
	public IGameContext getGameContext() {
		return game;
	}

	/**
	 * The chat lines are the text events of the game.
	 */
	@Override
	public String getChatMessages() {
		StringBuilder sb = new StringBuilder();
		GameContext current = game;
		if (current != null) {
			// Text events are appended as they stand, with no separator added. Events of any other
			// type are skipped.
			current.iterateEvents(o -> {
				if (o instanceof String) {
					sb.append((String) o);
				}
				return true;
			});
		}
		return sb.toString();
	}

	/**
	 * Runs a page update on the UI thread for the shown game only.
	 */
	private void dispatch(int gameId, Runnable r) {
		// Events for a game that is not on screen are dropped here. getGameId is 0 when no game is
		// shown.
		if (gameId == getGameId()) {
			runOnUiThread(r);
		}
	}

	private IGameActivityListener page(int slot) {
		IGameActivityListener listener = listeners[slot];
		// A slot counts only when it is filled and its page is started.
		return listener != null && listener.isActive() ? listener : null;
	}

	private void forPages(Consumer<IGameActivityListener> call) {
		for (int i = 0; i < PAGES; i++) {
			IGameActivityListener listener = page(i);
			if (listener != null) {
				call.accept(listener);
			}
		}
	}

	/**
	 * IGameListener; every first int is the game id.
	 */
	@Override
	public void tick(int gameId) {
		// Unlike the other events, a tick is not posted to the UI thread. It goes straight to the
		// board page, and only if that page implements ITimerListener.
		IGameActivityListener board = page(0);
		if (gameId == getGameId() && board instanceof ITimerListener) {
			((ITimerListener) board).tick();
		}
	}

	@Override
	public void gameMove(int gameId, Move move) {
		dispatch(gameId, () -> forPages(l -> l.gameMove(move)));
	}

	@Override
	public void setPosition(int gameId, Position position) {
		dispatch(gameId, () -> forPages(l -> l.setPosition(position)));
	}

	@Override
	public void moveDone(int gameId, Move move) {
		dispatch(gameId, () -> forPages(l -> l.moveDone(move)));
	}

	@Override
	public void moveRollback(int gameId) {
		dispatch(gameId, () -> forPages(IGameActivityListener::moveRollback));
	}

	@Override
	public void drawDec(int gameId) {
		dispatch(gameId, () -> {
			forPages(IGameActivityListener::drawDec);
			invalidateOptionsMenu();
		});
	}

	@Override
	public void gameStart(int gameId) {
		dispatch(gameId, () -> {
			forPages(IGameActivityListener::gameStart);
			invalidateOptionsMenu();
		});
	}

	@Override
	public void gameStop(int gameId, GameStop gs) {
		dispatch(gameId, () -> {
			forPages(l -> l.gameStop(gs));
			// The title is read again because the game's title may change when it stops.
			setTitle(game.getTitle());
			invalidateOptionsMenu();
		});
	}

	@Override
	public void gameUpdated(int gameId) {
		dispatch(gameId, () -> forPages(IGameActivityListener::gameUpdated));
	}

	@Override
	public void gamer(int gameId, User user, boolean started) {
		dispatch(gameId, () -> forPages(l -> {
			if (started) {
				l.addGamer(user);
			} else {
				l.removeGamer(user);
			}
		}));
	}

	@Override
	public void removeUser(int gameId, User user) {
		dispatch(gameId, () -> forPages(l -> l.removeGamer(user)));
	}

	@Override
	public void updateGamer(User user) {
		// This carries no game id, so it reaches every started page whichever game is shown.
		runOnUiThread(() -> forPages(l -> l.updateGamer(user)));
	}

	@Override
	public void chatMessage(int gameId, String message) {
		// The message text itself is not passed on. The chat page rebuilds its text from the
		// game's events through getChatMessages.
		dispatch(gameId, () -> forPages(IGameActivityListener::chatUpdated));
	}

	@Override
	public void drawRequested(int gameId, int color) {
		dispatch(gameId, () -> {
			forPages(l -> l.drawRequested(color));
			invalidateOptionsMenu();
		});
	}

	/**
	 * Controls
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.game, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		GameContext current = game;
		// The flags narrow step by step. With the drawer open, or no game, every control is
		// hidden. A viewer who is not a player sees only flip and close. The draw and resign
		// controls also need the game to be played.
		boolean open = current != null && !isDrawerOpen();
		boolean player = open && current.isPlayer();
		boolean played = player && current.isPlayed();
		// Ready is shown to a player in state 1 who has not yet sent ready.
		menu.findItem(R.id.game_ready).setVisible(player && current.state == 1 && !current.isReady());
		menu.findItem(R.id.game_draw).setVisible(played && current.drawBtn && !current.isDrawRequested());
		menu.findItem(R.id.game_draw_accept).setVisible(played && current.isDrawRequested());
		menu.findItem(R.id.game_draw_decline).setVisible(played && current.isDrawRequested());
		menu.findItem(R.id.game_resign).setVisible(played);
		menu.findItem(R.id.game_flip).setVisible(open);
		menu.findItem(R.id.game_close).setVisible(open);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		GameContext current = game;
		int id = item.getItemId();
		if (current == null) {
			return super.onOptionsItemSelected(item);
		}
		EventController ec = ApplicationContext.getInstance().getEventController();
		if (id == R.id.game_ready) {
			ec.putEvent(ProtoConsts.GAME_READY, ProtoConsts.SEND, true, current.id, null, 0);
			// Local state is changed at once, so the menu rebuilt below already hides the control
			// that was just used.
			current.setReady();
		} else if (id == R.id.game_draw) {
			ec.putEvent(ProtoConsts.DRAW_REQ, ProtoConsts.SEND, true, current.id, null, 0);
			// the next offer only after ten more moves
			current.drawBtn = false;
			current.drawOfr = 0;
		} else if (id == R.id.game_draw_accept) {
			ec.putEvent(ProtoConsts.DRAW_AGREE, ProtoConsts.SEND, true, current.id, null, 0);
			current.clearInDrawRequest();
		} else if (id == R.id.game_draw_decline) {
			ec.putEvent(ProtoConsts.DRAW_DEC, ProtoConsts.SEND, true, current.id, null, 0);
			current.clearInDrawRequest();
		} else if (id == R.id.game_resign) {
			ec.putEvent(ProtoConsts.REFEND, ProtoConsts.SEND, true, current.id, null, 0);
		} else if (id == R.id.game_flip) {
			// Flipping is local only: no event is sent, and the pages redraw from the swapped
			// context.
			current.swap();
			forPages(IGameActivityListener::swap);
		} else if (id == R.id.game_close) {
			close(current);
		} else {
			return super.onOptionsItemSelected(item);
		}
		invalidateOptionsMenu();
		return true;
	}

	/**
	 * Closes the board and shows the game that takes its place, or leaves the screen when none is
	 * left.
	 */
	private void close(GameContext current) {
		// boardClosed gives the game that takes the closed board's place, or null when none is
		// left.
		GameContext next = boardController.boardClosed(current.id);
		current.setGameListener(null);
		if (next != null) {
			showGame(next);
		} else {
			game = null;
			finish();
		}
	}

	private class PagesAdapter extends FragmentPagerAdapter {

		PagesAdapter(FragmentManager fm) {
			// With this behavior every page the pager keeps is resumed, not only the current one.
			// So the pages next to it stay started, count as active and receive events.
			super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
		}

		@Override
		public int getCount() {
			return PAGES;
		}

		@NonNull
		@Override
		public Fragment getItem(int position) {
			// The position order must match the slot number each page registers under; the chat
			// page, for example, uses slot 1.
			switch (position) {
				case 0:
					return new BoardFragment();
				case 1:
					return new GameChatFragment();
				case 2:
					return new GameInfoFragment();
				case 3:
					return new GameNotationFragment();
				default:
					return new GamersFragment();
			}
		}
	}
}
