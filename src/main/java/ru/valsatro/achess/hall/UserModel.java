/*
 * Keeps the hall's users in two sparse arrays keyed by id, plus the main user, and forwards each
 * add, update, removal and reset to up to two listener slots. Before onListEnd the initial list is
 * appended into users with the main user held back; onListEnd marks the model initialized and adds
 * it. Afterwards an unknown id far below lastId folds everything into odds and starts a fresh
 * users array, and getUser looks in whichever array can hold an id.
 */
package ru.valsatro.achess.hall;

import ru.valsatro.achess.dlg.IUserInfoListener;
import ru.valsatro.achess.net.UserInfo;
import ru.valsatro.achess.util.XparseArray;

public class UserModel {
   private static final int INITIAL_CAPACITY = 300;
   private static final int SUPPLEMENTARY_CAPACITY = 64;
   /**
    * An unknown id more than this below lastId triggers rebuildOdds: with lastId 5000, id 4850
    * rebuilds while 4950 is just appended.
    */
   private static final int DELTA_UID = 100;
   private XparseArray<User> users = new XparseArray<User>(INITIAL_CAPACITY);
   private XparseArray<User> odds = new XparseArray<User>();
   private User me;
   /**
    * getUser treats any id above this as living only in odds.
    */
   private int lastId;
   private int meId;
   private boolean initialized;
   public static final int HALL_LISTENER = 0;
   public static final int BOARD_LISTENER = 1;
   private static final int NUM_LISTENERS = 2;
   private IUserModelListener[] listeners = new IUserModelListener[NUM_LISTENERS];
   /**
    * Read once into a local before each call, so a clear between the null check and the call
    * cannot cause a null dereference.
    */
   private volatile IUserInfoListener userInfoListener;
   
   /**
    * A replaced entry (non-null prev) is reported as userUpdated, a new one as userAdded; the main
    * user met during the initial listing is neither stored nor reported until onListEnd.
    */
   public void addUser(User aUser) {
      if (aUser == null) return;
      final int id = aUser.id;
      User prev = null;
      boolean notifyAdded = true;
      if (!initialized) {
         if (id != meId) prev = users.append(id, aUser);
         else notifyAdded = false;
         lastId = id;
      } else {
          // A user already in odds is replaced there, so no second copy goes into users.
          if (odds.get(id) != null)
              prev = odds.put(id, aUser);
          else if (id < lastId - DELTA_UID) {
             if (users.get(id) != null)
                 prev = users.put(id, aUser);
             else {
                 // After the rebuild the old users sit in odds, and lastId drops to this id so
                 // getUser sends higher ids to odds.
                 rebuildOdds();
                 users.append(id, aUser);
                 lastId = id;
             }
         } else {
             // A lower id is put in order; lastId stays the highest id in users.
             prev = users.append(id, aUser);
             if (id > lastId) lastId = id;
         }
      }
      if (prev != null) updateUser(aUser);
      else if (notifyAdded) {
          for (int i = 0; i < NUM_LISTENERS; i++) {
              IUserModelListener listener = listeners[i];
              if (listener != null) listener.userAdded(aUser);
          }
      }
   }

   // Merges the odds into the main array, which then becomes the odds; a fresh array takes new users
   private void rebuildOdds() {
    int len = odds.size();
       for (int i = 0; i < len; i++) {
           User user = odds.valueAt(i);
           users.append(user.id, user);
       }
       odds.clear();
       odds = users;
       odds.shrink();
       users = new XparseArray<User>(SUPPLEMENTARY_CAPACITY);
   }

   public User getUser(int anId) {
      if (anId > lastId) return odds.get(anId);
      else {
          User user = users.get(anId);
          return (user != null ? user : odds.get(anId));
      }
   }

   /**
    * Returns null for an unknown id, and notifies listeners only when the flag actually changed.
    */
   public User setChallenge(int id, boolean inChallenge) {
      final User u = getUser(id);
      if (u == null) return null;
      if (u.setChallenged(inChallenge)) updateUser(u);
      return u;
   }

   public void clearAllChallenges() {
       int len = users.size();
       for (int i = 0; i < len; i++) {
           User u = users.valueAt(i);
           if (u != null && u.setChallenged(false)){
              updateUser(u);
           }
       }
       len = odds.size();
       for (int i = 0; i < len; i++) {
           User u = odds.valueAt(i);
           if (u != null && u.setChallenged(false)){
              updateUser(u);
           }
       }

   }


   /**
    * Tries users first, then odds; listeners hear of the removal only when the id was found.
    */
   public User removeUser(int anId) {
       User user = users.remove(anId);
       if (user == null) user = odds.remove(anId);
       if (user != null) {
           for (int i = 0; i < NUM_LISTENERS; i++) {
               IUserModelListener listener = listeners[i];
               if (listener != null) listener.userRemoved(user);
           }
       }
       return user;
   }
   
   public interface IUserModelListener {
      void userAdded(User aUser);
      void userRemoved(User aUser);
      void userUpdated(User aUser);
      void mainUserSet(User aUser);
      void allUsersRemoved();
   }
   
   public User getMainUser() {
       return me;
   }
   
   /**
    * Listeners first get mainUserSet(null) through setMainUser, then allUsersRemoved.
    */
   public void reset() {
      initialized = false;
      lastId = 0;
      users.clear();
      odds.clear();
      setMainUser(null);
      for (int i = 0; i < NUM_LISTENERS; i++) {
          IUserModelListener listener = listeners[i];
          if (listener != null) {
              listener.allUsersRemoved();
          }
      }
   }

   public void updateUser(User u) {
       for (int i = 0; i < NUM_LISTENERS; i++) {
           IUserModelListener listener = listeners[i];
           if (listener != null) listener.userUpdated(u);
       }
   }

   /**
    * Stores the lag without a userUpdated event, unlike processUserInfo, and passes it to the info
    * listener even for an unknown id.
    */
   public void setLagMs(int uid, int ms) {

      final User u = getUser(uid);
      if (u != null) u.setLagMs(ms);
      final IUserInfoListener listener = userInfoListener;
      if (listener != null) listener.setPingMs(uid, ms);
   }
   
   public void setMainUser(User aUser) {
      me = aUser;
      meId = (aUser != null ? aUser.id : 0);
      for (int i = 0; i < NUM_LISTENERS; i++) {
          IUserModelListener listener = listeners[i];
          if (listener != null)  listener.mainUserSet(aUser);
      }
   }

   /**
    * Replays every stored user and the main user to the new listener before putting it in slot ix,
    * which must be HALL_LISTENER or BOARD_LISTENER.
    */
   public void addListener(int ix, IUserModelListener listener) {
       int len = users.size();
       for (int i = 0; i < len; i++) {
           User u = users.valueAt(i);
           if (u != null) listener.userAdded(u);
       }
       len = odds.size();
       for (int i = 0; i < len; i++) {
           User u = odds.valueAt(i);
           if (u != null) listener.userAdded(u);
       }

      if (me != null) listener.mainUserSet(me);
      listeners[ix] = listener;
   }
   
   public void removeListener(int ix) {
      listeners[ix] = null;
   }

    public int count() {
        return users.size() + odds.size();
    }

    /**
     * Computer wins over android, android over mobile; a plain user or null gives null.
     */
    public static ImageCode getUserIconCode(User u) {
            return (u == null ? null :
                     (u.comp ? ImageCode.valueOf(IHallImages.COMP) : (u.android) ? ImageCode.valueOf(IHallImages.ANDROID) :
                        (u.mobile ? ImageCode.valueOf(IHallImages.MOBILE) :  null)));
    }

    /**
     * initialized is set first so the main user goes through the post-list path of addUser and
     * reaches listeners.
     */
    public void onListEnd() {
        initialized = true;
        if (me != null) addUser(me);
    }

    /**
     * Sends userUpdated only when the lag really changed, then forwards the whole info to the info
     * listener.
     */
    public void processUserInfo(UserInfo ui) {
        final User u = getUser(ui.uid);
        if (u != null && u.setLagMs(ui.lagMs)) updateUser(u);
        final IUserInfoListener listener = userInfoListener;
        if (listener != null) listener.setUserInfo(ui);
    }

    public void clearUserInfoListener() {
        userInfoListener = null;
    }

    public void setUserInfoListener(IUserInfoListener listener) {
        userInfoListener = listener;
    }
}
