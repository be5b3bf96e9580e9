/*
 * Shows the game's moves in a three-column grid backed by a NotationGridDataModel. The provider is
 * the host activity itself, and the fragment takes listener slot 3 while its view exists. Unlike
 * the info and viewers pages, a reload needs only the started state, not visibility; a visible
 * hint also reloads. Move, position, stop and draw callbacks feed the model, and most of them then
 * move the grid to its last row.
 */
package ru.valsatro.achess.game.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.valsatro.achess.board.IGameContext;
import ru.valsatro.achess.board.IGameProvider;
import ru.valsatro.achess.board.Move;
import ru.valsatro.achess.board.NotationGridDataModel;
import ru.valsatro.achess.board.Position;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.net.GameStop;
import ru.valsatro.achess.ui.GridColumn;
import ru.valsatro.achess.ui.IGridColumn;
import ru.valsatro.achess.ui.JSgrid;
import ru.valsatro.dchess.R;

public class GameNotationFragment extends Fragment implements IGameActivityListener {
    private volatile boolean active;
    /**
     * Model shared by the grid and every callback; set in onCreateView, so callbacks before that
     * would fail on null.
     */
    private NotationGridDataModel notGridModel;
    private JSgrid notGrid;
    /**
     * Game last passed to setGame; gameUpdated rebuilds the grid from it.
     */
    private IGameContext currentGame;
    private IGameProvider gameProvider;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Config config = Config.getInstance();
        View view = inflater.inflate(R.layout.game_notation, container, false);
        notGrid = view.findViewById(R.id.notGrid);
        notGrid.setRowHeightInches(config.getRowHeightInches());
        notGridModel = getNotationGridDataModel(config);
        notGrid.setDataModel(notGridModel);
        // The cast throws ClassCastException if the host activity does not implement
        // IGameProvider; getActivity returns null when detached.
        gameProvider = (IGameProvider) getActivity();
        // listener slot 3: notation page
        if(gameProvider != null) gameProvider.addGameListener(3, this);
        return view;
    }

    private NotationGridDataModel getNotationGridDataModel(Config config) {
        ApplicationContext app = ApplicationContext.getInstance();
        // The first column has no title; the other two carry the localized white and black titles.
        IGridColumn[] columns = {
            new GridColumn(null, "T3", 0.0, false),
            new GridColumn(app.getString(R.string.n_white), "T10", 1.0, true),
            new GridColumn(app.getString(R.string.n_black), "T10", 1.0, true)
        };
        return new NotationGridDataModel(columns);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(gameProvider != null) gameProvider.addGameListener(3, null);
    }

    @Override public void onStart() {
        super.onStart();
        active = true;
        setGame();
    }

    @Override public void onStop() {
        super.onStop();
        active = false;
        // The model is stopped whenever the page stops; the next onStart reloads it through
        // setGame.
        notGridModel.stop();
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) setGame();
    }

    @Override public boolean isActive() {
        return active;
    }

    @Override public void gameMove(Move move) {
        // One move is appended, then the grid is asked to show the last row; moveDone goes the
        // same way, so both kinds of move reach the list.
        notGridModel.addMove(move);
        notGrid.suggestLast();
    }

    @Override public void gameUpdated() {
        // Rebuilds the whole list from the stored game rather than appending.
        notGridModel.set(currentGame);
        notGrid.last();
    }

    @Override public void moveDone(Move move) {
        gameMove(move);
    }

    private void setGame() {
        // No visibility check here, so a started but hidden page still loads the game.
        if(active && gameProvider != null) {
            final IGameContext game = gameProvider.getGameContext();
            if(game != null) setGame(game);
        }
    }

    @Override public void setGame(IGameContext game) {
        currentGame = game;
        notGridModel.set(game);
        notGrid.last();
    }

    @Override public void setPosition(Position position) {
        notGridModel.addPosition(position);
    }

    @Override public void gameStop(GameStop stop) {
        // A null stop is ignored; otherwise the stop is added to the list and the grid jumps to
        // the end.
        if(stop != null) {
            notGridModel.addGameStop(stop);
            notGrid.last();
        }
    }

    @Override public void drawRequested(int color) {
        notGridModel.drawRequest(color);
    }

    /**
     * Empty overrides: a config change or swap leaves the notation untouched.
     */
    @Override public void updateConfig() {

    }

    @Override public void swap() {

    }
}
