/*
 * Wraps one private SharedPreferences file, norbetro_apartment.xml, for storing and reading typed
 * values by key. getInstance lazily creates one shared helper that holds the application context.
 * putValue and remove build an editor and pass it to EditorCommitter, which calls apply through
 * reflection when the method exists and otherwise commit. getValue picks the typed getter from the
 * runtime type of the default value.
 */
package com.norbetro.ydbleapi.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferenceHelper {
    /**
     * Set on the first getInstance call. Later calls return the same helper and ignore the context
     * they pass.
     */
    private static PreferenceHelper instance;
    private Context appContext;
    private String fileName = "norbetro_apartment.xml";


    public PreferenceHelper(Context context) {
        // Keeping only the application context stops the helper from holding on to an Activity
        // passed in by a caller.
        appContext = context.getApplicationContext();
    }

    /**
     * 获取实例
     */
    public static PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    /**
     * put值
     * @param key
     * @param value
     */
    public void putValue(String key, Object value) {
        SharedPreferences sharedPreferences = appContext.
                getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Any type other than the five listed is stored as its toString() text, so reading it back
        // needs a String default. A null value reaches value.toString() and throws
        // NullPointerException.
        if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer)value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else
            editor.putString(key, value.toString());
        EditorCommitter.applyEditor(editor);
    }

    /**
     * get值
     * @param key
     * @param dftValue
     */
    public Object getValue(String key, Object dftValue) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);

        // If the stored type differs from the default's type, the SharedPreferences getter throws
        // ClassCastException. For example, putValue("k", 5) followed by getValue("k", "0") throws.
        if (dftValue instanceof String) {
            return sharedPreferences.getString(key, (String) dftValue);
        } else if (dftValue instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) dftValue);
        } else if (dftValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) dftValue);
        } else if (dftValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) dftValue);
        } else if (dftValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long) dftValue);
        }

        // A null default, or a default of any other type, returns null without reading the file.
        return null;
    }


    /**
     * remove key
     * @param key
     */
    public void remove(String key) {
        SharedPreferences preferences = appContext.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(key);
        EditorCommitter.applyEditor(edit);
    }

    private static class EditorCommitter {

        /**
         * Looked up once when the class is first loaded. It is null when Editor has no apply
         * method, which sends every write to commit.
         */
        private static final Method applyMethod = findApplyMethod();

        public static void applyEditor(SharedPreferences.Editor editor) {

            // A reflective failure is swallowed and control falls through to commit, so the edits
            // are still written.
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }

            // commit writes to disk synchronously on the calling thread, while apply hands the
            // disk write off to run asynchronously.
            editor.commit();
        }

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                return null;
            }
        }
    }

}
