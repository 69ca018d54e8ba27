/*
 * Copies every entry of a named SharedPreferences file into the default preferences once. It then
 * marks the old file with a "migrated" flag so later calls return immediately.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class PreferenceMigrator {
    private static final String MIGRATED_KEY = "migrated";
    public static void migrate(String oldName, Context context){
        SharedPreferences origin = context.getSharedPreferences(oldName, Context.MODE_PRIVATE);
        SharedPreferences next = PreferenceManager.getDefaultSharedPreferences(context);
        migrate(origin, next);
    }

    private static void migrate(SharedPreferences origin, SharedPreferences next) {
        if(origin.getBoolean(MIGRATED_KEY, false)) return; //すでにマイグレーションされていたら終了
        SharedPreferences.Editor editor = next.edit();
        // Only String, Boolean, Integer, Long and Float values are copied; string sets and other
        // types are dropped.
        for(Map.Entry<String, ?> prop : origin.getAll().entrySet()){
            Object value = prop.getValue();
            if(value instanceof String) editor.putString(prop.getKey(), (String)value);
            else if(value instanceof Boolean) editor.putBoolean(prop.getKey(), (Boolean)value);
            else if(value instanceof Integer) editor.putInt(prop.getKey(), (Integer)value);
            else if(value instanceof Long) editor.putLong(prop.getKey(), (Long)value);
            else if(value instanceof Float) editor.putFloat(prop.getKey(), (Float)value);
        }
        // The flag is written only after the copy commits synchronously, so a failed copy is
        // retried on the next call. The flag lives in the old file and is not itself copied on the
        // first run.
        if(editor.commit()){
            //マイグレーションが完了したら、古いほうを新しい方にコピーしたかのマークをつけて終了
            if(origin.edit().putBoolean(MIGRATED_KEY, true).commit()){
                Log.d("migration", "マイグレーション成功");
            }
        }
    }
}
