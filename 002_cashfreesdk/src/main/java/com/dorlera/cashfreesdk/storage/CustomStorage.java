/*
 * Keeps an in-memory tree of JSON objects addressed by dotted keys: the first segment picks a
 * top-level section, and later segments walk or create nested objects and arrays. All state is
 * static and shared through the getInstance singleton. Callers must go through getInstance after
 * clearAndDelete, because that call sets the section map to null. saveToDisk writes the sections
 * as JSON text into a file named "cf" in the app's files directory, and loadFromDisk reads them
 * back only while memory is empty.
 */
package com.dorlera.cashfreesdk.storage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomStorage {
    private static CustomStorage instance;
    /**
     * Maps each section name to its JSON tree; clearAndDelete sets it to null and getInstance
     * recreates it.
     */
    private static HashMap<String, JSONObject> sections = new HashMap<>();
    /**
     * Written to the file ahead of the sections and read back first; within this class only
     * loadFromDisk assigns it.
     */
    private static String stateKey = "";


    private CustomStorage() {

    }

    public static CustomStorage getInstance() {
        if (instance == null) {
            instance = new CustomStorage();
        }

        // Restores the map after clearAndDelete set it to null, so instance methods called right
        // after this do not dereference null.
        if (sections == null) {
            sections = new HashMap<String, JSONObject>();
        }

        return instance;
    }

    /**
     * Sets value in the storage.
     *
     * @param key   - Key for value which needs to be stored
     * @param value - Value to be stored (String, Object, etc)
     */
    public void setValue(String key, Object value) {
        String sectionName = key.split("\\.")[0];
        if (!sections.containsKey(sectionName)) {
            sections.put(sectionName, new JSONObject());
        }
        Object object = sections.get(sectionName);
        // Walks only the middle segments; the last one is the field name written below. For
        // example, "CASH_FREE.order.id" creates the section CASH_FREE and an empty object under
        // "order", then puts "id" into that object.
        for (int i = 1; i < key.split("\\.").length - 1; i++) {
            String path = key.split("\\.")[i];
            // A segment like "items[]" creates or reuses a JSONArray named "items"; once the walk
            // is on an array, later middle segments are skipped because only a JSONObject is
            // descended into.
            if (path.contains("[]")) {
                path = path.split("\\[")[0];
                if (object instanceof JSONObject) {
                    try {
                        if (((JSONObject) object).isNull(path))
                            ((JSONObject) object).put(path, new JSONArray());
                    } catch (JSONException e) {
                        //No action
                    }
                    try {
                        object = ((JSONObject) object).getJSONArray(path);
                    } catch (JSONException e) {
                        // No action
                    }
                }
            } else {
                if (object instanceof JSONObject) {
                    try {
                        if (((JSONObject) object).isNull(path))
                            ((JSONObject) object).put(path, new JSONObject());
                    } catch (JSONException e) {
                        //No action
                    }
                    try {
                        // If the existing value is not an object, for example a string, the walk
                        // ends on it and neither final branch writes anything.
                        object = ((JSONObject) object).get(path);
                    } catch (JSONException e) {
                        // No action
                    }
                }
            }
        }

        if (object instanceof JSONObject) {
            try {
                ((JSONObject) object).put(key.split("\\.")[key.split("\\.").length - 1], value);
            } catch (JSONException e) {
                // No action
            }
        }

        // Reaching an array appends a new single-field object instead of setting a field, so
        // calling with "S.items[].id" twice adds two elements.
        if (object instanceof JSONArray) {
            try {
                JSONObject dummyJsonObject = new JSONObject();
                dummyJsonObject.put(key.split("\\.")[key.split("\\.").length - 1], value);
                ((JSONArray) object).put(dummyJsonObject);
            } catch (JSONException e) {
                // No action
            }
        }
    }

    /**
     * Reads value from the storage.
     *
     * @param key - Key for value which needs to be read from storage
     * @return - Value for key from storage (can be String, Object, etc). Null if the section is not found,
     * empty string if the key is null or absent.
     */
    public Object getValue(String key) {
        String sectionName = key.split("\\.")[0];
        Object object = sections.get(sectionName);
        // Unlike setValue, this walks every segment after the section, and a segment of the form
        // "name[n]" indexes into the array at n.
        for (int i = 1; i < key.split("\\.").length; i++) {
            String path = key.split("\\.")[i];
            if (path.contains("[") && path.contains("]")) {
                int position = Integer.parseInt(path.substring(path.indexOf("[") + 1, path.indexOf("]")));
                path = path.substring(0, path.indexOf("["));
                if (object instanceof JSONObject) {
                    try {
                        if (position < ((JSONArray) ((JSONObject) object).get(path)).length()) {
                            object = ((JSONArray) ((JSONObject) object).get(path)).get(position);
                        }
                    } catch (JSONException e) {
                        // No action
                    }
                }

            } else {
                try {
                    if (object instanceof JSONObject) {
                        // A missing or JSON-null field becomes "", and later segments leave ""
                        // unchanged because it is not a JSONObject; an unknown section returns
                        // null because sections.get gives null.
                        if (((JSONObject) object).isNull(path)) {
                            object = "";
                        } else {
                            object = ((JSONObject) object).get(path);
                        }
                    }
                } catch (JSONException e) {
                    // No action
                }
            }

        }
        return object;
    }

    /**
     * Reads value from the storage or returns a default value if value is not found.
     *
     * @param key          - Key for value which needs to be read from storage
     * @param defaultValue - Value to be returned if value is not found in storage.
     * @return Value for key from storage (can be String, Object, etc).
     */
    public Object getValueOrDefault(String key, Object defaultValue) {
        Object value = getValue(key);
        // Blank text counts as missing: a stored "  " trims to length 0 and yields defaultValue.
        return value == null || value.toString().trim().length() == 0 ? defaultValue : value;
    }


    /**
     * Removes a top-level section from the storage.
     */
    public void removeSection(String state) {
        sections.remove(state);
    }

    public void loadFromDisk(Activity context) {
        Log.e("CustomStorage", "deserialize");
        if (sections == null) {
            sections = new HashMap<String, JSONObject>();
        }
        // Returning when sections already hold data keeps unsaved in-memory values from being
        // replaced by the file contents.
        if (sections.size() > 0) {
            return;
        }
        try (FileInputStream fis = new FileInputStream(context.getFilesDir().getPath() + "/cf")) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The read order, a UTF string and then the map, must match the write order in
            // saveToDisk.
            stateKey = ois.readUTF();
            HashMap<String, String> getData = (HashMap<String, String>) ois.readObject();
            for (String key : getData.keySet()) {
                // Each section was saved as JSON text and is parsed back here; a JSONException
                // ends the loop but keeps the sections loaded so far.
                sections.put(key, new JSONObject(getData.get(key)));
                Log.d("CustomStorage", "Section loaded : " + key);
            }

            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void saveToDisk(Activity context) {
        Log.e("CustomStorage", "serialize");
        // An empty store never overwrites the file, so clearing stored data relies on
        // clearAndDelete deleting it.
        if (sections == null || sections.size() <= 0) {
            return;
        }
        Iterator<String> it = sections.keySet().iterator();
        HashMap<String, String> dataVariable = new HashMap<>();
        while (it.hasNext()) {
            String key = it.next();
            if (sections.get(key) != null) {
                // Each section is converted to its JSON text, so the stream carries only a HashMap
                // of Strings.
                dataVariable.put(key, sections.get(key).toString());
            }
        }

        try {
            File file = new File(context.getFilesDir().getPath() + "/cf");
            boolean newFileCreated = false;
            if (!file.exists()) {
                newFileCreated = file.createNewFile();
            }


            // Proceeds only when the file now exists, whether it was just created or was already
            // there.
            if (!newFileCreated && !file.exists()) {
                Log.e("CustomStorage", "File not found for serialization");
                return;
            }

            // Opening with append set to false replaces the previous contents instead of adding a
            // second record after them.
            FileOutputStream fos = new FileOutputStream(file, false);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeUTF(stateKey);
            oos.writeObject(dataVariable);
            oos.flush();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void clearAndDelete(Context context) {
        if (sections != null) {
            sections.clear();
        }
        // Setting the map to null, not just clearing it, means the next getInstance builds a fresh
        // one; loadFromDisk also rebuilds it.
        sections = null;
        File file = new File(context.getFilesDir().getPath() + "/cf");
        if (file.exists())
            file.delete();
    }

}
