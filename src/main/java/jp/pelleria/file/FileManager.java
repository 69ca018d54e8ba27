/*
 * Downloads URLs into files under the app cache. Each download is streamed into a unique temp file
 * in cache/tmp, then copied to the target, and the temp file is removed. Downloads run on the
 * shared Download thread pool except for URLs containing ".js?". Every failure deletes the target
 * and passes the exception to the failure callback. Also offers a Firebase Storage download, cache
 * path building and a free-space check.
 */
package jp.pelleria.file;

import android.content.Context;
import android.os.Environment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

public class FileManager {
    private static final long STORAGE_UNIT = 1024;
    /**
     * 1024 × 1024 × 50 = 52,428,800 bytes, which is 50 MiB.
     */
    private static final long REQUIRE_DOWNLOAD_FREE_SPACE = STORAGE_UNIT * STORAGE_UNIT * 50;
    private final String PREFIX = "file";
    private Context context;
    private FileOperator fileOperator;
    private ThreadPoolManager threadPoolManager;

    public FileManager(Context context){
        this.context = context;
        fileOperator = new FileOperator();
        threadPoolManager = ThreadPoolManager.getInstance();
    }

    /**
     * Goes through the HTTP stream path, not Firebase, with no pool-completion listener.
     */
    public void download(String url, File file, OnSuccessListener<FileDownloadTask.TaskSnapshot> successCallback, OnFailureListener failureCallback){
        downloadStream(url, file, successCallback, failureCallback, null);
    }

    /**
     * The url is treated as a child path under the storage root from the constant, not as a full
     * URL.
     */
    private void downloadFromFirebase(String url, File file, OnSuccessListener<FileDownloadTask.TaskSnapshot> successCallback, OnFailureListener failureCallback){
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference referenceFromUrl = storage.getReferenceFromUrl(constant.FIREBASE_STORAGE_URL);
        referenceFromUrl.child(url).getFile(file)
                .addOnSuccessListener(successCallback)
                .addOnFailureListener(failureCallback);
    }

    /**
     * The temp file is created on the calling thread. If creating it fails, the method returns
     * without calling either callback.
     */
    public void downloadStream(String url, File file, OnSuccessListener<FileDownloadTask.TaskSnapshot> successCallback, OnFailureListener failureCallback, ThreadPoolManager.CompleteListener loadCompleteAllListener){
        File tmpFile = getTempFile();
        if(tmpFile == null) return;

        if(isUseThread(url)){
            // The success and failure callbacks run on the pool thread. The completion listener
            // receives the pool's result only when one was supplied.
            threadPoolManager.add(ThreadPoolManager.PoolKey.Download, () -> downloadTempStream(url, tmpFile, file, successCallback, failureCallback), (result) -> {
                if(loadCompleteAllListener != null){
                    loadCompleteAllListener.onComplete(result);
                }
            });
        } else {
            downloadTempStream(url, tmpFile, file, successCallback, failureCallback);
        }
    }

    // JavaScript files with a query are downloaded on the calling thread
    private boolean isUseThread(String url){
        return !url.contains(".js?");
    }

    /**
     * Writing to a temp file first means the target path never holds a partly downloaded stream.
     * The success callback receives null instead of a snapshot.
     */
    private void downloadTempStream(String urlString, File tmp, File file, OnSuccessListener<FileDownloadTask.TaskSnapshot> successCallback, OnFailureListener failureCallback){
        try {
            URL url = new URL(urlString);

            try (DataInputStream dis = new DataInputStream(url.openStream());
                 FileOutputStream fos = new FileOutputStream(tmp)) {

                fileOperator.copy(dis, fos);
                // An existing target is replaced.
                fileOperator.copy(tmp, file);
                fileOperator.delete(tmp);

                if(successCallback != null) {
                    successCallback.onSuccess(null);
                }
            } catch (FileNotFoundException e) {
                stopDownloadForError(file, failureCallback, e);
            } catch (IOException e) {
                stopDownloadForError(file, failureCallback, e);
            }
        } catch (MalformedURLException e) {
            stopDownloadForError(file, failureCallback, e);
        } catch (SecurityException e) {
            stopDownloadForError(file, failureCallback, e);
        } catch (Exception e) {
            stopDownloadForError(file, failureCallback, e);
        } finally {
            // Runs on success too, after the earlier delete, so a temp file left by a failed copy
            // is also removed.
            fileOperator.delete(tmp);
        }
    }

    /**
     * No normalization is done, so ".." segments stay in the returned path. CacheManager checks
     * containment through canonical paths.
     */
    public File getCacheFile(String path){
        String root = context.getCacheDir().getAbsolutePath();
        String fullPath = root + "/" + path;
        return new File(fullPath);
    }

    private File getTempFile(){
        try {
            File tempDir = getCacheFile("tmp");
            tempDir.mkdirs();

            // The "file" prefix plus a generated part gives a unique name. The empty suffix leaves
            // no extension.
            return File.createTempFile(PREFIX, "", tempDir);
        } catch (IOException e) {
            return null;
        }
    }

    private void stopDownloadForError(File file, OnFailureListener failureCallback, Exception e){
        fileOperator.delete(file);
        if(failureCallback != null){
            failureCallback.onFailure(e);
        }
    }

    public void delete(File file){
        fileOperator.delete(file);
    }

    public static long getFreeSpace(){
        // Free bytes on the data partition, compared by canDownload against 50 MiB.
        File rootDirectory = Environment.getDataDirectory();
        return rootDirectory.getFreeSpace();
    }

    public static boolean canDownload(){
        return FileManager.getFreeSpace() >= REQUIRE_DOWNLOAD_FREE_SPACE;
    }
}
