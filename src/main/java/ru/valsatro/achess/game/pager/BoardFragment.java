/*
 * Shows one chess game inside a pager page: a board, player names, a result label, a clock, a
 * one-line notation strip and four navigation buttons. The hosting activity acts as IGameProvider.
 * The fragment registers itself there as listener slot 0 and pulls the game context when it is
 * started or made visible. Game events (start, stop, move, draw request, position) lead to
 * GameUpdater.update, which starts or stops the clock and posts a rebuild to the UI thread. The
 * rebuild replays the events to rebuild the board and notation, then fits the notation to the view
 * width with the viewed event in bold. Board taps become selections, moves or premoves only for an
 * IPlayedGame in which the user is a player.
 */
package ru.valsatro.achess.game.pager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.valsatro.achess.archieve.IArcGameListener;
import ru.valsatro.achess.board.ChessClock;
import ru.valsatro.achess.board.GameContext;
import ru.valsatro.achess.board.IGameContext;
import ru.valsatro.achess.board.IGameProvider;
import ru.valsatro.achess.board.IPlayedGame;
import ru.valsatro.achess.board.JBoard;
import ru.valsatro.achess.board.Move;
import ru.valsatro.achess.board.Position;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.ITimerListener;
import ru.valsatro.achess.net.GameStop;
import ru.valsatro.achess.ui.UiDispatcher;
import ru.valsatro.achess.util.Consts;
import ru.valsatro.achess.util.CustomStringBuilder;
import ru.valsatro.dchess.R;

public class BoardFragment extends Fragment implements IGameActivityListener, ITimerListener, OnClickListener, OnTouchListener, IArcGameListener {
	private final static String TAG = "BF";
	private JBoard board;
	private TextView result;
	private TextView leftPlayer;
	private TextView rightPlayer;
	private TextView notation;
	private ViewGroup boardContainer;
	private ViewGroup adViewContainer;
	/**
	 * Set in onCreateView only when an ad container exists and the game is not being played;
	 * layouted clears it on its first pass that has a game.
	 */
	private boolean toShowAd;
	private Button navFirst;
	private Button navPrev;
	private Button navNext;
	private Button navLast;
	private ViewGroup nav;
	/**
	 * Whether the action bar was showing when the view was created.
	 */
	private boolean navVisible;
	private IGameProvider gameProvider;
	/**
	 * True from onCreateView until onDestroy.
	 */
	private boolean created;
	/**
	 * True between onStart and onStop; setGame and onGameLoaded do nothing while it is false.
	 */
	private volatile boolean active;
	private IGameContext currentGame;
	/**
	 * The same object as currentGame when that implements IPlayedGame, otherwise null; board input
	 * and the event refreshes in updateGame require it.
	 */
	private IPlayedGame playedGame;
	private GameUpdater gameUpdater;
	private ChessClock clock;
	/**
	 * Count of leading notation characters dropped on the previous render, kept so the strip does
	 * not jump back to the start on each update; reset by setGame and whenever the highlighted
	 * event starts at or before the cut.
	 */
	private int notCutLeft;
	/**
	 * Last measured width of the notation view; it is zero until the first layout, and no notation
	 * is drawn while it is zero.
	 */
	private volatile int notWidth;
	
	/**
	 * Acts only while started: shows the navigation buttons, rebuilds the view and resynchronises
	 * the button states.
	 */
	@Override
	public void onGameLoaded() {
		if (active) {
			setButtonsVisible(true);
			gameUpdater.update();
			enableButtons();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		navVisible = isShowing();
		gameUpdater = new GameUpdater();
		View view = inflater.inflate(R.layout.game_board, container, false);
		clock = new ChessClock(view);
		board = (JBoard) view.findViewById(R.id.board);
		board.setOnTouchListener(this);
		navFirst = (Button) view.findViewById(R.id.board_nav_first);
		navFirst.setOnClickListener(this);
		navPrev = (Button) view.findViewById(R.id.board_nav_prev);
		navPrev.setOnClickListener(this);
		navNext = (Button) view.findViewById(R.id.board_nav_next);
		navNext.setOnClickListener(this);
		navLast = (Button) view.findViewById(R.id.board_nav_last);
		navLast.setOnClickListener(this);
		result = (TextView) view.findViewById(R.id.board_res);
		leftPlayer = (TextView) view.findViewById(R.id.board_player_left);
		rightPlayer = (TextView) view.findViewById(R.id.board_player_right);
		notation = (TextView) view.findViewById(R.id.not);
		boardContainer = (ViewGroup) view.findViewById(R.id.board_layout);
		nav = (ViewGroup) view.findViewById(R.id.nav);
		adViewContainer = (ViewGroup) view.findViewById(R.id.adViewContainer);
		// The ad container is dropped for a game being played; otherwise toShowAd makes the first
		// layout pass measure the free space.
		if (adViewContainer != null) {
			if (playedGame != null && playedGame.isPlayed()) {
				adViewContainer = null;
			} else {
				toShowAd = true;
			}
		}
		// One listener is attached to both the notation and the board, so a layout pass on either
		// re-runs layouted.
		OnGlobalLayoutListener layoutListener = new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layouted();
			}
		};
		ViewTreeObserver vto = notation.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(layoutListener);
		}
		vto = board.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(layoutListener);
		}
		created = true;
		// The activity must implement IGameProvider, or this cast throws ClassCastException;
		// onDestroy clears the same slot 0.
		gameProvider = (IGameProvider) getActivity();
		if (gameProvider != null) {
			currentGame = gameProvider.getGameContext();
			gameProvider.addGameListener(0, this);
		}
		return view;
	}

	private boolean isShowing() {
		Activity activity = getActivity();
		if (activity == null) {
			return false;
		}
		ActionBar ab = activity.getActionBar();
		return ab != null && ab.isShowing();
	}

	/**
	 * Re-renders only when the notation width changes, because setNotation fits the text to
	 * notWidth; returns at once until a game is known.
	 */
	private void layouted() {
		if (currentGame == null) {
			return;
		}
		final int w = notation.getWidth();
		if (w != notWidth) {
			notWidth = w;
			gameUpdater.update();
		}
		if (toShowAd) {
			toShowAd = false;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				final int top = notation.getTop();
				final int bottom = rightPlayer.getBottom();
				final int width = boardContainer.getWidth();
				final int boardR = board.getRight();
			} else {
				final int height = boardContainer.getHeight();
				final int bottom = notation.getBottom();
				final int width = boardContainer.getWidth();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		created = false;
		if (gameProvider != null) {
			// Passing null clears slot 0 registered in onCreateView.
			gameProvider.addGameListener(0, null);
			gameProvider = null;
		}
	}

	/**
	 * When the pager page becomes visible, takes the provider's current game; setGame ignores this
	 * unless the fragment is started.
	 */
	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			setGame();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
		setGame();
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}
	/**
	 * Leaves the previous text in place when the game reports no result string.
	 */
	private void setResult() {
		if (result != null) {
			String r = currentGame.getStringResult();
			if (r != null) {
				result.setText(r);
			}
		}
	}
	/**
	 * Computes the wanted state of Prev/Next and flips only buttons whose state differs, First
	 * together with Prev and Last together with Next. Because revert flips rather than sets, First
	 * must stay in step with Prev and Last with Next. Example: Prev is enabled and the viewed
	 * event becomes the first, so hasPrevEvents is false, updPrev is true, and First and Prev both
	 * turn disabled and dark grey.
	 */
	private void enableButtons() {
		boolean isPrev;
		boolean isNext;
		if (currentGame.canNavigate()) {
			isPrev = currentGame.hasPrevEvents();
			isNext = currentGame.hasMoreEvents();
		} else {
			isPrev = false;
			isNext = false;
		}
		boolean updPrev = navPrev.isEnabled() != isPrev;
		boolean updNext = navNext.isEnabled() != isNext;
		if (updPrev || updNext) {
			Activity activity = getActivity();
			if (activity != null) {
				final boolean updPrev0 = updPrev;
				final boolean updNext0 = updNext;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (updPrev0) {
							revert(navFirst);
							revert(navPrev);
						}
						if (updNext0) {
							revert(navNext);
							revert(navLast);
						}
					}
				});
			}
		}
	}

	/**
	 * Toggles the enabled state and colours the text black when enabled and dark grey when
	 * disabled.
	 */
	private void revert(final Button b) {
		boolean enabled = !b.isEnabled();
		b.setEnabled(enabled);
		b.setTextColor(enabled ? Color.BLACK : Color.DKGRAY);
	}

	/**
	 * Forward search from from, inclusive; returns -1 when the character is not found or from is
	 * already past the end.
	 */
	private int indexOf(final char[] buf, final char ch, int from) {
		while (from < buf.length) {
			if (buf[from] == ch) {
				return from;
			}
			from++;
		}
		return -1;
	}

	/**
	 * Backward search from to, inclusive; returns -1 when not found or when to is negative.
	 */
	private int lastIndexOf(final char[] buf, final char ch, int to) {
		while (to >= 0) {
			if (buf[to] == ch) {
				return to;
			}
			to--;
		}
		return -1;
	}

	/**
	 * Serves both as the Runnable posted to the UI thread and as the iterator that receives each
	 * game event. Its fields are scratch state for one rebuild, and doUpdate resets them before
	 * iterating.
	 */
	private class GameUpdater implements Runnable, GameContext.IObjectIterator {
		private CustomStringBuilder buf;
		private Position position;
		/**
		 * One-based index of the event being viewed. At 0 no text is bold and no Move is applied
		 * to the position.
		 */
		private int viewedEvent;
		private int eventIndex;
		private int moveNumber;
		/**
		 * Character range in buf of the viewed event's text, made bold; both stay 0 when no event
		 * is viewed.
		 */
		private int markStart;
		private int markEnd;
		private StyleSpan boldSpan;
		private SpannableStringBuilder sb;
		/**
		 * Milliseconds for the left and right clocks; the left one belongs to currentGame.color().
		 */
		private long tmLeft;
		private long tmRight;

		GameUpdater() {
			buf = new CustomStringBuilder(512);
			position = new Position(false);
			boldSpan = new StyleSpan(Typeface.BOLD);
		}

		/**
		 * Keeps the clock running only in follow mode, otherwise stops it so doUpdate can set
		 * fixed times. The rebuild is posted to the UI thread and dropped when the fragment has no
		 * activity.
		 */
		private void update() {
			if (playedGame != null && playedGame.isFollowMode()) {
				clock.start();
			} else {
				clock.stop();
			}
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(this);
			}
		}

		@Override
		public void run() {
			doUpdate();
		}

		/**
		 * Synchronized so that two rebuilds never interleave on the shared scratch fields. Initial
		 * times come from the time controls in seconds; with color 0 white's goes left, e.g.
		 * tcw().sec() of 300 gives tmLeft 300000.
		 */
		synchronized private void doUpdate() {
			if (currentGame.color() == 0) {
				tmLeft = currentGame.tcw().sec() * 1000L;
				tmRight = currentGame.tcb().sec() * 1000L;
			} else {
				tmLeft = currentGame.tcb().sec() * 1000L;
				tmRight = currentGame.tcw().sec() * 1000L;
			}
			// The position is rebuilt from scratch by replaying the events up to the viewed one.
			position.init();
			viewedEvent = currentGame.getViewedEvent();
			moveNumber = 0;
			eventIndex = 0;
			markStart = 0;
			markEnd = 0;
			buf.clear();
			currentGame.iterateEvents(this);
			// The second argument flips the board when white is not at the bottom.
			board.setPosition(position, !currentGame.isWhiteBottom());
			// notation
			if (notWidth > 0) {
				// The previous left cut is kept only if the highlighted text still starts after
				// it. For example, with notCutLeft 30 and markStart 45, 30 chars are deleted and
				// the mark moves to 15. After stepping back to markStart 20, the cut resets to 0
				// and setNotation computes it again.
				if (notCutLeft > 0 && markStart > notCutLeft) {
					buf.delete(0, notCutLeft);
					markStart -= notCutLeft;
					markEnd -= notCutLeft;
				} else {
					notCutLeft = 0;
				}
				int maxLength = buf.length();
				if (maxLength > 0) {
					// At most 64 chars after the highlighted event are kept. For example, markEnd
					// 100 with 300 chars gives maxLength 164; with nothing highlighted the limit
					// is 64.
					int maxLength0 = markEnd + 64;
					if (maxLength > maxLength0) {
						maxLength = maxLength0;
					}
				}
				setNotation(maxLength, markStart, markEnd);
			}
			// A lesson that is not live shows zero times, and in follow mode the running clock is
			// left alone.
			if (currentGame.lesson() && !currentGame.live()) {
				clock.set(0L, 0L);
			} else if (playedGame == null || !playedGame.isFollowMode()) {
				clock.set(tmLeft, tmRight);
			}
		}

		/**
		 * Fits buf[0, maxLength) into one line of notWidth - 40 pixels. If the text up to the mark
		 * fits, it extends right by whole words until the next word would overflow and skips
		 * trimming. Otherwise it trims words from the left or right around the mark.
		 */
		private void setNotation(int maxLength, final int markStart, int markEnd) {
			if (maxLength <= 0) {
				notation.setText("");
			} else {
				// 1. calculate final bounds
				if (markEnd > maxLength) {
					markEnd = maxLength;
				}
				int maxWidth = notWidth - 40;
				Paint paint = notation.getPaint();
				final char[] buf = this.buf.getValue();
				boolean checkMax = true;
				if (markEnd <= 0 || paint.measureText(buf, 0, markEnd) <= maxWidth) {
					int newLength = maxLength;
					// pos is the start of a word after the mark. When the prefix up to that word's
					// ending space is too wide, newLength = pos - 1 cuts at the space before that
					// word. With no further space, the length stays maxLength.
					for (int pos = markEnd + 1; pos < maxLength;) {
						int v = indexOf(buf, ' ', pos);
						if (v >= 0) {
							if (v > 0 && paint.measureText(buf, 0, v) > maxWidth) {
								newLength = pos - 1;
								break;
							}
							pos = v + 1;
						} else {
							break;
						}
					}
					// When the cut lands right at markEnd, checkMax stays true and the trimming
					// below still runs.
					if (newLength != markEnd) {
						maxLength = newLength;
						checkMax = false;
					}
				}
				// 3. set right margin
				int minIndex = 0;
				// Each pass measures [minIndex, maxLength). While it is too wide, it drops a word
				// from the side with more text outside the mark. Example: markStart 80, markEnd
				// 86, maxLength 120 compares 80 chars before with 34 after, so the leading word
				// goes.
				if (checkMax) {
					while (true) {
						int newWidth = (int) paint.measureText(buf, minIndex, maxLength - minIndex);
						if (newWidth < maxWidth) {
							break;
						}
						if (markStart > 0 && markStart - minIndex > maxLength - markEnd) {
							int v = indexOf(buf, ' ', minIndex);
							if (v >= 0 && v < maxLength) {
								minIndex = v + 1;
								continue;
							}
						} else {
							int v = lastIndexOf(buf, ' ', maxLength - 1);
							if (v >= 0 && v > minIndex) {
								maxLength = v;
								continue;
							}
						}
						// no more word breaks: cut single characters from the left
						while (++minIndex < maxLength) {
							int w = (int) paint.measureText(buf, minIndex, maxLength - minIndex);
							if (w < maxWidth) {
								break;
							}
						}
						break;
					}
					// Accumulated so the next update deletes these chars up front and the strip
					// stays steady while stepping forward.
					notCutLeft += minIndex;
				}
				if (minIndex >= maxLength) {
					notation.setText("");
				} else if (markEnd <= 0) {
					notation.setText(buf, minIndex, maxLength - minIndex);
				} else {
					// Clamped to 0 when the left cut reached into the highlighted event's text.
					int ms = markStart - minIndex;
					if (ms < 0) {
						ms = 0;
					}
					int me = markEnd - minIndex;
					// One builder and one bold span are reused across updates; the span is removed
					// before it is attached to the new text.
					if (sb == null) {
						sb = new SpannableStringBuilder();
					} else {
						sb.clear();
						sb.removeSpan(boldSpan);
					}
					sb.append(this.buf, minIndex, maxLength);
					sb.setSpan(boldSpan, ms, me, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					notation.setText(sb);
				}
			}
		}

		/**
		 * Called once per event in order. Moves, positions, Integer events and GameStop outside
		 * lessons each advance eventIndex, so viewedEvent counts exactly these. It returns true
		 * for every object.
		 */
		@Override
		public boolean onObject(final Object o) {
			if (o instanceof Move) {
				Move move = (Move) o;
				eventIndex++;
				// Moves up to and including the viewed one are applied and their remaining time
				// recorded, so the board and clock show that moment, while later moves still
				// appear in the text.
				boolean highlight = viewedEvent > 0 && eventIndex <= viewedEvent;
				if (highlight) {
					position.move(move);
					if (!currentGame.lesson() || currentGame.live()) {
						if (move.color == currentGame.color()) {
							tmLeft = move.timeLeft;
						} else {
							tmRight = move.timeLeft;
						}
					}
				}
				highlight = viewedEvent > 0 && eventIndex == viewedEvent;
				if (highlight) {
					markStart = buf.length();
				}
				buf.append(' ');
				// A white move (color 0) starts a new number; black's follows after a plain space.
				if (move.color == 0) {
					++moveNumber;
					buf.append(moveNumber);
					buf.append('.');
				}
				move.getSimpleNotation(buf);
				if (highlight) {
					markEnd = buf.length();
				}
			} else if (o instanceof Position) {
				// A Position event replaces the board whether or not it lies beyond the viewed
				// event, and is shown as " New".
				eventIndex++;
				boolean highlight;
				position.set((Position) o);
				highlight = viewedEvent > 0 && eventIndex == viewedEvent;
				if (highlight) {
					markStart = buf.length();
				}
				buf.append(" New");
				if (highlight) {
					markEnd = buf.length();
				}
			} else if (o instanceof Integer) {
				eventIndex++;
				boolean highlight = viewedEvent > 0 && eventIndex == viewedEvent;
				if (highlight) {
					markStart = buf.length();
				}
				buf.append(' ');
				// Every Integer event is shown as "(=)"; only GE_WHITE_DRAW_REQ takes a new move
				// number, as a white move does.
				int type = ((Integer) o).intValue();
				switch (type) {
					case Consts.GE_WHITE_DRAW_REQ: {
						++moveNumber;
						buf.append(moveNumber);
						buf.append('.');
						break;
					}
				}
				buf.append("(=)");
				if (highlight) {
					markEnd = buf.length();
				}
			} else if (o instanceof GameStop && !currentGame.lesson()) {
				// Stop text comes from toString; in lessons GameStop is neither shown nor counted.
				eventIndex = eventIndex + 1;
				boolean highlight = viewedEvent > 0 && eventIndex == viewedEvent;
				if (highlight) {
					markStart = buf.length();
				}
				buf.append(' ');
				buf.append(o.toString());
				if (highlight) {
					markEnd = buf.length();
				}
			}
			return true;
		}
	}

	/**
	 * INVISIBLE hides the buttons but keeps their layout space.
	 */
	private void setButtonsVisible(final boolean visible) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int ch = visible ? View.VISIBLE : View.INVISIBLE;
					navFirst.setVisibility(ch);
					navPrev.setVisibility(ch);
					navNext.setVisibility(ch);
					navLast.setVisibility(ch);
				}
			});
		}
	}

	private void enableBoard(final boolean enable) {
		UiDispatcher.enableView(board, enable);
	}

	/**
	 * IGameActivityListener
	 */
	@Override
	public void swap() {
		board.swap();
	}
	@Override
	public void updateConfig() {
		board.updateConfig();
	}

	/**
	 * ITimerListener
	 */
	@Override
	public void tick() {
		clock.update();
	}

	@Override
	public void onClick(final View v) {
		navigator(v.getId());
	}

	/**
	 * Ignored when the game cannot be navigated; after the viewed event changes, the view is
	 * rebuilt and the buttons resynchronised.
	 */
	private void navigator(final int viewId) {
		if (!currentGame.canNavigate()) {
			return;
		}
		if (viewId == R.id.board_nav_first) {
			currentGame.viewFirst();
		} else if (viewId == R.id.board_nav_prev) {
			currentGame.viewPrev();
		} else if (viewId == R.id.board_nav_next) {
			currentGame.viewNext();
		} else if (viewId == R.id.board_nav_last) {
			currentGame.viewLast();
		}
		gameUpdater.update();
		enableButtons();
	}
	/**
	 * OnTouchListener implementation
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Consumes every board event so that ACTION_UP is delivered, and acts only on ACTION_UP;
		// touches on other views are not consumed.
		int id = v.getId();
		if (id == R.id.board) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				boardMouse(x, y);
			}
			return true;
		}
		return false;
	}

	/**
	 * Keeps the board highlight and the game's selection in step; (-1, -1) clears both.
	 */
	private void select(final int x, final int y) {
		board.select(x, y);
		playedGame.select(x, y);
	}

	/**
	 * Turns pixel coordinates into squares 0..7 and ignores taps off the board or outside play.
	 * Off turn, a tap on an own piece cancels a pending premove, a tap on the selected square does
	 * nothing, and otherwise a premove from the selection is tried or an own piece selected. On
	 * turn, a tap on a piece of the side to move selects it; otherwise a move from the selection
	 * is tried.
	 */
	private void boardMouse(final int xB, final int yB) {
		if (playedGame == null) {
			return;
		}
		if (!playedGame.isPlayer()) {
			return;
		}
		if (playedGame.isFinished()) {
			return;
		}
		final int x = board.getPositionX(xB);
		final int y = board.getPositionY(yB);
		if (x < 0 || y < 0 || x > 7 || y > 7) {
			return;
		}
		// makeMove locks the same object again, which Java monitors allow on one thread.
		synchronized (currentGame) {
			if (playedGame.ruler().position == null) {
				return;
			}
			int selX = playedGame.selX();
			int selY = playedGame.selY();
			int pieceColor = playedGame.ruler().position.getColor(x, y);
			if (!playedGame.moveEnabled()) {
				if (playedGame.premove() != null && pieceColor == currentGame.color()) {
					playedGame.setPremove(null);
					board.premove(null);
					select(x, y);
				} else if (x == selX && y == selY) {
					;
				} else {
					boolean pm = false;
					if (playedGame.isPremoveEnabled() && selX >= 0) {
						pm = premove(selX, selY, x, y);
					}
					if (pieceColor == currentGame.color() && !pm) {
						select(x, y);
					}
				}
				return;
			}
			if (pieceColor == playedGame.colorToMove()) {
				board.playSoundEffect(SoundEffectConstants.CLICK);
				select(x, y);
				return;
			}
			if (selX >= 0 && makeMove(selX, selY, x, y, -1, false, false)) {
				// With sound off in the player config, the view's click effect plays instead of
				// the app beep.
				if (!ApplicationContext.getInstance().getConfig().getPlayerConfig().isSound()) {
					board.playSoundEffect(SoundEffectConstants.CLICK);
				} else {
					Activity activity = getActivity();
					if (activity != null) {
						ApplicationContext.getInstance().util().beep(activity.getApplicationContext());
					}
				}
			}
		} // synchronized
	}

	/**
	 * Returns true only when a new premove was stored. Repeating the pending premove's from and to
	 * squares cancels it, and a selection that is not the user's colour clears the board
	 * highlight.
	 */
	private boolean premove(final int selX, final int selY, final int x, final int y) {
		Move pm = playedGame.premove();
		if (pm != null && pm.x0 == selX && pm.y0 == selY && pm.x1 == x && pm.y1 == y) {
			playedGame.setPremove(null);
			board.premove(null);
			return false;
		}
		if (playedGame.ruler().position.getColor(selX, selY) != currentGame.color()) {
			board.select(-1, -1);
			return false;
		}
		// A premove is never made onto the square of a king (piece 0).
		if (playedGame.ruler().position.cells[x][y].piece == Move.KING) {
			return false;
		}
		// The destination cell's colour is written back after playedGame.premove, so the stored
		// position keeps it whatever that call does to the cell.
		int destColor = playedGame.ruler().position.cells[x][y].color;
		pm = playedGame.premove(selX, selY, x, y);
		playedGame.ruler().position.cells[x][y].color = destColor;
		if (pm == null) {
			board.premove(null);
			return false;
		}
		// premove onto the last rank: set the promotion piece
		if (pm.before == Move.PAWN && (pm.y1 == 7 || pm.y1 == 0)) {
			pm.after = Move.QUEEN;
		}
		board.premove(pm);
		playedGame.setPremove(pm);
		return true;
	}

	private boolean makeMove(final int selX, final int selY, final int x, final int y, final int newType, final boolean drawAccept, final boolean superuser) {
		// A null result from moveTo means the move was refused; the selection is then cleared on
		// both the board and the game.
		synchronized (currentGame) {
			if (playedGame == null) {
				return false;
			}
			Move move = playedGame.moveTo(selX, selY, x, y);
			if (move == null) {
				select(-1, -1);
				return false;
			}
			return true;
		}
	}

	/**
	 * IGameListener implementation
	 */
	@Override
	public void gameStart() {
		// Board input is enabled only for a player; setResult is posted to the UI thread because
		// it touches the view.
		enableBoard(playedGame != null && playedGame.isPlayer());
		clock.update(currentGame);
		if (result != null) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult();
					}
				});
			}
		}
	}

	@Override
	public void gameStop(final GameStop gameStop) {
		// In follow mode the clock is frozen and redrawn once; the navigation buttons are shown so
		// the finished game can be browsed.
		enableBoard(false);
		if (playedGame != null && playedGame.isFollowMode()) {
			clock.stop();
			clock.update();
		}
		if (result != null) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult();
					}
				});
			}
		}
		board.unselect();
		setButtonsVisible(true);
		updateGame();
	}

	@Override
	public void gameMove(final Move m) {
		updateGame();
	}

	@Override
	public void gameUpdated() {
		updateGame();
	}

	@Override
	public void setPosition(final Position p) {
		updateGame();
	}

	private void updateGame() {
		// These event refreshes happen only for an IPlayedGame context.
		if (playedGame != null) {
			gameUpdater.update();
			enableButtons();
		}
	}

	@Override
	public void moveDone(final Move m) {
		// Unlike updateGame, this rebuilds even without a played game and also clears the board
		// selection.
		gameUpdater.update();
		board.unselect();
	}

	@Override
	public void drawRequested(final int color) {
		updateGame();
	}

	@Override
	public void moveRollback() {
		updateGame();
	}

	/**
	 * IGameActivityListener interface
	 */
	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * Fetches the provider's current context and passes it on only while started.
	 */
	private void setGame() {
		if (!active) {
			return;
		}
		IGameContext game = gameProvider != null ? gameProvider.getGameContext() : null;
		if (game != null) {
			setGame(game);
		}
	}

	/**
	 * IGameActivityListener interface
	 */
	@Override
	public void setGame(final IGameContext context) {
		// notCutLeft is reset so the new game's notation starts from the left. Buttons are hidden
		// while the user is playing an unfinished game; for a context that is not a played game
		// they are shown only when it has events.
		if (!active) {
			return;
		}
		currentGame = context;
		notCutLeft = 0;
		playedGame = currentGame instanceof IPlayedGame ? (IPlayedGame) currentGame : null;
		setResult();
		clock.set(playedGame);
		if (leftPlayer != null) {
			leftPlayer.setText(currentGame.leftName());
		}
		if (rightPlayer != null) {
			rightPlayer.setText(currentGame.rightName());
		}
		gameUpdater.update();
		if (playedGame != null) {
			enableBoard(playedGame.isPlayer() && !playedGame.isFinished());
			if (playedGame.isPlayer() && !playedGame.isFinished()) {
				setButtonsVisible(false);
			} else {
				setButtonsVisible(true);
				enableButtons();
			}
		} else {
			enableBoard(false);
			setButtonsVisible(currentGame.eventsSize() > 0);
			enableButtons();
		}
	}
}
