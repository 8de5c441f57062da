/*
 * Carries a push token and its type label as a REST resource that can also be parceled. Only the
 * one-argument constructor is public, and it fixes the type to "Android"; the other two
 * constructors are package-private.
 */
package com.ellanex.sae.dockme.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ellanex.sae.dockme.rest.resource.AbstractRestResource;

public class PushNotificationToken extends AbstractRestResource implements Parcelable {

    public String token;
    public String tokenType;

    PushNotificationToken() {
        this.token = "";
        this.tokenType="";
    }

    public PushNotificationToken(String token) {
        this.token = token;
        this.tokenType = "Android";
    }

    PushNotificationToken(String token, String tokenType) {
        this.token = token;
        this.tokenType = tokenType;
    }

    /**
     * Reads token, then tokenType, mirroring writeToParcel; the two orders must stay identical.
     */
    protected PushNotificationToken(Parcel in) {
        token = in.readString();
        tokenType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(token);
        parcel.writeString(tokenType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable readers such as User rebuild lists of tokens through this creator with
     * createTypedArrayList.
     */
    public static final Creator<PushNotificationToken> CREATOR = new Creator<PushNotificationToken>() {
        @Override
        public PushNotificationToken createFromParcel(Parcel in) {
            return new PushNotificationToken(in);
        }

        @Override
        public PushNotificationToken[] newArray(int size) {
            return new PushNotificationToken[size];
        }
    };
}
