/*
 * Lists the users watching the game in a five-column grid backed by GamersGridDataModel, with this
 * fragment as the grid's context menu provider. The host activity is the provider, and the
 * fragment takes listener slot 4 while its view exists. When started and visible, setGame clears
 * the grid and refills it by iterating the viewers of an IPlayedGame, with each viewer arriving
 * through onObject. addGamer, removeGamer and updateGamer keep rows current afterwards; onStop
 * empties the grid until the next reload.
 */
package ru.valsatro.achess.game.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.valsatro.achess.board.GameContext;
import ru.valsatro.achess.board.IGameContext;
import ru.valsatro.achess.board.IGameProvider;
import ru.valsatro.achess.board.IPlayedGame;
import ru.valsatro.achess.board.Move;
import ru.valsatro.achess.board.Position;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.IContextMenuProvider;
import ru.valsatro.achess.hall.ContextMenuImpl;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.net.GameStop;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.achess.ui.GridColumn;
import ru.valsatro.achess.ui.IGridColumn;
import ru.valsatro.achess.ui.JSgrid;
import ru.valsatro.dchess.R;

public class GamersFragment extends Fragment implements IGameActivityListener, IContextMenuProvider, GameContext.IObjectIterator {
   private volatile boolean active;
   private boolean visible;
   private IGameProvider gameProvider;
   /**
    * Null until onCreateView runs, which is why every use is null-checked; volatile makes the
    * assignment visible to other threads.
    */
   private volatile GamersGridDataModel gamersGridModel;

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      Config config = Config.getInstance();
      View view = inflater.inflate(R.layout.game_gamers, container, false);
      JSgrid gamersGrid = view.findViewById(R.id.gamersGrid);
      gamersGrid.setRowHeightInches(config.getRowHeightInches());
      gamersGridModel = getGridDataModel(config);
      gamersGrid.setDataModel(gamersGridModel);
      gamersGrid.setContextMenuProvider(this);
      gameProvider = (IGameProvider) getActivity();
      // listener slot 4: viewers page
      if(gameProvider != null) gameProvider.addGameListener(4, this);
      return view;
   }

   @Override public void onDestroy() {
      super.onDestroy();
      if(gameProvider != null) {
         gameProvider.addGameListener(4, null);
         gameProvider = null;
      }
   }

   @Override public void onStart() {
      super.onStart();
      active = true;
      setGame();
   }

   @Override public void onStop() {
      super.onStop();
      active = false;
      // Rows are dropped on stop and rebuilt by setGame once the page is started and visible
      // again.
      if(gamersGridModel != null) gamersGridModel.clear();
   }

   @Override public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      visible = isVisibleToUser;
      if(isVisibleToUser) setGame();
   }

   @Override
   public boolean isActive() {
      return active;
   }

   private GamersGridDataModel getGridDataModel(Config config) {
      IGridColumn[] columns;
      ApplicationContext app = ApplicationContext.getInstance();
      // Column order must match the cell indexes in GamersGridDataModel: name 0, rating 1, blitz
      // rating 2, chat 3, lag 4.
      columns = new IGridColumn[] {
         new GridColumn(app.getString(R.string.n_name), "I1T20", 1.0, true),
         new GridColumn(app.getString(R.string.trating_common), "I1T4", 0.2, false),
         new GridColumn(app.getString(R.string.trating_sblitz), "T4", 0.2, false),
         new GridColumn(app.getString(R.string.n_chat), "T3", 0.2, false),
         new GridColumn(app.getString(R.string.n_lag), "T3", 0.2, false), 
      };
      return new GamersGridDataModel(columns);
   }

   @Override public void addGamer(User user) {
      if(gamersGridModel != null) gamersGridModel.add(user);
   }

   @Override public void removeGamer(User user) {
      // Rows are removed by user id, not by object identity.
      if(gamersGridModel != null) gamersGridModel.removeUser(user.id);
   }

   private void setGame() {
      if(active && visible && gameProvider != null) {
         final IGameContext game = gameProvider.getGameContext();
         if(game != null) setGame(game);
      }
   }

   @Override public void setGame(IGameContext game) {
      // The grid is cleared even when the game is not an IPlayedGame, which then leaves it empty.
      if(gamersGridModel != null) gamersGridModel.clear();
      if(game instanceof IPlayedGame) {
         ((IPlayedGame) game).iterateViewers(this);
      }
   }

   @Override public boolean onObject(Object obj) {
      // Called once per viewer by iterateViewers; the cast expects each object to be a User, and
      // the method always returns true.
      if(gamersGridModel != null) gamersGridModel.add((User) obj);
      return true;
   }

   @Override public void contextMenuSelected(IContextMenu menu, MenuItem item) {
      // The menu is expected to be a ContextMenuImpl built by getContextMenu with the row's User
      // as context, and the choice of menu item is not checked.
      User user = (User) ((ContextMenuImpl) menu).getMenuContext();
      if(user != null) {
         // Sends PING_U for the selected user's id; a menu without a user sends nothing.
         ApplicationContext.getInstance().getEventController().putEvent(ProtoConsts.PING_U, ProtoConsts.SEND, false, user.id, null, 0);
      }
   }

   @Override public void prepareContextMenu(Menu menu) {
      
   }

   @Override public void swiped(int row) {

   }

   /**
    * Rows that map to no user get no context menu.
    */
   @Override public IContextMenu getContextMenu(int row) {
      User user = null;
      if(gamersGridModel != null) user = gamersGridModel.getUser(row);
      return user != null ? new ContextMenuImpl(R.menu.gamers_ctx_menu, user) : null;
   }

   @Override public void updateGamer(User user) {
      if(gamersGridModel != null) gamersGridModel.updateRow(user);
   }
}
