/*
 * Runnable that writes an input stream to a destination file through the downloader's file store,
 * cast to DiskFileStore, and then notifies the listener.
 */
package es.zaltaren.sdk.internal;

import java.io.File;
import java.io.InputStream;

/**
 * Runnable that writes a stream into a file and then notifies the listener.
 */
public class StreamWriteTask implements Runnable {

    public final FileDownloader writer;
    public final InputStream stream;
    public final File destinationFile;
    public final DownloadListener listener;


    public StreamWriteTask(FileDownloader writer,
                    InputStream is,
                    File destinationFile,
                    DownloadListener listener) {
        this.writer = writer;
        this.stream = is;
        this.destinationFile = destinationFile;
        this.listener = listener;
    }

    /**
     * onFinished runs only after write returns normally; an exception from write skips the
     * notification.
     */
    @Override
    public void run(){

        ((DiskFileStore) writer.fileStore).write(stream, destinationFile); listener.onFinished();
    }
}
