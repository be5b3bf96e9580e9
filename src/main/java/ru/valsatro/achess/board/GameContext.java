/*
 * Holds the client-side state of one chess game that we play, watch or take as a lesson, and keeps
 * the board, the clocks, the event list and the turn lamp consistent with each other. The
 * constructor fills everything from a GameOpen. It then replays the game's events through
 * setEvents into a fresh Position and the RuleInspector, and initGame posts the greeting and may
 * start the game. Server input arrives through gameMove, checkGame, restorePlayedGame,
 * restoreViewedGame, gameStop and the chat methods, while our own moves go out through moveTo,
 * which updates board and clock before queuing an event on the EventController. The events list
 * mixes moves, positions, chat strings, Integer markers and GameStop objects; most accesses
 * synchronize on the list itself, and every change is reported to the optional IGameListener.
 */
package ru.valsatro.achess.board;

import java.util.ArrayList;
import java.util.List;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.EventController;
import ru.valsatro.achess.control.IApplicationContext;
import ru.valsatro.achess.hall.HallController;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.net.ChatEvent;
import ru.valsatro.achess.net.GameOpen;
import ru.valsatro.achess.net.GameStop;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.achess.ui.GridDataObject;
import ru.valsatro.achess.util.Consts;
import ru.valsatro.achess.util.TimeControl;
import ru.valsatro.achess.util.Timer;
import ru.valsatro.dchess.R;

/**
 * 
 * Контейнер для работы с моделью партии.
 * <p>
 * Содержит методы для управления следующими объектами:
 * <ul>
 * <li> таймеры, игровые часы {@link Timer}
 * <li> список событий в Партии, с возможностью навигации {@link GameContext#events}
 * <li> объект игровой логики {@link RuleInspector}
 * <li> индикатор хода {@link ILampProvider}
 * </ul>
 */
public final class GameContext extends GridDataObject implements 
ILampProvider, IGameContext, IPlayedGame {
	
	private static final String TAG = "Gctx";
	private static final long serialVersionUID = 1L;

	/**
	 * Match points are kept doubled: gameStop adds 2 for result 1 or 2 and 1 to each side for
	 * result 3, and score() halves them for display.
	 */
	public int bMatchPoints;

	protected boolean chatOff;

	protected boolean chatPriv;

	protected boolean draging;

	/**
	 * Активна кнопка "ничья"
	 */
	public boolean drawBtn;

	/**
	 * Получен запрос на ничью от оппонента.
	 */
	private boolean drawRequested;

	/**
	 * Counter for duet moves; moveTo increments it, wraps it from 8191 back to 1 and stores it in
	 * the move as timeLeft in thousands.
	 */
	protected int duetMark;

	/**
	 * Values of gameConnection; setGameRepairing moves only from connected to repairing, and
	 * repairComplete only from repairing to disconnected.
	 */
	public final static int GAME_CONNECTED = 0;
	public final static int GAME_REPAIRING = 1;
	public final static int GAME_DISCONNECTED = 2;

	/**
	 * Текущее состояние связи с игровым сервером.
	 */
	private int gameConnection = GAME_CONNECTED;

	/**
	 * Список событий в Партии, с возможностью навигации
	 */
	private List<Object> events;

	/**
	 * Интерфейс обратной связи.
	 */
	private volatile IGameListener gameListener;

	protected String info;

	protected boolean infoChanged;

	/**
	 * Индикатор хода: горит, когда ход за нами.
	 */
	private volatile boolean lampOn;

	private boolean matchRequested;

	/**
	 * Cache for score(); gameStop clears it so the next matchScore() call rebuilds it from the
	 * updated points.
	 */
	private String matchScore;

	/**
	 * Предварительный ход (премув).
	 */
	private Move premv;

	protected boolean moveDone;

	/**
	 * Разрешено делать ход.
	 */
	private boolean moveEnabled;

	/**
	 * Pending outgoing move; while it is non-null, tick can still flag a time-out, and checkGame
	 * and restorePlayedGame do not resend myLast.
	 */
	private Move moveToSend;

	public int wMatchPoints;

	private boolean ready;

	protected boolean refendBtn;

	protected boolean startBtn;
	/**
	 * Navigation cursor: how many notated events are shown. viewPrev and viewNext keep it within
	 * 0..notatedEvents, and follow mode moves it to notatedEvents after each change.
	 */
	private int viewedEvents;

	private int viewCell;

	/** Номер текущей просматриваемой линии*/
	private int viewLine;

	private String title;

	/**
	 * User ids of white and black; the constructor compares them with GameOpen.me to pick our
	 * color, and isPlayer(int) and removeUser use them.
	 */
	public int wuid;

	public int buid;

	/**
	 * Result code: 1 gives "1-0", 2 "0-1", 3 "1/2", 4 "0-0"; setResult treats 0 as no result yet.
	 */
	protected int result;

	private long beg;

	private boolean clubChat;

	private HallController hc;

	/**
	 * Time controls of white and black: sec() gives the starting clock in seconds and getAdd() the
	 * per-move increment that moveTo adds.
	 */
	public TimeControl tcw;

	public TimeControl tcb;

	private EventController ec;

	/**
	 * Компенсация задержки времени, сек.
	 */
	public int gameLagCompensation;
	/**
	 * Оставшееся время компенсации задержки, сек.
	 */
	private int whiteLagCompensationSeconds;
	/**
	 * Both lag counters start at gameLagCompensation, are replaced from each replayed or received
	 * move, and correctTime clears the one for our color.
	 */
	private int blackLagCompensationSeconds;

	/**
	 * Per-color premove permission from GameOpen; premoveEnabled copies the flag of our color.
	 */
	private boolean wPremove, bPremove;

	/**
	 * Номер моего цвета, 0 - белые.
	 */
	private int color;

	/**
	 * Идентификатор оппонента.
	 */
	public int oppId;

	protected boolean duet;
	protected boolean solo;

	private boolean premoveEnabled;

	private boolean lesson;

	/**
	 * Цвет, чей сейчас ход.
	 */
	private int colorToMove;

	protected boolean timed;

	private RuleInspector ruler;

	/**
	 * Живой матч.
	 */
	private boolean live;
	/**
	 * Мы играем в этой партии.
	 */
	private boolean player;

	protected boolean tutor;

	/**
	 * Турнирная партия
	 */
	private boolean tour;

	/**
	 * 1 before the start, 2 while played (isPlayed), 4 when finished (isFinished); gameStart sets
	 * 2 and gameStop sets 4.
	 */
	public int state;

	/**
	 * Число сделанных ходов.
	 */
	private int movesDone;

	/**
	 * Число событий в нотации.
	 */
	private int notatedEvents;

	protected Move myLast;

	/**
	 * Counts of our moves here and of the opponent's in oppLastNum; they are compared with the
	 * numbers the server reports to decide between resending our move and applying the opponent's.
	 */
	private int myLastNum;

	protected int oppLastNum;
	
	protected boolean tsar;

	protected int tsarLevel;

	protected boolean followWhite;

	protected boolean followBlack;

	/**
	 * Starts at 100; enableMove turns drawBtn on only when this value was at least 10 before its
	 * increment.
	 */
	public int drawOfr;

	/**
	 * Selected square; -1 in both means nothing is selected.
	 */
	private int selX, selY;

	/**
	 * В партии есть (новые) события чата.
	 */
	protected boolean newChat;

	protected boolean chatPrivEnabled;

	/**
	 * Белые снизу.
	 */
	private boolean whiteBottom;

	private List<User> viewers;

	private String whiteName;
	private String blackName;

	private String leftName;
	private String rightName;

	/**
	 * The left clock always belongs to our color, so an observer, whose color stays 0, sees white
	 * on the left; setWhiteTime and setBlackTime map a color to a side.
	 */
	private Timer leftTimer, rightTimer;

	/**
	 * Ratings come from the blitz or the regular field according to open.blitz; negative values
	 * are clamped to 0.
	 */
	private int wReit;
	private int wCat;
	private int bReit;
	private int bCat;

	/**
	 * Ожидание начала турнирной партии (обратный отсчёт).
	 */
	protected boolean waitMode;

	/**
	 * The order of steps matters: timers, ruler and lists must exist before setEvents replays the
	 * events, and initGame comes last because it may start a clock and post chat into the filled
	 * list.
	 */
	public GameContext(final String title, final GameOpen open,
			int gameLagCompensation, final IApplicationContext context) {
		super(open.game_id);
		this.title = title;
		this.gameLagCompensation = gameLagCompensation;

		tcw = open.tcw;
		tcb = open.tcb;
		wuid = open.wuid;
		buid = open.buid;
		result = open.result;
		beg = open.begin;
		clubChat = open.clubChat;
		hc = context.getHallController();
		ec = context.getEventController();
		whiteLagCompensationSeconds = blackLagCompensationSeconds = gameLagCompensation;
		wPremove = open.wPremove;
		bPremove = open.bPremove;
		events = new ArrayList<Object>(128);
		// We are black only when me equals buid; everyone else gets color 0, and oppId stays 0 for
		// an observer.
		if (open.me == open.buid) {
			// Наш цвет
			color = 1;
			oppId = open.wuid;
			premoveEnabled = bPremove;
		} else {
			color = 0;
			oppId = open.me == open.wuid ? open.buid : 0;
			premoveEnabled = wPremove;
		}
		duet = open.duet;
		solo = open.solo;
		lesson = duet || solo;
		// colorToMove starts at 0 in both branches and setEvents changes it after the replay. A
		// game is timed only when white's control has minutes above 0; lessons never set timed, so
		// tick does nothing for them.
		if (lesson) {
			colorToMove = 0;
			tutor = open.white != null && open.white.tutor;
		} else {
			colorToMove = 0;
			timed = tcw.getMin() > 0;
		}
		ruler = new RuleInspector();

		live = open.white != null && open.white.live;

		// By precedence this means: we are white, or black, or the game is live and hc.liver is
		// set.
		player = open.me == open.wuid || open.me == open.buid || live
				&& hc.liver;

		tour = open.tour;
		state = open.state;

		tsar = open.tsar;

		tsarLevel = open.tsarLevel;
		followWhite = open.followWhite;
		followBlack = open.followBlack;
		drawOfr = 100;
		selX = selY = -1;

		chatPrivEnabled = player;
		whiteBottom = color == 0;

		viewers = new ArrayList<User>();
		if (open.white != null) {
			viewers.add(open.white);
		}
		if (open.black != null) {
			viewers.add(open.black);
		}

		// Observers are added only when the hall's user model knows their id; unknown ids are
		// skipped.
		List<Integer> openViewers = open.viewers;
		if (openViewers != null) {
			// Наблюдатели
			final int on = openViewers.size();
			for (int i = 0; i < on; i++) {
				int vuid = openViewers.get(i);

				User u = hc.getUserModel().getUser(vuid);
				if (u != null) {
					viewers.add(u);
				}
			}
		}

		// For white, a live game takes wname; otherwise the user record wins and wname is the
		// fallback. A missing name becomes "?".
		whiteName = null;
		if (open.white != null) {
			if (open.white.live) {
				if (open.wname != null) {
					whiteName = open.wname;
				}
			} else {
				whiteName = open.white.name;
			}
		} else if (open.wname != null) {
			whiteName = open.wname;
		}
		if (whiteName == null) {
			whiteName = "?";
		}

		blackName = null;
		// Black's name also depends on white's live flag, so in a live game bname is used even
		// when the black record exists.
		if (open.white != null && open.white.live) {
			if (open.bname != null) {
				blackName = open.bname;
			}
		} else if (open.black != null) {
			blackName = open.black.name;
		} else if (open.bname != null) {
			blackName = open.bname;
		}
		if (blackName == null) {
			blackName = "?";
		}

		{
			// The ws/bs resource prefixes go before the names, and our color takes the left label
			// and the left timer.
			String wse = ApplicationContext.getInstance().getString(R.string.ws);
			String bse = ApplicationContext.getInstance().getString(R.string.bs);
			if (color == 0) {
				leftName = wse + whiteName;
				rightName = bse + blackName;
				leftTimer = new Timer(open.wLeft);
				rightTimer = new Timer(open.bLeft);
			} else {
				leftName = bse + blackName;
				rightName = wse + whiteName;
				leftTimer = new Timer(open.bLeft);
				rightTimer = new Timer(open.wLeft);
			}
		}

		wReit = 0;
		if (open.white != null) {
			if (open.blitz) {
				wReit = open.white.blitzReiting;
			} else {
				wReit = open.white.reiting;
			}
			wCat = open.white.category;
		}
		if (wReit < 0) {
			wReit = 0;
		}
		bReit = 0;
		if (open.black != null) {
			if (open.blitz) {
				bReit = open.black.blitzReiting;
			} else {
				bReit = open.black.reiting;
			}
			bCat = open.black.category;
		}
		if (bReit < 0) {
			bReit = 0;
		}

		// A tournament game still at state 1 with a start delay shows a countdown: delay 30 puts
		// the left timer in reverse mode at -30000 ms, and tick leaves wait mode once it reaches
		// 0.
		if (open.state == 1 && open.tour
				&& open.delay > 0) {
			leftTimer.setReverseMode(-open.delay * 1000L);
			waitMode = true;
		} else {
			waitMode = false;
		}
		// setEvents must run before initGame so that setResult sees the movesDone and colorToMove
		// left by the replay.
		setEvents(open.events);
		initGame(open);
	}

	/**
	 * The greeting is posted first, and newChat is cleared at the end so that it and the start
	 * message do not count as new chat. Match points are overwritten only when at least one of
	 * them is positive.
	 */
	private void initGame(final GameOpen open) {
		chatMsg(gameGreetings());
		if (live) {
			setResult();
		}
		if (open.state == 2) {
			gameStart(open.moveColor);
		}
		newChat = false;
		if (open.wMatchPoints > 0 || open.bMatchPoints > 0) {
			wMatchPoints = open.wMatchPoints;
			bMatchPoints = open.bMatchPoints;
		}

	}

	/**
	 * Returns a resource id, or -1 for live games, lessons and states without a greeting;
	 * chatMsg(int) ignores non-positive ids.
	 */
	private int gameGreetings() {
		int i = -1;
		if (live || lesson) {
			// Без приветствия
		} else if (player && !tour) {
			i = R.string.pressReady;
		} else if (state == 1) {
			i = R.string.waitGame;
		} else if (state == 4) {
			i = R.string.gameOver;
		}
		return i;
	}

	/**
	 * Any nonzero result finishes the game. With result 0 the state is 1 only when nothing has
	 * moved and white is to move; after one white move movesDone is 1, so the state becomes 2 and
	 * gameStart(1) runs.
	 */
	private void setResult() {
		if (result == 0) {
			if (movesDone <= 0 && colorToMove == 0) {
				state = 1;
			} else {
				state = 2;
			}
		} else {
			state = 4;
		}

		if (state == 4) {
			moveEnabled = false;
		} else {
			gameStart(colorToMove);
		}
	}

	/**
	 * Rebuilds the event list from the server's list by replaying moves on a position with the
	 * initial setup. Clocks start from the full tcw/tcb time, and the timeLeft of each move
	 * overrides them.
	 */
	protected void setEvents(final List<Object> gameEvents) {
		final Position position = new Position(true);
		long secWhite = tcw.sec() * 1000L;
		long secBlack = tcb.sec() * 1000L;
		// Follow mode is read before the counters are reset, so a viewer who was at the last event
		// stays at the end afterwards.
		boolean following = isFollowMode();

		movesDone = 0;
		notatedEvents = 0;
		myLast = null;
		myLastNum = oppLastNum = 0;
		boolean drawOn = false;
		int moveNum = 0;
		Move move = null, mw = null, mb = null;
		synchronized (events) {
			events.clear();
			if (gameEvents != null) {
				for (final Object e : gameEvents) {
					if (e instanceof Move) {
						move = (Move) e;
						events.add(move);
						movesDone++;
						notatedEvents++;
						if (move.color == 0) {
							// Only white moves advance the number, so black's reply shares it: W,
							// B, W get num 1, 1, 2.
							moveNum++;
							mw = move;
							secWhite = move.timeLeft;
							whiteLagCompensationSeconds = move
									.getLagCompensationSecondsLeft();
						} else {
							mb = move;
							secBlack = move.timeLeft;
							blackLagCompensationSeconds = move
									.getLagCompensationSecondsLeft();
						}
						move.num = moveNum;
						// A removed value of 127 is recomputed from the position before the move
						// is applied, using the piece on the destination square; rx and ry are set
						// only when that lookup gives something other than 127.
						if (move.removed == Move.NONE) {
							move.removed = (byte) position.getPiece(move.x1,
									move.y1);
							if (move.removed != Move.NONE) {
								move.rx = move.x1;
								move.ry = move.y1;
							}
						}
						colorToMove = move.color ^ 1;
						position.move(move);
						if (move.color == color) {
							myLastNum++;
						} else {
							oppLastNum++;
						}
						// An earlier Integer without message text sets drawOn; this move then gets
						// drawReq, and every such Integer in the list is removed and uncounted.
						if (drawOn) {
							// Запрос ничьей относится к этому ходу
							move.drawReq = true;
							for (int k = events.size() - 1; k >= 0; k--) {
								if (events.get(k) instanceof Integer) {
									events.remove(k);
									notatedEvents--;
								}
							}
						}
						drawOn = false;
					} else if (e instanceof Position) {
						events.add(e);
						position.set((Position) e);
						move = null;
						drawOn = false;
						notatedEvents++;
					} else if (e instanceof ChatEvent) {
						final ChatEvent ce = (ChatEvent) e;
						String msg = ce.getGamer() + " : " + ce.getMessage();
						if (msg.charAt(msg.length() - 1) != '\n') {
							msg = msg + '\n';
						}
						events.add(msg);
					} else if (e instanceof Integer) {
						// Integers that have message text become plain, unnotated lines; the
						// others stay as notated markers and arm drawOn.
						final String m = GameUtil.gameMessage((Integer) e);
						if (m != null) {
							events.add(m);
						} else {
							events.add(e);
							notatedEvents++;
							drawOn = true;
						}
					} else if (e instanceof GameStop) {
						events.add(e);
						notatedEvents++;
					}
				}
			}
		}
		// Only live games push the replayed times to the clocks: white's goes to the left timer
		// and black's to the right.
		if (live) {
			leftTimer.setMs(secWhite);
			rightTimer.setMs(secBlack);
		}
		// The ruler gets the replayed position, the last move (null when the list ends with a
		// Position) and the last move of each color.
		ruler.position = position;
		ruler.lastMove = move;
		ruler.wMove = mw;
		ruler.bMove = mb;
		if (following) {
			viewedEvents = notatedEvents;
		}
	}

	/**
	 * Не проверяем корректность, только возвращаем в более старую позицию
	 */
	protected void liveBackTo(final int moveNum, final int moveCol,
			boolean sendRequest) {
		// Moves are numbered from 0 in m, with col 1 for white and 2 for black, and the replay
		// stops at the first move past the target. For example, moveNum 1 with moveCol 1 keeps W0,
		// B0 and W1 and stops at B1. Clocks restart from full time and are overwritten by each
		// kept move.
		boolean following = isFollowMode();
		movesDone = 0;
		colorToMove = 0;
		if (color == 0) {
			leftTimer.setMs(tcw.sec() * 1000L);
			rightTimer.setMs(tcb.sec() * 1000L);
		} else {
			leftTimer.setMs(tcb.sec() * 1000L);
			rightTimer.setMs(tcw.sec() * 1000L);
		}
		final Position position = new Position(true);
		int prevCol = 0, n = 0, m = -1, last = -1;
		synchronized (events) {
			for (int i = 0, e_size = events.size(); i < e_size; i++) {
				Object e = events.get(i);
				if (e instanceof Move) {
					Move move = (Move) e;
					int col;
					if (move.color == 0) {
						m++;
						col = 1;
					} else {
						col = 2;
						if (prevCol >= 2) {
							m++;
						}
					}
					if (m > moveNum || m == moveNum && col > moveCol) {
						break;
					}
					last = i;
					if (move.color == 0) {
						n++;
					}
					movesDone++;
					colorToMove = move.color ^ 1;
					position.move(move);
					if (move.color == color) {
						leftTimer.setMs(move.timeLeft);
					} else {
						rightTimer.setMs(move.timeLeft);
					}
					prevCol = col;
				}
			}
			if (last < 0) {
				events.clear();
			} else {
				for (int i = events.size() - 1; i > last; i--) {
					events.remove(i);
				}
			}
		}
		position.colorToMove = colorToMove;
		ruler.setPosition(position);
		if (following) {
			viewedEvents = movesDone;
		}
		// The number of kept white moves goes in the low 14 bits and bit 14 marks white to move: n
		// 3 with white to move gives 0x4003.
		if (sendRequest) {
			int param = n & 0x3FFF;
			if (colorToMove == 0) {
				param |= 0x4000;
			}
			ec.putEvent(ProtoConsts.LIVE_BACK, ProtoConsts.SEND, true, id, null,
					param);
		}

	}

	/**
	 * Non-positive ids, such as the -1 from gameGreetings, post nothing.
	 */
	public void chatMsg(final int resId) {
		if (resId > 0) {
			chatMsg(GameUtil.string(resId));
		}
	}

	/**
	 * A userId of 0 or below posts the text alone; an unknown user drops the message; otherwise it
	 * becomes "name : msg".
	 */
	protected void chatMsg(final int userId, String msg) {
		if (msg == null || msg.isEmpty()) {
			return;
		}
		String name = null;
		if (userId > 0) {
			User player = hc.getUser(userId);
			if (player == null) {
				return;
			}
			name = player.name;
		}
		if (name != null) {
			name += " : " + msg;
		} else {
			name = msg;
		}
		chatMsg(name);
	}

	/**
	 * msg must not be empty because its last character is read. A newline is appended when missing
	 * so every chat entry ends with one, and the listener is called outside the lock.
	 */
	public void chatMsg(String msg) {
		if (msg.charAt(msg.length() - 1) != '\n') {
			msg = msg + '\n';
		}
		synchronized (events) {
			events.add(msg);
		}
		if (gameListener != null) {
			gameListener.chatMessage(id, msg);
		}
	}

	/**
	 * The caller must hold the events lock. The number is movesDone/2+1 before the increment: 0
	 * gives 1, 1 gives 1, 2 gives 2. The backward search stops at the nearest Move, GameStop or
	 * Position, and a draw marker found before that is removed and turned into drawReq on this
	 * move.
	 */
	private void addMove(final Move move) {
		boolean following = isFollowMode();

		move.num = (movesDone++) / 2 + 1;
		notatedEvents++;
		colorToMove = move.color ^ 1;
		events.add(move);
		for (int k = events.size() - 2; k >= 0; k--) {
			Object ev = events.get(k);
			if (ev instanceof Move) {
				break;
			} else if (ev instanceof Integer) {
				events.remove(k);
				move.drawReq = true;
				notatedEvents--;
				break;
			} else if (ev instanceof GameStop || ev instanceof Position) {
				break;
			}
		}
		// A cursor beyond the new count is clamped down as well.
		if (following || viewedEvents > notatedEvents) {
			viewedEvents = notatedEvents;
		}
	}

	/**
	 * Применяет ход, полученный от сервера.
	 */
	protected boolean gameMove(final Move move) {
		// The legality check and the list update are done under one lock.
		boolean legal;
		synchronized (events) {
			legal = ruler.moveTo(move);
			if (legal) {
				addMove(move);
				oppLastNum++;
			}
		}

		// For a player, any opponent move re-enables our move, and a game still at state 1 is
		// started first.
		if (player) {
			if (state == 1) {
				gameStart(0);
			}
			enableMove();
		}

		if (!lesson) {
			setLagCompensation(move.color,
					move.getLagCompensationSecondsLeft());
		}
		// обновлять после корректировки задержки времени
		if (legal && gameListener != null) {
			gameListener.gameMove(id, move);
		}
		long left;

		// Lessons carry no time: left is -1, so our clock is set to 0 and the opponent's clock is
		// left alone.
		if (lesson) {
			left = -1;
		} else {
			left = move.timeLeft;
		}
		// A move of our own color starts the right clock; an opponent's move starts ours.
		if (move.color == color) {
			rightOn();
			setLeftTime(left <= 0 ? 0 : left);
		} else {
			leftOn();
			if (left >= 0) {
				setRightTime(left);
			}
		}
		// A stored premove is replayed through moveTo only while the game is played, and it is
		// cleared whether or not moveTo accepts it.
		if (player) {
			// Выполняем отложенный премув.
			final Move pm = premv;
			if (state == 2 && pm != null) {
				moveTo(pm.x0, pm.y0, pm.x1, pm.y1);
				premv = null;
			}
		}

		return legal;
	}

	/**
	 * Leaving the countdown puts the left timer back in normal mode with the full time of our
	 * color.
	 */
	protected void stopWaitMode() {
		if (waitMode) {
			waitMode = false;
			leftTimer.stop();
			leftTimer
					.setNormalMode((color == 0 ? tcw : tcb).sec() * 1000L);
		}
	}

	/**
	 * Nothing is sent while we are a player in an unfinished game.
	 */
	void rgameCheck() {
		if (state != 4 && player) {
			return;
		}
		ec.putEvent(ProtoConsts.BOARD_CLOSED, ProtoConsts.SEND, true, id, null, 0);
	}

	protected void gameStart() {
		if (state != 2) {
			gameStart(0);
		}
	}

	/**
	 * The parameter is the color to move and shadows the field. Moves are enabled for a player
	 * when it is a lesson or when our color is to move.
	 */
	private void gameStart(final int color) {
		if (waitMode) {
			stopWaitMode();
		}
		if (this.color == color) {
			leftOn();
		} else {
			rightOn();
		}
		state = 2;
		chatMsg(R.string.gameStarted);
		if (player && (lesson || this.color == color)) {
			enableMove();
		}
		if (gameListener != null) {
			gameListener.gameStart(id);
		}
	}

	/**
	 * Does nothing for lessons, finished or untimed games. In wait mode it only checks the
	 * countdown. Otherwise, a player whose move is enabled or pending with the left clock at or
	 * below 0 loses on time: the pending move is dropped, an event with our color is queued and
	 * the game stops. The listener gets a tick on every call that gets past the first check.
	 */
	protected void tick() {
		if (lesson || state == 4 || !timed) {
			return;
		}
		long left = leftTimer.getTimeMs();
		if (waitMode) {
			if (left >= 0) {
				stopWaitMode();
			}
		} else if (player && (moveEnabled || moveToSend != null) && left <= 0) {
			// Время вышло
			moveToSend = null;
			ec.putEvent(ProtoConsts.TIME_OVER,
					ProtoConsts.SEND, true, id, null, color);
			gameStop(null);
		}
		if (gameListener != null) {
			gameListener.tick(id);
		}
	}

	/**
	 * Checks a premove without changing the board. It rejects squares of the other color and piece
	 * 127. Piece code 0 moving more than one file goes through checkCastling and everything else
	 * through checkPremove. The result has before and after equal to the piece.
	 */
	@Override
	public Move premove(int x0, int y0, int x1, int y1) {
		int color = ruler.position.getColor(x0, y0);
		if (color != this.color) {
			return null;
		}
		int piece = ruler.position.cells[x0][y0].piece;
		if (piece == Move.NONE) {
			return null;
		}

		if (piece == Move.KING && Math.abs(x1 - x0) > 1) {
			if (!ruler.checkCastling(x0, y0, x1, y1)) {
				return null;
			}
		} else {
			if (!ruler.checkPremove(piece, x0, y0, x1, y1)) {
				return null;
			}
		}
		Move mv = new Move();
		mv.x0 = x0;
		mv.y0 = y0;
		mv.x1 = x1;
		mv.y1 = y1;
		mv.after = mv.before = (byte) piece;
		mv.color = (byte) color;
		return mv;
	}

	/**
	 * Наш ход: применяет его, переключает часы и отправляет на сервер.
	 */
	@Override
	public Move moveTo(final int x0, final int y0, final int x1, final int y1) {
		// A null result means the ruler rejected the move and nothing else is changed; otherwise
		// the move is recorded, the clock switched and an event queued with our move count masked
		// to 15 bits.
		Move move = ruler.moveTo(x0, y0, x1, y1);
		if (move == null) {
			return null;
		}
		move.setLagCompensationSecondsLeft(color == 0 ? whiteLagCompensationSeconds
				: blackLagCompensationSeconds);
		myLast = move;
		myLastNum++;
		if (!lesson) {
			drawBtn = false;
			moveEnabled = false;
		}
		synchronized (events) {
			addMove(move);
		}
		// Duet moves carry the counter instead of a time: after 8191 the next move gets 1 and
		// timeLeft 1000.
		if (duet) {
			if (++duetMark > 8191) {
				duetMark = 1;
			}

			move.timeLeft = duetMark * 1000L;
		}
		moveDone();

		setMoveToSend(null);

		// A pawn reaching a square where it would change gets type 1 set through the ruler before
		// sending.
		if (ruler.isPawnWouldChange(move.x1, move.y1)) {
			ruler.setType(move, Move.QUEEN);
		}

		// With 60000 ms left and an increment of 2, the move stores 62000 ms, our clock shows that
		// value and the opponent's clock starts.
		if (!lesson) {
			TimeControl c = color == 0 ? tcw : tcb;
			move.timeLeft = getLeftTime() + c.getAdd() * 1000;
			rightOn();
			setLeftTime(move.timeLeft);
		}

		int param = myLastNum() & 0x7fff;

		EventController ec = ApplicationContext.getInstance()
				.getEventController();
		ec.putEvent(ProtoConsts.MOVE, ProtoConsts.SEND, true, id, move, param);
		IGameListener listener = gameListener;
		if (listener != null) {
			listener.moveDone(id, move);
		}
		return move;

	}

	/**
	 * A received position counts as a notated event and sets the color to move.
	 */
	protected void setPosition(final Position position) {
		synchronized (events) {
			events.add(position);
		}
		colorToMove = position.colorToMove;
		ruler.setPosition(position);
		notatedEvents++;
		if (gameListener != null) {
			gameListener.setPosition(id, position);
		}
	}

	/**
	 * Only live games react, and only when the result changes; a message is posted only when
	 * GameUtil gives one.
	 */
	void setResult(int result) {
		if (live && this.result != result) {
			this.result = result;
			String msg = GameUtil.liveGameResult(this);
			if (msg != null) {
				chatMsg(msg);
			}
		}
	}

	/**
	 * Сверка номера последнего хода с сервером.
	 */
	void checkGame(final int received, final Move move) {
		// A finished game queues an event and stops here. With our move enabled there is nothing
		// to reconcile, and a game at state 1 is started. The low 14 bits of received are
		// compared: equal to myLastNum resends our last move unless a send is pending, a higher
		// number with a move applies the opponent's move, and anything else gives the turn to us.
		if (state == 4) {
			ec.putEvent(ProtoConsts.GAME_STOP, ProtoConsts.SEND, true, id, null, 0);
			return;
		}
		if (state == 2) {
			if (moveEnabled) {
				return;
			}
		} else if (state == 1) {
			gameStart(0);
		}

		final int num = received & 0x3FFF;
		if (myLastNum == num) {
			// Повторно отправляем наш последний ход
			if (moveToSend == null) {
				ec.putEvent(ProtoConsts.MOVE, ProtoConsts.SEND,
						true, id, myLast, myLastNum & 0x7fff);
			}
		} else if (move != null && num > oppLastNum) {
			gameMove(move);
		} else {
			enableMove();
		}
	}

	/**
	 * Takes back our last move. myLast is read before moveBack clears it, and colorToMove becomes
	 * the color of the withdrawn move, so that side moves again; without myLast, colorToMove is
	 * unchanged.
	 */
	public void moveRollback() {
		Move last = myLast;
		moveBack();
		byte c;
		if (last != null) {
			c = last.color;
		} else {
			c = Move.NONE;
		}

		if (c != Move.NONE) {
			colorToMove = c == color ? color : color ^ 1;
		}
		if (gameListener != null) {
			gameListener.moveRollback(id);
		}
	}

	/**
	 * Removes only the most recent Move from the list, leaving chat and markers, re-enables the
	 * draw button outside lessons and the move for players, and lowers the counters.
	 */
	private void moveBack() {
		boolean following = isFollowMode();
		ruler.moveBack();
		synchronized (events) {
			for (int i = events.size() - 1; i >= 0; i--) {
				Object ev = events.get(i);
				if (ev instanceof Move) {
					events.remove(i);
					break;
				}
			}
		}
		if (!lesson) {
			drawBtn = true;
		}
		if (player) {
			moveEnabled = true;
		}
		movesDone--;
		notatedEvents--;

		myLastNum--;
		myLast = null;
		if (following) {
			viewedEvents = notatedEvents;
		}
	}

	@Override
	public void restorePlayedGame(final int params, final Object move) {
		// Observers ignore this. Bits 4-5 give the state, bit 0 says a move number is present and
		// bits 6-15 hold it: 0x161 means state 2 with move number 5.
		if (!player) {
			// Мы смотрим
			return;
		}
		setGameConnected();
		// Биты 4-5 - состояние партии
		int gamestate;
		switch (params & 0x30) {
		case 0x10:
			gamestate = 4;
			break;
		case 0x20:
			gamestate = 2;
			break;
		default:
			gamestate = 1;
			break;
		}
		// While the server still waits to start, the ready signal is resent only if setReady was
		// called.
		if (gamestate == 1) {
			if (ready) {
				ec.putEvent(ProtoConsts.GAME_READY, ProtoConsts.SEND, true, id, null, 0);
			}
			return;
		}
		// A server-side state 2 starts a local game at state 1 but only queues an event for one
		// already finished here; a server-side finish stops the local game.
		if (state != gamestate) {
			if (gamestate == 2) {
				if (state == 1) {
					gameStart(0);
				} else if (state == 4) {
					ec.putEvent(ProtoConsts.GAME_STOP, ProtoConsts.SEND, true, id, null, 0);
					return;
				}
			} else if (gamestate == 4) {
				gameFinished();
				return;
			}
		}
		if ((params & 1) == 0) {
			return;
		}

		// Биты 6-15 - номер хода
		int moveNum = (params & 0xffff) >> 6;
		// As white our count runs one ahead of the opponent's, so move number 5 is compared as 4.
		final int checkNum = this.color == 0 ? moveNum - 1 : moveNum;

		if (myLastNum == moveNum) {
			if (moveToSend == null) {
				ec.putEvent(ProtoConsts.MOVE, ProtoConsts.SEND,
						true, id, myLast, myLastNum & 0x7fff);
			}
		} else if (move != null && checkNum > oppLastNum) {
			gameMove((Move) move);
		} else {
			// Neither case applies, so it is our turn: our clock runs and moves are enabled.
			leftOn();
			enableMove();
		}
	}

	private void gameFinished() {
		chatMsg(ApplicationContext.getInstance().getString(R.string.gameFinished));
		gameStop(null);
	}

	/**
	 * Times are in milliseconds and are applied only during play. After the events are replaced,
	 * the clock of the side that did not make the last move is started.
	 */
	private void restoreViewedGame(int gamestate, long leftms, long rightms,
			final Object gameEvents) {
		setGameConnected();
		if (state != gamestate) {
			if (gamestate == 2) {
				if (state == 1) {
					gameStart(0);
				}
			} else if (gamestate == 4) {
				gameFinished();
			}
		}
		if (state == 2) {
			setLeftTime(leftms);
			setRightTime(rightms);
		}

		if (gameEvents != null && gameEvents instanceof List) {
			setEvents((List<Object>) gameEvents);
		}
		if (state == 2) {
			Move m = ruler.lastMove;
			if (m != null) {
				if (m.color == 0) {
					rightOn();
				} else {
					leftOn();
				}
			}
		}
		if (gameListener != null) {
			gameListener.gameUpdated(id);
		}
	}

	@Override
	public void restoreViewedGame(long params, Object gameEvents) {
		// Only observers use this path.
		if (player) {
			// Мы играем
			return;
		}
		int state;
		switch ((int) (params & 0x30)) {
		case 0x20:
			state = 2;
			break;
		case 0x10:
			state = 4;
			break;
		default:
			state = 1;
			break;
		}
		// Bits 16-31 hold the left time and bits 32-47 the right time in seconds: 300 and 120 with
		// state bits 0x20 give 300000 ms and 120000 ms in a played game.
		int left = (int) ((params >> 16) & 0xffff);
		int right = (int) ((params >> 32) & 0xffff);
		restoreViewedGame(state, left * 1000L, right * 1000L, gameEvents);
	}

	@Override
	public void moveDone() {

		// After our move, players outside lessons lose the draw button, and any received draw
		// offer is cleared.
		if (player && !lesson) {
			drawBtn = false;
		}
		clearInDrawRequest();
	}

	/**
	 * The open's clock values are passed on as milliseconds, then the live result is applied.
	 */
	public void updateGame(GameOpen open) {
		restoreViewedGame(open.state, open.wLeft, open.bLeft, open.events);
		setResult(open.result);
	}

	/**
	 * The index must lie within 0..eventsSize()-1; the lock covers only this single read.
	 */
	@Override
	public Object getEvent(int i) {
		synchronized (events) {
			return events.get(i);
		}
	}

	/**
	 * Iteration stops at the first callback that returns false.
	 */
	@Override
	public void iterateEvents(IObjectIterator iter) {
		synchronized (events) {
			for (int i = 0, evSize = events.size(); i < evSize; i++) {
				final Object e = events.get(i);
				if (iter.onObject(e)) {
					continue;
				}
				return;
			}
		}
	}

	public interface IObjectIterator {
		/**
		 * @return true to continue iteration, else false.
		 */
		public boolean onObject(Object o);
	}

	@Override
	public int eventsSize() {
		synchronized (events) {
			return events.size();
		}
	}

	/**
	 * An added Integer always counts as a notated event, and the cursor follows it when in follow
	 * mode.
	 */
	public void add(final Integer e) {
		synchronized (events) {
			events.add(e);
		}
		boolean following = isFollowMode();
		if (following) {
			viewedEvents = ++notatedEvents;
		} else {
			notatedEvents++;
		}
	}

	/**
	 * Only players get the listener call and the message.
	 */
	void drawDec() {
		if (player) {
			if (gameListener != null) {
				gameListener.drawDec(id);
			}
			chatMsg(getString(R.string.n_draw_dec));
		}
	}

	/**
	 * Adds marker 21 for color 0 and 22 otherwise as a notated event; the next addMove removes it
	 * and sets drawReq on that move.
	 */
	void inDrawRequest(int color) {
		drawRequested = true;
		add(color == 0 ? Consts.GE_WHITE_DRAW_REQ : Consts.GE_BLACK_DRAW_REQ);
		if (gameListener != null) {
			gameListener.drawRequested(id, color);
		}
	}

	/**
	 * Posts the gendered ready message only for a known user with a name.
	 */
	void gameReady(int userId) {
		User player = hc.getUser(userId);
		if (player != null && player.name != null) {
			chatMsg(player.name
					+ getString(player.male ? R.string.n_ready
							: R.string.n_ready_female));
		}
	}

	private String getString(int res) {
		return ApplicationContext.getInstance().getString(res);
	}

	public void gameStop() {
		gameStop(null);
	}

	/**
	 * Always reserves one more notated slot, even without an event, and switches both clocks and
	 * the lamp off.
	 */
	public void gameStop(GameStop event) {
		matchScore = null;
		waitMode = false;
		moveEnabled = false;
		state = 4;
		leftOff();
		rightOff();

		// A viewer who was on the last event stays on the last event.
		boolean atLastEvent = this.viewedEvents == this.notatedEvents;
		++this.notatedEvents;
		if (atLastEvent) {
			viewedEvents = notatedEvents;
		}

		drawBtn = false;
		refendBtn = false;
		startBtn = player && !tour;
		if (!lesson) {
			drawBtn = false;
			refendBtn = false;
			startBtn = player && state != 1
					&& !tour;
		}
		if (event != null) {
			synchronized (events) {
				events.add(event);
			}
			result = event.getResult();
			chatMsg(GameUtil.gameStopMsg(this, event.getCause(),
					event.getColor()));
			int cause = event.getCause();
			// For disconnect causes 9 to 12, the opponent is removed from the viewers, by object
			// when the hall knows them and by id otherwise.
			if (isDisconnect(cause)) {
				int removeuid = color == 0 ? buid : wuid;
				User u = hc.getUser(removeuid);
				if (u != null) {
					synchronized (viewers) {
						viewers.remove(u);
					}
				} else {
					removeGamer(removeuid);
				}
			}
			// Remaining seconds from the server are converted to ms and clamped at 0.
			if (event.iswLeftSet()) {
				long decsec = event.getWLeftSec() * 1000L;
				setWhiteTime(decsec > 0 ? decsec : 0);
			}

			if (event.isBLeftSet()) {
				long decsec = event.getBLeftSec() * 1000L;
				setBlackTime(decsec > 0 ? decsec : 0);
			}
			
			// Match points change only outside lessons and tournaments.
			if (!lesson) {
				if (!tour) {
					if (result == Consts.WHITE_WIN) {
						wMatchPoints += 2;
					} else if (result == Consts.BLACK_WIN) {
						bMatchPoints += 2;
					} else if (result == Consts.DRAW) {
						wMatchPoints++;
						bMatchPoints++;
					}
				}
			}
		}
		if (gameListener != null) {
			gameListener.gameStop(id, event);
		}
	}

	/**
	 * The two players are never removed, and the listener hears only about viewers.
	 */
	public void removeUser(User user) {
		if (user.id != wuid && user.id != buid) {
			synchronized (viewers) {
				viewers.remove(user);
			}
		} else {
			return;
		}
		if (gameListener != null) {
			gameListener.removeUser(id, user);
		}
	}

	/**
	 * The server's time replaces our clock, is copied into our last move and uses up our color's
	 * remaining lag compensation.
	 */
	public void correctTime(final long correction) {
		leftTimer.setMs(correction);

		Move lastMove = myLast;
		if (lastMove != null) {
			lastMove.timeLeft = leftTimer.getTimeMs();
		}
		if (color == 0) {
			if (whiteLagCompensationSeconds > 0) {
				whiteLagCompensationSeconds = 0;
			}
		} else {
			if (blackLagCompensationSeconds > 0) {
				blackLagCompensationSeconds = 0;
			}
		}
	}

	public boolean isLeftOn() {
		return leftTimer.isStarted();
	}

	public boolean isRightOn() {
		return rightTimer.isStarted();
	}

	/**
	 * The lamp lights only for a player outside wait mode.
	 */
	public void leftOn() {
		leftTimer.start();
		rightTimer.stop();
		lampOn = player && !waitMode;
	}

	@Override
	public void rightOn() {
		leftTimer.stop();
		rightTimer.start();
		lampOn = false;
	}

	private void leftOff() {
		lampOn = false;
		leftTimer.stop();
	}

	private void rightOff() {
		rightTimer.stop();
	}

	@Override
	public long getLeftTime() {
		return leftTimer.getTimeMs();
	}

	@Override
	public void setLeftTime(long timeMs) {
		leftTimer.setMs(timeMs);
	}

	public long getRightTime() {
		return rightTimer.getTimeMs();
	}

	public void setRightTime(long timeMs) {
		rightTimer.setMs(timeMs);
	}

	/**
	 * White's time goes to the left clock only when we play white.
	 */
	public void setWhiteTime(long timeMs) {
		if (color == 0) {
			leftTimer.setMs(timeMs);
		} else {
			rightTimer.setMs(timeMs);
		}
	}

	public void setBlackTime(long timeMs) {
		if (color == 1) {
			leftTimer.setMs(timeMs);
		} else {
			rightTimer.setMs(timeMs);
		}
	}

	/**
	 * Removes the first viewer with that id, if any.
	 */
	private void removeGamer(int id) {
		synchronized (viewers) {
			for (int i = 0, size = viewers.size(); i < size; i++) {
				User u = viewers.get(i);
				if (u.id == id) {
					viewers.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * An unknown user is dropped by id only. When a player leaves an unfinished game, it ends with
	 * state 4 and result 4 ("0-0"), the listener is told the game stopped, and the disconnect
	 * message is posted, followed by the no-game notice unless nogame is set.
	 */
	public void gamer(int userId, final boolean wasgamer, boolean start,
			boolean nogame) {
		User u = hc.getUser(userId);

		if (u == null) {
			removeGamer(userId);
			return;
		}
		if (wasgamer && state != 4) {
			if (!start) {
				state = 4;
				result = 4;
			}
		}
		synchronized (viewers) {
			if (start) {
				viewers.add(u);
			} else {
				viewers.remove(u);
			}
		}
		if (gameListener != null) {
			gameListener.gamer(id, u, start);
			if (wasgamer && !start) {
				gameListener.gameStop(id, null);
			}
		}
		if (wasgamer) {
			if (!start) {
				chatMsg(GameUtil.string(R.string.playerDisc) + " " + u.name);
				if (!nogame) {
					chatMsg(R.string.noGame);
				}
			}
		}
	}

	/**
	 * Only users currently in the viewer list are passed to the listener.
	 */
	public void updateGamer(User user) {
		if (gameListener == null) {
			return;
		}
		boolean contains;
		synchronized (viewers) {
			contains = viewers.contains(user);
		}
		if (contains) {
			gameListener.updateGamer(user);
		}
	}

	/**
	 * When both point counts are 0, score() returns null, so nothing is cached and each call
	 * recomputes.
	 */
	@Override
	public String matchScore() {
		if (matchScore == null) {
			matchScore = score();
		}
		return matchScore;
	}

	/**
	 * Счёт матча: очки хранятся удвоенными, нечётное значение даёт ".5".
	 */
	private String score() {
		// With 3 and 1 doubled points the text is "1.5-0.5".
		if (wMatchPoints == 0 && bMatchPoints == 0) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		b.append(wMatchPoints / 2);
		if (wMatchPoints % 2 != 0) {
			b.append(".5");
		}
		b.append("-").append(bMatchPoints / 2);
		if (bMatchPoints % 2 != 0) {
			b.append(".5");
		}
		return b.toString();
	}

	@Override
	public Timer getLeftTimer() {
		return leftTimer;
	}

	@Override
	public Timer getRightTimer() {
		return rightTimer;
	}

	/**
	 * Empty while the game is unfinished or the code is not in the table, so getTitle then returns
	 * the bare title.
	 */
	@Override
	public String getStringResult() {
		String result = "";
		if (state == 4) {
			switch (this.result) {
			case 4:
				result = "0-0";
				break;
			case 1:
				result = "1-0";
				break;
			case 3:
				result = "1/2";
				break;
			case 2:
				result = "0-1";
				break;
			}
		}
		return result;
	}

	@Override
	public int getRound() {
		return 0;
	}

	public String getTitle() {
		String mine = getStringResult();
		if (mine.isEmpty()) {
			return title;
		} else {
			return mine + " : " + title;
		}
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Stops at the first callback that returns false.
	 */
	@Override
	public void iterateViewers(IObjectIterator iter) {
		synchronized (viewers) {
			for (int i = 0, size = viewers.size(); i < size; i++) {
				if (!iter.onObject(viewers.get(i))) {
					return;
				}
			}
		}
	}

	public int getViewCell() {
		return viewCell;
	}

	public int getViewLine() {
		return viewLine;
	}

	public boolean isDisconnect(int cause) {
		boolean disc = false;
		switch (cause) {
		case Consts.C_DISC_DRAW:
		case Consts.C_DISC:
		case Consts.C_BCLOSE_DRAW:
		case Consts.C_BCLOSE:
			disc = true;
			break;
		}
		return disc;
	}

	public boolean isDrawRequested() {
		return drawRequested;
	}

	public void setGameConnected() {
		gameConnection = GAME_CONNECTED;
	}

	public boolean isRepairing() {
		return gameConnection == GAME_REPAIRING;
	}

	public void setGameDisconnected() {
		gameConnection = GAME_DISCONNECTED;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isWaitMode() {
		return waitMode;
	}

	public void matchRequested() {
		matchRequested = true;
	}

	/**
	 * Only a repairing game reacts: it becomes disconnected, an event is queued, and an unfinished
	 * game ends with the connection-error message.
	 */
	public void repairComplete() {
		if (!isRepairing()) {
			return;
		}
		setGameDisconnected();
		ec.putEvent(ProtoConsts.GAME_RESTORE, ProtoConsts.SEND, true, id, null, 0);
		if (state != 4) {
			chatMsg(ApplicationContext.getInstance().getString(R.string.con_err));
			gameFinished();
		}
	}

	/**
	 * 0 for observers or when the game is not in play.
	 */
	public long getGameTimeLeft() {
		return player && this.isPlayed() ? getLeftTime() : 0;
	}

	private void setLagCompensation(byte color, int seconds) {
		if (color == 0) {
			whiteLagCompensationSeconds = seconds;
		} else {
			blackLagCompensationSeconds = seconds;
		}
	}

	@Override
	public void select(int selX, int selY) {
		this.selX = selX;
		this.selY = selY;
	}

	@Override
	public boolean isWhiteBottom() {
		return whiteBottom;
	}

	@Override
	public void swap() {
		whiteBottom = !whiteBottom;
	}

	/**
	 * The cursor stays within 0..notatedEvents; viewFirst and viewLast jump to the ends.
	 */
	@Override
	public void viewPrev() {
		if (viewedEvents > 0) {
			viewedEvents--;
		}
	}

	@Override
	public void viewNext() {
		if (viewedEvents < notatedEvents) {
			viewedEvents++;
		}
	}

	@Override
	public void viewFirst() {
		viewedEvents = 0;
	}

	@Override
	public void viewLast() {
		viewedEvents = notatedEvents;
	}

	@Override
	public int bCategory() {
		return bCat;
	}

	@Override
	public int bReit() {
		return bReit;
	}

	@Override
	public String blackName() {
		return blackName;
	}

	/**
	 * Players can browse the notation only after the game has finished.
	 */
	@Override
	public boolean canNavigate() {
		return !player || state == 4;
	}

	public void clearInDrawRequest() {
		drawRequested = false;
	}

	@Override
	public boolean clubChat() {
		return clubChat;
	}

	@Override
	public int color() {
		return color;
	}

	@Override
	public int colorToMove() {
		return colorToMove;
	}

	/**
	 * With drawOfr at its initial 100 the draw button comes on; a value below 10 keeps it off
	 * until enough calls raise it to 10.
	 */
	protected void enableMove() {
		moveEnabled = true;
		if (!lesson) {
			drawBtn = drawOfr++ >= 10;
		}
	}

	@Override
	public long getDate() {
		return beg;
	}


	@Override
	public int getLagCompSec(int color) {
		return color == 0 ? whiteLagCompensationSeconds
				: blackLagCompensationSeconds;
	}

	@Override
	public ILampProvider getLampProvider() {
		return this;
	}

	@Override
	public int getViewedEvent() {
		return viewedEvents;
	}

	@Override
	public boolean hasMoreEvents() {
		return viewedEvents < notatedEvents;
	}

	@Override
	public boolean hasPrevEvents() {
		return viewedEvents > 0;
	}

	@Override
	public boolean isBlackPremove() {
		return bPremove;
	}

	@Override
	public boolean isFinished() {
		return state == 4;
	}

	/**
	 * Players in an unfinished game always follow; others follow only while viewing the last
	 * event.
	 */
	@Override
	public boolean isFollowMode() {
		return player && state != 4
				|| viewedEvents == notatedEvents;
	}

	@Override
	public boolean isLampOn() {
		return lampOn;
	}

	@Override
	public boolean isLesson() {
		return lesson;
	}

	public boolean isMatchRequested() {
		return matchRequested;
	}

	@Override
	public boolean isMoveEnabled() {
		return moveEnabled;
	}

	@Override
	public boolean isPlayed() {
		return state == 2;
	}

	@Override
	public boolean isPlayer() {
		return player;
	}

	public boolean isPlayer(int uid) {
		return uid == wuid || uid == buid;
	}

	@Override
	public boolean isPremoveEnabled() {
		return premoveEnabled;
	}

	@Override
	public boolean isTour() {
		return tour;
	}

	@Override
	public boolean isWhitePremove() {
		return wPremove;
	}

	@Override
	public String leftName() {
		return leftName;
	}

	@Override
	public boolean lesson() {
		return lesson;
	}

	@Override
	public boolean live() {
		return live;
	}

	@Override
	public boolean moveEnabled() {
		return moveEnabled;
	}

	@Override
	public int myLastNum() {
		return myLastNum;
	}

	@Override
	public Move premove() {
		return premv;
	}

	@Override
	public String rightName() {
		return rightName;
	}

	@Override
	public RuleInspector ruler() {
		return ruler;
	}

	@Override
	public int selX() {
		return selX;
	}

	@Override
	public int selY() {
		return selY;
	}

	public void setGameListener(IGameListener listener) {
		this.gameListener = listener;
	}

	/**
	 * Only a connected game can start repairing.
	 */
	public void setGameRepairing() {
		if (gameConnection == GAME_CONNECTED) {
			gameConnection = GAME_REPAIRING;
		}
	}

	@Override
	public void setMoveToSend(Move move) {
		moveToSend = move;
	}

	@Override
	public void setPremove(Move move) {
		premv = move;
	}

	public void setReady() {
		ready = true;
	}

	/**
	 * The cursor is stored as given, without clamping to notatedEvents.
	 */
	public void setView(int mvNum, int line, int cell) {
		this.viewedEvents = mvNum;
		this.viewLine = line;
		this.viewCell = cell;
	}

	public void setWhiteBottom(boolean b) {
		whiteBottom = b;
	}

	@Override
	public TimeControl tcb() {
		return tcb;
	}

	@Override
	public TimeControl tcw() {
		return tcw;
	}

	@Override
	public int wCategory() {
		return wCat;
	}

	@Override
	public int wReit() {
		return wReit;
	}

	@Override
	public String whiteName() {
		return whiteName;
	}

}
