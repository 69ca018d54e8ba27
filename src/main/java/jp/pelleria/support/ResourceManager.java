/*
 * Downloads queued zip resources one after another and unpacks each into a directory named after
 * its Type. For each Type, preferences hold a comma-separated queue under "<type>Queue" and the
 * last unpacked entry under "<type>Downloaded". startDownload walks the Types in declaration
 * order, nextDownload takes the head of the queue, and each successful download records the file,
 * drops the head and calls nextDownload again. Control thus moves through a chain of callbacks
 * until every queue is empty and completeListener fires. getVersionMap reports the last downloaded
 * entry of each Type as JSON.
 */
package jp.pelleria.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.pelleria.file.FileManager;
import jp.pelleria.listeners.OnCompleteListener;

import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

public class ResourceManager {
    private static String getLastDownloadedResourceKey(Type type){
        return type.name() + "Downloaded";
    }
    public static String getLastDownloadedResource(SharedPreferences prefs, Type type){
        return prefs.getString(getLastDownloadedResourceKey(type), "");
    }
    private static void saveLastDownloadedResource(SharedPreferences prefs, Type type, String value){
        prefs.edit().putString(getLastDownloadedResourceKey(type), value).apply();
    }

    private static String getNextDownloadQueueKey(Type type){
        return type.name() + "Queue";
    }
    private static String getNextDownloadPath(SharedPreferences prefs, Type type){
        // An empty stored string splits into one empty element, never zero, so an empty queue
        // shows up as an empty head that nextDownload treats as done.
        String[] values = prefs.getString(getNextDownloadQueueKey(type), "").split(",");
        if(values.length == 0)
            return null;
        return values[0];
    }
    private static String dequeueNextDownloadPath(SharedPreferences prefs, Type type){
        String key = getNextDownloadQueueKey(type);
        ArrayList<String> values = new ArrayList<>(Arrays.asList(prefs.getString(key, "").split(",")));
        if(values.size() == 0) return null;
        // Removing the last entry saves an empty string, since implode of an empty list returns
        // "".
        String value = values.remove(0);
        saveNextDownloadQueue(prefs, type, values);
        return value;
    }
    public static void saveNextDownloadQueue(SharedPreferences prefs, Type type, ArrayList<String> values){
        prefs.edit().putString(getNextDownloadQueueKey(type), Str.implode(values, ",")).apply();
    }

    private static String getCheckedVersionKey(){ return "Checked";}
    public static String getCheckedVersion(SharedPreferences prefs){
        return prefs.getString(getCheckedVersionKey(), "0");
    }
    public static void saveCheckedVersion(SharedPreferences prefs, String value){
        prefs.edit().putString(getCheckedVersionKey(), value).apply();
    }

    private static String getDownloadingKey(){ return "IsDownloading";}
    public static boolean isDownloading(SharedPreferences prefs){
        return prefs.getBoolean(getDownloadingKey(), false);
    }
    public static void saveDownloading(SharedPreferences prefs, boolean value){
        prefs.edit().putBoolean(getDownloadingKey(), value).apply();
    }

    private static String getQueueDownloadingKey(){ return "IsQueueDownloading"; }
    public static boolean isQueueDownloading(SharedPreferences prefs){ return prefs.getBoolean(getQueueDownloadingKey(), false); }
    public static void saveQueueDownloading(SharedPreferences prefs, boolean value){ prefs.edit().putBoolean(getQueueDownloadingKey(), value).apply(); }


    /**
     * value is the stable number used as the JSON key in getVersionMap and looked up by get().
     * next() follows declaration order and returns null after the last Type.
     */
    public enum Type {
        sounds(1);
        int value;
        Type(int value){ this.value = value; }
        public static Type first(){ return values()[0]; }
        public Type next(){
            int nextIndex = ordinal() + 1;
            if(nextIndex == values().length) {
                return null;
            }else{
                return values()[nextIndex];
            }
        }
        public static Type get(int value){
            for(Type type : values()){
                if(value == type.value)return type;
            }
            return null;
        }
    }

    private static String getDownloadUrlStr(String file, SharedPreferences prefs){
        String prefix = prefs.getString("prefixResourceSetting", "");
        String encode = prefs.getString("encodeResourceSetting", "NONE");
        String urlStr;
        // With "PERCENT" the path is form-encoded, so "a/b c.zip" becomes "a%2Fb+c.zip", placed
        // between the stored prefix and suffix. Any other setting appends the path as it is.
        if(encode.equals("PERCENT")){
            urlStr = prefix + URLEncoder.encode(file);
        }else {
            urlStr = prefix + file;
        }
        String suffix = prefs.getString("suffixResourceSetting", "");
        return urlStr + suffix;
    }

    @SuppressLint("SetWorldReadable")
    private static void download(final Context context,
                                final SharedPreferences prefs,
                                final String file,
                                final Type type,
                                final OnCompleteListener completeListener,
                                final OnFailureListener failureListener){
        // Slashes are replaced so that a nested path maps to a single file in the app's private
        // files directory.
        File zipFile = context.getFileStreamPath(file.replace("/", "_"));
        String url = getDownloadUrlStr(file, prefs);
        new FileManager(context).download(url, zipFile, taskSnapshot -> {
            File directory = context.getFileStreamPath(type.name());
            // The target directory is made readable and executable for all users. The mapper skips
            // metadata and path-escaping entries while unpacking.
            directory.setReadable(true, false);
            directory.setExecutable(true, false);
            ZipUtil.iterate(zipFile, new UnpackerEx(directory, FileNameMapper.getInstance()));
            // The zip is deleted and the file recorded before dequeuing, and the head is removed
            // only on success. A failure goes straight to failureListener and leaves the queue as
            // it was, so the next startDownload retries the same file.
            zipFile.delete();
            saveLastDownloadedResource(prefs, type, file);
            String dequeued = dequeueNextDownloadPath(prefs, type);
            // A mismatch is only logged; the head removed is whatever is first now, even if the
            // queue changed during the download.
            if(!file.equals(dequeued)){
                Log.d("RManager", "value (" + file + ") is not equals what started download (" + dequeued + ")");
            }
            nextDownload(context, prefs, type, completeListener, failureListener);
        }, failureListener);
    }

    public static void startDownload(final Context context,
                               final SharedPreferences prefs,
                               final OnCompleteListener completeListener,
                               final OnFailureListener failureListener){
        nextDownload(context, prefs, Type.first(), completeListener, failureListener);
    }

    private static void nextDownload(final Context context,
                              final SharedPreferences prefs,
                              final Type currentType,
                              final OnCompleteListener completeListener,
                              final OnFailureListener failureListener){
        String file =getNextDownloadPath(prefs, currentType);
        // An empty queue for this Type moves on to the next one. After the last Type the complete
        // listener fires, even if nothing was downloaded.
        if(file == null || file.isEmpty()){
            Type nextType = currentType.next();
            if(nextType == null){
                completeListener.onComplete();
            } else {
                nextDownload(context, prefs, nextType, completeListener, failureListener);
            }
        }else{
            download(context, prefs, file, currentType, completeListener, failureListener);
        }
    }

    public static String getVersionMap(SharedPreferences prefs){
        HashMap<String, String> map = new HashMap<>();
        Type type = Type.first();
        do {
            // Keys are the Type numbers as strings, e.g. {"1":"<last file>"}; a Type never
            // downloaded maps to "".
            map.put(type.value + "", getLastDownloadedResource(prefs, type));
            type = type.next();
        } while(type != null);
        return new JSONObject(map).toString();
    }
}
