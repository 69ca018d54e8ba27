/*
 * Stand-in for Firebase Storage (com.google.firebase.storage), which is not served here: only the
 * members that jp.pelleria.file.FileManager calls. There is no storage bucket on this machine, so
 * every download fails and reports that to its failure listeners.
 */
package com.google.firebase.storage;

public class FirebaseStorage {
    public static FirebaseStorage getInstance() {
        // Unlike Firebase, this gives a new instance on every call.
        return new FirebaseStorage();
    }

    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(url);
    }
}
