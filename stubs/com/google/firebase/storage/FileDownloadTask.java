/*
 * Stand-in for Firebase Storage (com.google.firebase.storage), which is not served here: only the
 * members that jp.pelleria.file.FileManager calls. There is no storage bucket on this machine, so
 * every download fails and reports that to its failure listeners.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class FileDownloadTask {
    private final Exception failure;

    FileDownloadTask(Exception failure) {
        this.failure = failure;
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        // Calls back at once; Firebase calls back later.
        listener.onFailure(failure);
        return this;
    }

    public class TaskSnapshot {
    }
}
