/*
 * Wraps one private SharedPreferences file behind static typed getters and setters. Strings go
 * through putString, and objects go through putObject, which serialises them to JSON before taking
 * the same path; reads reverse this with getString and getObject. Every write uses commit, so it
 * is synchronous and its success is returned. The Bluetooth handle is stored together with the
 * chassis and serial numbers it was saved for, and it is returned only when both match.
 */
package com.ellanex.sae.dockme.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.models.Product;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.models.User;
import com.google.gson.Gson;

/**
 * The app's persisted state, in SharedPreferences. Objects are stored as JSON with Gson; a null
 * value removes the key. Setters return whether the write was committed.
 */
public final class AppStorage {
    /**
     * Name of the preferences file; renaming it or any key below makes previously stored values
     * unreachable.
     */
    private static final String PREFERENCES = "DockMeStorage";
    private static final String KEY_USER = "user";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PRODUCT = "product";
    private static final String KEY_SELECTED_REGION = "selectedRegion";
    private static final String KEY_REGION_MANUALLY_SELECTED = "regionManuallySelected";
    private static final String KEY_COUNTRY_CODE = "countryCode";
    private static final String KEY_MANUAL_COUNTRY_CODE = "manualCountryCode";
    private static final String KEY_HIDE_ONBOARDING = "hideOnboarding";
    private static final String KEY_BLUETOOTH_HANDLE = "bluetoothHandle";
    private static final String KEY_BLUETOOTH_CHASSIS_NO = "bluetoothChassisNo";
    private static final String KEY_BLUETOOTH_SERIAL_NO = "bluetoothSerialNo";
    /**
     * Prefixed to the keys of setValueForKey and getValueForKey so free-form keys cannot collide
     * with the fixed keys above; for example, key "user" is stored as value_user.
     */
    private static final String KEY_VALUE_PREFIX = "value_";

    private static final Gson GSON = new Gson();

    private AppStorage() {
    }

    /**
     * Looked up on every call through the application context, so the class keeps no reference of
     * its own.
     */
    private static SharedPreferences preferences() {
        return DockMe.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean putString(String key, String value) {
        SharedPreferences.Editor editor = preferences().edit();
        // Removing the key instead of storing null makes a later getString return null, the same
        // as if the key had never been set.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit writes synchronously and returns false when the write fails, and callers receive
        // that result.
        return editor.commit();
    }

    private static String getString(String key) {
        return preferences().getString(key, null);
    }

    private static boolean putObject(String key, Object value) {
        return putString(key, value == null ? null : GSON.toJson(value));
    }

    private static <T> T getObject(String key, Class<T> type) {
        String json = getString(key);
        // A missing key gives null without calling Gson. A stored value is rebuilt as a new
        // object, so changes to it are not saved until it is set again.
        return json == null ? null : GSON.fromJson(json, type);
    }

    public static boolean setUser(User user) {
        return putObject(KEY_USER, user);
    }

    public static User getUser() {
        return getObject(KEY_USER, User.class);
    }

    public static boolean setToken(String token) {
        return putString(KEY_TOKEN, token);
    }

    public static String getToken() {
        return getString(KEY_TOKEN);
    }

    public static boolean setUsername(String username) {
        return putString(KEY_USERNAME, username);
    }

    public static String getUsername() {
        return getString(KEY_USERNAME);
    }

    public static boolean setProduct(Product product) {
        return putObject(KEY_PRODUCT, product);
    }

    public static Product getProduct() {
        return getObject(KEY_PRODUCT, Product.class);
    }

    public static boolean setSelectedRegion(Region region) {
        return putObject(KEY_SELECTED_REGION, region);
    }

    public static Region getSelectedRegion() {
        return getObject(KEY_SELECTED_REGION, Region.class);
    }

    public static boolean setRegionManuallySelected(boolean manuallySelected) {
        // Booleans bypass putString, and false is the default when the key was never written.
        return preferences().edit().putBoolean(KEY_REGION_MANUALLY_SELECTED, manuallySelected).commit();
    }

    public static boolean isRegionManuallySelected() {
        return preferences().getBoolean(KEY_REGION_MANUALLY_SELECTED, false);
    }

    public static boolean setCountryCode(String countryCode) {
        return putString(KEY_COUNTRY_CODE, countryCode);
    }

    public static String getCountryCode() {
        return getString(KEY_COUNTRY_CODE);
    }

    public static boolean setManualCountryCode(String countryCode) {
        return putString(KEY_MANUAL_COUNTRY_CODE, countryCode);
    }

    public static String getManualCountryCode() {
        return getString(KEY_MANUAL_COUNTRY_CODE);
    }

    public static boolean hasManualCountryCode() {
        String code = getManualCountryCode();
        // An empty stored code counts as no manual code.
        return code != null && !code.isEmpty();
    }

    /**
     * True once the user has been through onboarding, so login is shown instead of activation.
     */
    public static boolean setOnboardingFlag(boolean hideOnboarding) {
        return preferences().edit().putBoolean(KEY_HIDE_ONBOARDING, hideOnboarding).commit();
    }

    public static boolean getHideOnboarding() {
        return preferences().getBoolean(KEY_HIDE_ONBOARDING, false);
    }

    /**
     * One wheelchair handle (its Bluetooth address) is kept, with the chassis and serial numbers
     * it belongs to.
     */
    public static boolean setBluetoothHandle(String handle, String chassisNo, String serialNo) {
        // All three values go in one commit, so the handle and its owner numbers are saved
        // together. Null arguments are handed to the editor directly rather than through
        // putString.
        return preferences().edit()
                .putString(KEY_BLUETOOTH_HANDLE, handle)
                .putString(KEY_BLUETOOTH_CHASSIS_NO, chassisNo)
                .putString(KEY_BLUETOOTH_SERIAL_NO, serialNo)
                .commit();
    }

    /**
     * The stored handle when it was saved for this chassis and serial number, otherwise null.
     */
    public static String getBluetoothHandle(String chassisNo, String serialNo) {
        SharedPreferences preferences = preferences();
        // Returns null when either argument is null or differs from the stored number. For
        // example, stored chassis A1 and serial S9 queried with A1 and S8 gives null.
        if (chassisNo == null || !chassisNo.equals(preferences.getString(KEY_BLUETOOTH_CHASSIS_NO, null))
                || serialNo == null || !serialNo.equals(preferences.getString(KEY_BLUETOOTH_SERIAL_NO, null))) {
            return null;
        }
        return preferences.getString(KEY_BLUETOOTH_HANDLE, null);
    }

    /**
     * Stores the value as JSON under the key.
     */
    public static boolean setValueForKey(String key, Object value) {
        return putObject(KEY_VALUE_PREFIX + key, value);
    }

    /**
     * The value stored under the key, or defaultValue when there is none. Throws Gson's
     * JsonSyntaxException when the stored JSON is not of the type asked for.
     */
    public static <T> T getValueForKey(String key, Class<T> type, T defaultValue) {
        T value = getObject(KEY_VALUE_PREFIX + key, type);
        // A missing key gives defaultValue, which is not written back.
        return value == null ? defaultValue : value;
    }
}
