package ru.valsatro.achess.dlg;

/**
 * Change of the relations with a user; a null choice is left as it is on the server.
 */
public class UserRequest {
    private int uid;
    private Boolean toFollow;
    private Boolean inBlackList;
    private Boolean inFriendsList;

    public UserRequest(int uid, Boolean toFollow, Boolean inBlackList, Boolean inFriendsList) {
        this.uid = uid;
        this.toFollow = toFollow;
        this.inBlackList = inBlackList;
        this.inFriendsList = inFriendsList;
    }

    public int getUid() {
        return uid;
    }

    public Boolean getToFollow() {
        return toFollow;
    }

    public Boolean getInBlackList() {
        return inBlackList;
    }

    public Boolean getInFriendsList() {
        return inFriendsList;
    }
}
