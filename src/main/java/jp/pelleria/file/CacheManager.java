/*
 * Serves WebView resource requests from files in the app cache. The URL maps to a key
 * "crz7/<query>/<path>", or "crz7/no-param/<path>" when there is no query. The key's extension
 * picks a MIME type. A missing file is downloaded through FileManager before a 200 response
 * streaming it is built. The deleteUnusedFiles methods prune the per-query directories under crz7.
 */
package jp.pelleria.file;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.pelleria.support.Str;
import jp.pelleria.support.ThreadPoolManager;

public class CacheManager  {
    private final String NO_PARAM = "no-param";
    private final String BASE_DIR = "crz7";

    private FileManager fileManager;
    private ThreadPoolManager.CompleteListener loadCompleteAllListener;

    public CacheManager(Context context){
        fileManager = new FileManager(context);
    }

    public void setLoadCompleteAllListener(ThreadPoolManager.CompleteListener loadCompleteAllListener){
        this.loadCompleteAllListener = loadCompleteAllListener;
    }

    /**
     * Returns null, so the WebView loads normally, when the URL has no path after the host, the
     * extension is not in the table, the key resolves outside crz7, or the file cannot be opened.
     * If the download runs on the pool, the file may not exist yet, and opening it then fails.
     */
    public WebResourceResponse getResponse(String url){
        String key = getCachePath(url);
        if(key == null) return null;

        // The extension is taken from the end of the whole key, so a query like "v=3" does not
        // affect it.
        String extension = Str.getLast(key, ".");
        if(extension == null) return null;
        String contentType = getContentType(extension);
        if(contentType == null) return null;

        File file = fileManager.getCacheFile(key);
        // The canonical path resolves "..", so a query or path containing "../" that climbs out of
        // the cache base directory is rejected.
        if(!isInsideDir(file, fileManager.getCacheFile(BASE_DIR))) return null;
        downloadIfNeeded(file, url);
        return createResponse(file, contentType);
    }

    private boolean isInsideDir(File file, File dir){
        try {
            // The trailing separator stops a sibling such as "crz7x/..." from passing the prefix
            // test.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    private String getCachePath(String url){
        String host = Str.getAuthority(url);
        String pathBase = host + "/";
        String path = Str.getAfter(url, pathBase);
        if(path == null) return null;

        // Each distinct query string gets its own directory, so one file with different queries is
        // cached separately. For query q and file part f the key is crz7/q/f.
        if(path.contains("?")){
            String query = Str.getAfter(path, "?");
            String fileName = Str.getBefore(path, "?");
            return BASE_DIR + "/" + query + "/" + fileName;
        } else {
            return BASE_DIR + "/" + NO_PARAM + "/" + path;
        }
    }

    private void downloadIfNeeded(File file, String url){
        if(!file.exists()){
            fileManager.downloadStream(url, file,null,null, loadCompleteAllListener);
        }
    }

    private String getContentType(String extension){
        switch (extension){
            case "css": return "text/css";
            case "js": return "text/javascript";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "mp3": return "audio/mpeg";
        }
        return null;
    }

    private WebResourceResponse createResponse(File file, String contentType){
        // Anonymous HashMap subclass that adds one CORS header, letting pages from any origin read
        // the cached response.
        HashMap<String, String> headers = new HashMap<String, String>(){{
            put("Access-Control-Allow-Origin", "*");
        }};

        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            return createResponse(headers, fileInputStream, contentType);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * This WebResourceResponse constructor, which takes a status code and headers, needs API 21.
     * TargetApi only silences the lint check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse createResponse(HashMap<String, String> headers, InputStream inputStream, String contentType){
        return new WebResourceResponse(contentType, null, 200,"OK", headers, inputStream);
    }

    private ArrayList<File> getExistFilesList(){
        return getExistFilesList(BASE_DIR);
    }

    /**
     * Returns only the subdirectories, which are the per-query directories. The list is empty when
     * the directory is missing, because listFiles then gives null.
     */
    private ArrayList<File> getExistFilesList(String dirName){
        ArrayList<File> result = new ArrayList<>();

        File dir = fileManager.getCacheFile(dirName);
        File[] files = dir.listFiles();
        if(files == null) return result;

        for(File file: files){
            if(file.isDirectory()){
                result.add(file);
            }
        }
        return result;
    }

    /**
     * With an empty keep-list and no skip, every query directory is deleted, no-param included.
     */
    public void deleteUnusedFilesAll(){
        deleteUnusedFiles(new ArrayList<>(), false);
    }

    public void deleteUnusedFiles(ArrayList<String> unDeleteFiles){
        deleteUnusedFiles(unDeleteFiles, true);
    }

    /**
     * Entries are compared with directory names, which are query strings, not file names. Each
     * removed directory is deleted recursively.
     */
    public void deleteUnusedFiles(ArrayList<String> unDeleteFiles, boolean skipNoParamFiles){
        for(File file: getExistFilesList()){
            String name = file.getName();
            if(unDeleteFiles.contains(name)) continue;

            if(skipNoParamFiles && name.equals(NO_PARAM)) continue;

            fileManager.delete(file);
        }
    }

}
