// Stands in for the indoor positioning SDK's callback chain that BuildingsDownloader hands to
// BuildingInfoService.requestBuildings, ending in its suspended coroutine.
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CallbackWrapper(val service: BuildingInfoService, private val callback: CallbackAdapter) : Handler<Any?> {
    override fun onSuccess(result: Any?) = callback.onSuccess(result)
    override fun onFailure(error: Error) = callback.onFailure(error)
}

internal class CallbackAdapter(private val adapter: AdapterFromCoroutine) : Handler<Any?> {
    override fun onSuccess(result: Any?) = adapter.onSuccess(result)
    override fun onFailure(error: Error) = adapter.onFailure(error)
}

/**
 * Resumes the coroutine once; a failure resumes it with a DownloadException.
 */
internal class AdapterFromCoroutine(private val continuation: Continuation<Any?>) : Handler<Any?> {
    private var resumed = false

    override fun onSuccess(result: Any?) {
        if (resumed) return
        resumed = true
        continuation.resume(result)
    }

    override fun onFailure(error: Error) {
        if (resumed) return
        resumed = true
        continuation.resumeWithException(DownloadException(error))
    }
}

internal class DownloadException(val error: Error) : Exception(error.message)

internal fun Exception.toSdkError(): Error = SdkUtils.createError(8000, message ?: toString())
