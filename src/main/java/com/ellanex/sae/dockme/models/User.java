/*
 * Models a user with profile strings, a session token string, contacts, owned products, push
 * tokens and dealer and branch membership, as a REST resource that can be parceled. The
 * no-argument constructor fills every field, while the other two leave several null. writeToParcel
 * and the Parcel constructor share one field order. The product and token lists are read back
 * through their CREATORs, so nested Product and PushNotificationToken objects are parceled in
 * full.
 */
package com.ellanex.sae.dockme.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ellanex.sae.dockme.rest.resource.AbstractRestResource;

import java.util.ArrayList;
import java.util.List;

public class User extends AbstractRestResource implements Parcelable {
    public String _id;
    public String username;
    public String firstName;
    public String lastName;
    public String avatar;
    public String token;
    public String RoleId;
    public Contact contacts;
    public List<Product> products;
    public List<PushNotificationToken> pushNotifications;
    public String belongsToBranch;
    public List<String> belongsToDealer;

    /**
     * Every field gets an empty string, a new Contact or an empty list, so a default User holds no
     * nulls.
     */
    public User() {
        this._id = "";
        this.username = "";
        this.firstName = "";
        this.lastName = "";
        this.avatar = "";
        this.contacts = new Contact();
        this.token = "";
        this.RoleId = "";
        this.belongsToBranch = "";
        this.belongsToDealer = new ArrayList<>();
        this.products = new ArrayList<>();
        this.pushNotifications = new ArrayList<>();
    }

    /**
     * Leaves avatar, contacts, products, pushNotifications, belongsToBranch and belongsToDealer
     * null.
     */
    public User(String id, String username, String firstName, String lastName, String roleId, String token) {
        this._id = id;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.token = token;
        RoleId = roleId;
    }

    /**
     * Wraps dealerId in a one-element list even when it is null; avatar, contacts, products and
     * pushNotifications stay null.
     */
    public User(String id, String username, String firstName, String lastName, String roleId, String token, String dealerId, String branchId) {
        this._id = id;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.token = token;
        this.RoleId = roleId;
        this.belongsToDealer = new ArrayList<>();
        this.belongsToDealer.add(dealerId);
        this.belongsToBranch = branchId;
    }

    /**
     * Mirrors writeToParcel field for field; a change to either order misaligns every later value.
     */
    protected User(Parcel in) {
        _id = in.readString();
        username = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        avatar = in.readString();
        token = in.readString();
        RoleId = in.readString();
        contacts = in.readParcelable(Contact.class.getClassLoader());
        // A list that writeTypedList wrote as null comes back as null, not as an empty list.
        products = in.createTypedArrayList(Product.CREATOR);
        pushNotifications = in.createTypedArrayList(PushNotificationToken.CREATOR);
        belongsToBranch = in.readString();
        belongsToDealer = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(username);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(avatar);
        dest.writeString(token);
        dest.writeString(RoleId);
        dest.writeParcelable(contacts, flags);
        dest.writeTypedList(products);
        dest.writeTypedList(pushNotifications);
        // Always written so the reading constructor stays aligned
        dest.writeString(belongsToBranch);
        // A null dealer list is written as a null array, which createStringArrayList reads back as
        // null. Otherwise the list is copied into an array of its size, so two dealers write a
        // count of 2 followed by both strings.
        String[] dealerArray = null;
        if (belongsToDealer != null) {
            dealerArray = new String[belongsToDealer.size()];
            belongsToDealer.toArray(dealerArray);
        }
        dest.writeStringArray(dealerArray);
    }

    @SuppressWarnings("unused")
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
