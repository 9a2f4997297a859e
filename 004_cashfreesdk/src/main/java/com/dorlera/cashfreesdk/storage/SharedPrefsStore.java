/*
 * Keeps key-value data in a static in-memory map and in an Android SharedPreferences file named
 * "SdkPrefs". put, get, remove and getAll touch only the map. saveAll and loadAll copy whole maps
 * to and from the file, and saveMap and loadMap keep a string map as one JSON string under a
 * single key. The in-memory map reaches disk only when a caller passes it to saveAll.
 */
package com.dorlera.cashfreesdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlera.cashfreesdk.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SharedPrefsStore implements KeyValueStore {

    /**
     * Static, so every instance of this class reads and writes the same map for the life of the
     * process.
     */
    private static HashMap<String, Object> store = new HashMap<>();

    @Override
    public void put(String key, Object value) {
        store.put(key, value);
    }

    @Override
    public Object get(String key, Object defaultValue) {
        Object value = store.get(key);
        // A key mapped to null also yields defaultValue, so a stored null cannot be told apart
        // from a missing key.
        return value == null ? defaultValue : value;
    }

    //Removes a value from the store
    @Override
    public void remove(String key) {
        store.remove(key);
    }

    //Gets all the key values stored in the store
    @Override
    public HashMap<String, Object> getAll() {
        // Returns the live map rather than a copy, so a caller's changes go straight into the
        // store.
        return store;
    }

    //serializes all objects of store and saves them in sharedPrefs
    @Override
    public void saveAll(Context activity, HashMap<String, Object> preferencesStore) {
        Logger.log("CustomStorage", "deserialize");
        SharedPreferences preferences = activity.getSharedPreferences("SdkPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        for (String key : preferencesStore.keySet()) {
            // Only Boolean and Integer keep their type; any other value is saved as text, e.g. a
            // Long 5L becomes "5" and null becomes "null".
            if (preferencesStore.get(key) instanceof Boolean)
                prefsEditor.putBoolean(key, (Boolean) preferencesStore.get(key));
            else if (preferencesStore.get(key) instanceof Integer)
                prefsEditor.putInt(key, (Integer) preferencesStore.get(key));
            else
                prefsEditor.putString(key, String.valueOf(preferencesStore.get(key)));
        }
        // commit writes synchronously, so this call blocks until the file is written.
        prefsEditor.commit();
    }

    //Loads all the values in sharedPreferences
    @Override
    public HashMap<String, Object> loadAll(Context activity) {
        Logger.log("CustomStorage", "serialize");
        SharedPreferences preferences = activity.getSharedPreferences("SdkPrefs", Context.MODE_PRIVATE);
        // The result includes every key in the file, including JSON strings written by saveMap.
        return (HashMap<String, Object>) preferences.getAll();
    }

    //Saves a Map in Shared Preferences
    @Override
    public void saveMap(Context context, String key, HashMap<String, String> map) {
        SharedPreferences prefs = context.getSharedPreferences("SdkPrefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Each map entry becomes a JSON field, e.g. {a=1} is saved as {"a":"1"}.
            JSONObject json = new JSONObject(map);
            String jsonString = json.toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key).commit();
            editor.putString(key, jsonString);
            editor.commit();
        }
    }

    //Loads Map from shared Preferences
    @Override
    public HashMap<String, String> loadMap(Context context, String key) {
        HashMap<String, String> outputMap = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences("SdkPrefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            String json;
            try {
                // A missing key falls back to "{}", which yields an empty map.
                json = prefs.getString(key, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(String.valueOf(json));
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    String v = (String) jsonObject.get(k);
                    outputMap.put(k, v);
                }
            } catch (Exception e) {
                // A parse or cast failure is only printed; entries read before the failure stay in
                // the returned map.
                e.printStackTrace();
            }
        }

        return outputMap;
    }
}
