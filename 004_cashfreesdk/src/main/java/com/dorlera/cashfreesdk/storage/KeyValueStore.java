package com.dorlera.cashfreesdk.storage;

import android.content.Context;

import java.util.HashMap;

/**
 * put, get, remove and getAll work on memory only. Values reach the preferences file only through
 * saveAll or saveMap, which take the map to write as an argument.
 */
public interface KeyValueStore {

    //Saves a value in the in-memory store
    void put(String key, Object value);

    //gets the stored Object else returns defaultValue
    Object get(String key, Object defaultValue);

    //Removes a value from the store
    void remove(String key);

    //Gets all the key values stored in the store
    HashMap<String, Object> getAll();

    //serializes all objects of store and saves them in sharedPrefs
    void saveAll(Context context, HashMap<String, Object> preferencesStore);

    //Loads all the values in sharedPreferences
    HashMap<String, Object> loadAll(Context context);

    //Saves a Map in Shared Preferences
    void saveMap(Context context, String key, HashMap<String, String> map);

    //Loads Map from shared Preferences
    HashMap<String, String> loadMap(Context context, String key);
}
