/*
 * Holds a login and password with a guest flag, and can be passed through an Android Parcel. A
 * login of guest, or a null login, makes the credential a guest. The no-argument constructor
 * leaves the password null, while a null login given to the two-argument constructor sets it to an
 * empty string.
 */
package ru.valsatro.achess.control;

import android.os.Parcel;
import android.os.Parcelable;

public class Credentials implements Parcelable {
    public static final Credentials GUEST = new Credentials();
    public static final Parcelable.Creator<Credentials> CREATOR = new Parcelable.Creator<Credentials>() {
        @Override
        public Credentials createFromParcel(Parcel in) {
            return new Credentials(in);
        }

        @Override
        public Credentials[] newArray(int size) {
            return new Credentials[size];
        }
    };
    private final static String GUEST_LOGIN = "guest";
    private String login;
    private String password;
    private boolean guest;

    public Credentials() {
        guest = true;
        this.login = GUEST_LOGIN;
    }

    public Credentials(String login, String password) {
        set(login, password);
    }

    /**
     * Reads the fields in the order writeToParcel writes them: login, password, then the guest
     * flag as one byte; the two methods must change together.
     */
    private Credentials(Parcel in) {
        login = in.readString();
        password = in.readString();
        guest = in.readByte() != 0;
    }

    private void set(String login, String password) {
        if (login == null) {
            this.login = GUEST_LOGIN;
            this.password = "";
            guest = true;
        } else {
            this.login = login;
            this.password = password;
            guest = GUEST_LOGIN.equals(login);
        }
    }

    /**
     * The password is left out of this text.
     */
    @Override
    public String toString() {
        return "login=" + login + ", guest=" + guest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(login);
        parcel.writeString(password);
        parcel.writeByte((byte) (guest ? 1 : 0));
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public boolean isGuest() {
        return guest;
    }
}
