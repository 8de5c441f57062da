package com.ellanex.sae.dockme.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ellanex.sae.dockme.rest.resource.AbstractRestResource;

/**
 * The user's contacts as the backend sends them; the app only carries them along with the user.
 */
public class Contact extends AbstractRestResource implements Parcelable {

    public Contact() {
    }

    protected Contact(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
