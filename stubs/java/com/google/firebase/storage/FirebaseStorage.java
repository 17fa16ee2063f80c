// Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage, not served): the
// bucket is a folder of this machine, given by the system property firebase.storage.dir (read by
// getReference; default stubs/data/storage, relative to the working directory, the project root).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.dir", "stubs/data/storage")), "");
    }
}
