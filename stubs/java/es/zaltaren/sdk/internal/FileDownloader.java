// Stands in for the indoor positioning SDK's file downloader (its file store).
package es.zaltaren.sdk.internal;

public class FileDownloader {
    /** Where downloads are written; a DiskFileStore. */
    public final Object fileStore;

    public FileDownloader(Object fileStore) {
        this.fileStore = fileStore;
    }
}
