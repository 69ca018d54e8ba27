/*
 * Stand-in for Firebase Storage (com.google.firebase.storage), which is not served here: only the
 * members that jp.pelleria.file.FileManager calls. There is no storage bucket on this machine, so
 * every download fails and reports that to its failure listeners.
 */
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(new IllegalStateException("no Firebase Storage for " + path));
    }
}
