package com.dorlera.cashfreesdk.data.local.prefs;

import android.content.Context;

import com.dorlera.cashfreesdk.storage.KeyValueStore;
import com.dorlera.cashfreesdk.storage.SharedPrefsStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings and payment state: in memory, shared by every instance, and written to the
 * preferences file by save and saveMap.
 */
public class PreferencesRepository {
    private final KeyValueStore store = new SharedPrefsStore();

    public void put(String key, Object value) {
        store.put(key, value);
    }

    public Object get(String key, Object defaultValue) {
        return store.get(key, defaultValue);
    }

    public void remove(String key) {
        store.remove(key);
    }

    /** Fills the keys that memory lacks from the preferences file; values in memory win. */
    public HashMap<String, Object> loadAll(Context context) {
        HashMap<String, Object> saved = store.loadAll(context);
        for (Map.Entry<String, Object> entry : saved.entrySet()) {
            if (store.get(entry.getKey(), null) == null) {
                store.put(entry.getKey(), entry.getValue());
            }
        }
        return saved;
    }

    public void load(Context context) {
        loadAll(context);
    }

    public void save(Context context) {
        store.saveAll(context, store.getAll());
    }

    public void saveMap(Context context, String key, HashMap<String, String> map) {
        store.saveMap(context, key, map);
    }

    public HashMap<String, String> getMap(Context context, String key) {
        return store.loadMap(context, key);
    }
}
