/*
 * Runs one building download and reports the outcome to the handler: onSuccess with null, or
 * onFailure with either the DownloadException's own error or, for any other Exception, one built
 * by toSdkError.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.utils.Handler

internal class DownloadAllBuildingsContinuation(
    private val buildingsDownloader: BuildingsDownloader,
    private val requestContext: RequestContext,
    private val handler: Handler<Any>
) {
    suspend fun run() {
        try {
            buildingsDownloader.fetchBuildings(requestContext)
            handler.onSuccess(null)
        } catch (e: DownloadException) {
            e.printStackTrace()
            handler.onFailure(e.error)
        } catch (e: Exception) {
            e.printStackTrace()
            handler.onFailure(e.toSdkError())
        }
    }
}
