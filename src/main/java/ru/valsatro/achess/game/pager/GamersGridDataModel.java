/*
 * Turns User objects into five-cell rows for the viewers grid and supplies the sort key for each
 * row. A cell holds either a plain string or a two-element array of an icon code and text. Lag
 * arrives in milliseconds and is shown as seconds with one decimal; the chat cell is set
 * separately by id.
 */
package ru.valsatro.achess.game.pager;

import ru.valsatro.achess.hall.BaseGridDataModel;
import ru.valsatro.achess.hall.HallImages;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.hall.UserModel;
import ru.valsatro.achess.ui.GridDataObject;
import ru.valsatro.achess.ui.IGridColumn;

public class GamersGridDataModel extends BaseGridDataModel {
   /**
    * Cell indexes; they must line up with the column array built in GamersFragment.
    */
   private static final int COLUMNS = 5;
   private static final int VIEWER = 0;
   private static final int RATING = 1;
   private static final int BULLET = 2;
   private static final int CHAT = 3;
   private static final int LAG = 4;

   private static final String CHAT_OFF = " x";

   public GamersGridDataModel(IGridColumn[] columns) {
      super(columns);
   }

   public void add(User user) {
      addRow(user);
   }

   public void removeUser(int id) {
      removeRow(id);
   }

   public User getUser(int row) {
      return (User) getGridObject(row);
   }

   @Override public Object[] setRow(GridDataObject obj, Object[] row) {
      User user = (User) obj;
      // An existing row array is reused, and so are its two-element cell arrays, with every cell
      // below overwritten except chat on the non-live path.
      if(row == null) {
         row = new Object[COLUMNS];
      }

      // Negative lag leaves the cell empty, zero gives "0.0", and otherwise the tenths are
      // truncated: 2350 ms gives 2350 % 1000 = 350, 350 / 100 = 3, so "2.3"; 50 ms gives "0.0".
      int lag = user.getLagMs();
      if(lag < 0) {
         row[LAG] = null;
      }
      else {
         if(lag == 0) {
            row[LAG] = "0.0";
         }
         else {
            long nsec = lag % 1000;
            nsec /= 100;
            row[LAG] = String.valueOf(lag / 1000) + "." + nsec;
         }
      }
      // Live users show only the name; rating, blitz and chat cells are cleared.
      if(user.live) {
         row[VIEWER] = user.name;
         row[RATING] = null;
         row[BULLET] = null;
         row[CHAT] = null;
         return row;
      }
      // Users flagged comp, mobile or android get an icon code paired with the name.
      if(user.comp || user.mobile || user.android) {
         Object[] value;
         if(row[VIEWER] instanceof Object[]) value = (Object[]) row[VIEWER];
         else value = new Object[2];
         value[0] = UserModel.getUserIconCode(user);
         value[1] = user.name;
         row[VIEWER] = value;
      }
      else {
         row[VIEWER] = user.name;
      }

      // A positive category pairs its image code with the rating; otherwise a positive rating
      // shows as text and zero or less as " - ".
      if(user.category > 0) {
         Object[] value;
         if(row[RATING] instanceof Object[]) value = (Object[]) row[RATING];
         else value = new Object[2];
         value[0] = HallImages.getCategoryImageCode(user.category);
         value[1] = String.valueOf(user.reiting);
         row[RATING] = value;
      }
      else {
         row[RATING] = user.reiting > 0 ? String.valueOf(user.reiting) : " - ";
      }
      row[BULLET] = user.blitzReiting > 0 ? String.valueOf(user.blitzReiting) : " - ";
      return row;
   }

   @Override protected int order(GridDataObject obj) {
      User user = (User) obj;
      // Rated users sort by rating, such as 1500; unrated users get a negative key from gnum, so
      // gnum 7 gives -7.
      return user.reiting > 0 ? user.reiting : -user.gnum;
   }

   public User clearUserLag(int row) {
      // Clears the lag cell of the given row number and returns that row's user.
      return (User) updateRowByNum(row, LAG, null);
   }

   public void clearUserLag(User user) {
      // A live user gets 0, drawn as "0.0"; anyone else gets -1, which leaves the lag cell empty.
      user.setLagMs(user.live ? 0 : -1);
      updateRow(user);
   }

   public void setUserChat(int id, boolean chatEn) {
      // Chat enabled clears the cell; disabled shows the CHAT_OFF marker.
      updateRowById(id, CHAT, chatEn ? null : CHAT_OFF);
   }
}
