/*
 * Shows the current game's header on a pager page: time control, player names and ratings, lag
 * compensation per side, premove flags, result and match score. It gets the game provider from the
 * application context, puts itself in listener slot 2 when its view is created, and empties that
 * slot on destroy. A full refresh runs only while the fragment is started and visible to the user,
 * and both onStart and a visible hint try it. Later callbacks refresh just the lag fields
 * (moveRollback) or the result and score (gameStop), posting widget changes to the UI thread
 * through the activity.
 */
package ru.valsatro.achess.game.pager;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.valsatro.achess.board.IGameContext;
import ru.valsatro.achess.board.IGameProvider;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.net.GameStop;
import ru.valsatro.dchess.R;

public class GameInfoFragment extends Fragment implements IGameActivityListener {
   /**
    * Last user-visible hint; setGame(IGameContext) returns early while it is false, so a hidden
    * page is not redrawn.
    */
   private boolean visible;
   /**
    * True between onStart and onStop and reported by isActive; volatile makes a write visible to
    * any thread that reads it.
    */
   private volatile boolean active;
   private IGameProvider gameProvider;

   private TextView tc;
   private TextView white;
   private TextView wRating;
   private TextView whiteLagComp;
   private CheckBox wPremove;
   /**
    * Seconds last shown for white, or -1 before the first value; setLagComp compares against it to
    * skip redundant redraws.
    */
   private int whiteLagCompSec;
   private TextView black;
   private TextView bRating;
   private TextView blackLagComp;
   private int blackLagCompSec;
   private CheckBox bPremove;
   private TextView result;
   private TextView matchScore;
   /**
    * Suffix added after a second count: a space, then the localized seconds string.
    */
   private String secs;

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View view = inflater.inflate(R.layout.game_info, container, false);
      tc = view.findViewById(R.id.game_info_tc);
      white = view.findViewById(R.id.game_info_white);
      wRating = view.findViewById(R.id.game_info_white_rating);
      whiteLagComp = view.findViewById(R.id.game_info_white_lag);
      wPremove = view.findViewById(R.id.game_info_white_premove);
      black = view.findViewById(R.id.game_info_black);
      bRating = view.findViewById(R.id.game_info_black_rating);
      blackLagComp = view.findViewById(R.id.game_info_black_lag);
      bPremove = view.findViewById(R.id.game_info_black_premove);
      result = view.findViewById(R.id.game_info_result);
      matchScore = view.findViewById(R.id.game_info_score);
      // Starting at -1 means the first reported value, even 0, differs from the cache and gets
      // drawn.
      whiteLagCompSec = -1;
      blackLagCompSec = -1;
      secs = " " + getString(R.string._sec);
      // With a null provider no listener is registered, and setGame(), update and gameStop all
      // return without effect.
      gameProvider = ApplicationContext.getInstance().getGameProvider();
      if(gameProvider != null) {
         // listener slot 2: game info page
         gameProvider.addGameListener(2, this);
      }
      return view;
   }

   @Override public void onDestroy() {
      super.onDestroy();
      if(gameProvider != null) {
         // Slot 2 is set to null and the field cleared, so any callback that still arrives returns
         // early.
         gameProvider.addGameListener(2, null);
         gameProvider = null;
      }
   }

   @Override public void onStart() {
      super.onStart();
      active = true;
      setGame();
   }

   @Override public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      visible = isVisibleToUser;
      if(isVisibleToUser) setGame();
   }

   @Override public void onStop() {
      super.onStop();
      active = false;
   }

   // side 0 is white, anything else is black
   private void setLagComp(int side, int sec) {
      if(side == 0) {
         if(sec != whiteLagCompSec) setWhiteLagComp(sec);
      }
      else {
         if(sec != blackLagCompSec) setBlackLagComp(sec);
      }
   }

   private void setWhiteLagComp(final int sec) {
      // The cache is written at once on the calling thread, so a repeat of the same value before
      // the runnable runs is skipped; if the activity is gone the cache still changes but the text
      // does not.
      whiteLagCompSec = sec;
      final Activity activity = getActivity();
      if(activity != null) {
         activity.runOnUiThread(new Runnable() {
            @Override public void run() {
               whiteLagCompSec = sec;
               // The TextView is changed only inside the runnable, on the UI thread.
               whiteLagComp.setText(String.valueOf(sec) + secs);
            }
         });
      }
   }

   private void setBlackLagComp(final int sec) {
      // Same pattern as the white side, for black.
      blackLagCompSec = sec;
      final Activity activity = getActivity();
      if(activity != null) {
         activity.runOnUiThread(new Runnable() {
            @Override public void run() {
               blackLagCompSec = sec;
               blackLagComp.setText(String.valueOf(sec) + secs);
            }
         });
      }
   }

   @Override public boolean isActive() {
      return active;
   }

   private void setGame() {
      // Needs onStart to have run, the page to be visible and a provider to exist.
      if(active && visible && gameProvider != null) {
         final IGameContext game = gameProvider.getGameContext();
         if(game != null) setGame(game);
      }
   }

   @Override public void setGame(final IGameContext game) {
      // A null tc means the view is not inflated yet.
      if(tc == null || !visible) return;
      // Lesson games blank the time control and both lag fields and leave the lag caches as they
      // were; names, ratings and result are still filled.
      if(game.lesson()) {
         tc.setText("");
         whiteLagComp.setText("");
         blackLagComp.setText("");
      }
      else {
         tc.setText(game.tcw().toString());
         // Side 0 is white and 1 black; the caches follow the shown text so later setLagComp calls
         // compare correctly.
         whiteLagCompSec = game.getLagCompSec(0);
         whiteLagComp.setText(whiteLagCompSec + secs);
         blackLagCompSec = game.getLagCompSec(1);
         blackLagComp.setText(blackLagCompSec + secs);
      }
      white.setText(game.whiteName() != null ? game.whiteName() : "");
      // A rating of zero or less shows as an empty field.
      wRating.setText(game.wReit() > 0 ? String.valueOf(game.wReit()) : "");
      // The box is only ever shown checked; without a premove it is removed from layout with GONE.
      if(game.isWhitePremove()) {
         wPremove.setVisibility(View.VISIBLE);
         wPremove.setChecked(true);
      }
      else wPremove.setVisibility(View.GONE);
      black.setText(game.blackName() != null ? game.blackName() : "");
      bRating.setText(game.bReit() > 0 ? String.valueOf(game.bReit()) : "");
      if(game.isBlackPremove()) {
         bPremove.setVisibility(View.VISIBLE);
         bPremove.setChecked(true);
      }
      else bPremove.setVisibility(View.GONE);
      result.setText(game.getStringResult());
      String mscore = game.matchScore();
      matchScore.setText(mscore != null ? mscore : "");
   }

   /**
    * A rollback refreshes only the two lag fields from the current game.
    */
   @Override public void moveRollback() {
      update();
   }

   private void update() {
      update(0);
      update(1);
   }

   /**
    * A null whiteLagComp means the view does not exist yet.
    */
   private void update(int side) {
      if(whiteLagComp == null || gameProvider == null) return;
      final IGameContext game = gameProvider.getGameContext();
      if(game != null) setLagComp(side, game.getLagCompSec(side));
   }

   @Override public void gameStop(GameStop stop) {
      if(gameProvider == null) return;
      final IGameContext game = gameProvider.getGameContext();
      // Lessons and tour games keep their result and score text; otherwise both are rewritten on
      // the UI thread, with null shown as empty.
      if(game != null && !game.lesson() && !game.isTour()) {
         Activity activity = getActivity();
         if(activity != null) {
            activity.runOnUiThread(() -> {
               String res = game.getStringResult();
               result.setText(res != null ? res : "");
               String mscore = game.matchScore();
               matchScore.setText(mscore != null ? mscore : "");
            });
         }
      }
   }
}
