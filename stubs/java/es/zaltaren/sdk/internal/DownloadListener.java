// Stands in for the indoor positioning SDK's download listener.
package es.zaltaren.sdk.internal;

public interface DownloadListener {
    void onFinished();
}
