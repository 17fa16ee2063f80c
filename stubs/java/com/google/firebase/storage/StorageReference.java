// Stand-in for com.google.firebase.storage.StorageReference (Firebase Storage, not served): a path
// in the storage folder. getBytes completes its Task (served play-services-tasks) on the main
// looper: the file's bytes, or an exception when it is missing or larger than maxDownloadSizeBytes.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(root, path.isEmpty() ? child : path + "/" + child);
    }

    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                File file = new File(root, path);
                try {
                    if (!file.isFile()) {
                        // Failures here are plain IOExceptions, while Firebase fails the task with
                        // a StorageException, for example ERROR_OBJECT_NOT_FOUND for a missing
                        // object.
                        throw new FileNotFoundException("no file " + path);
                    }
                    if (file.length() > maxDownloadSizeBytes) {
                        throw new IOException(path + " is larger than " + maxDownloadSizeBytes + " bytes");
                    }
                    source.setResult(Files.readAllBytes(file.toPath()));
                } catch (IOException e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }
}
