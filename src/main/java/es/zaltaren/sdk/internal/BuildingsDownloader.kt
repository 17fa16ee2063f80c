/*
 * Turns the callback-style building request of a BuildingInfoService into a suspending call.
 * fetchBuildings hands the continuation, wrapped in AdapterFromCoroutine, CallbackAdapter and
 * CallbackWrapper, to requestBuildings and suspends until it is resumed.
 */
package es.zaltaren.sdk.internal

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class BuildingsDownloader(
    val repositoryFacade: BuildingInfoService,
    coroutineContext: CoroutineContext = Dispatchers.Default
) : CoroutineScope {

    /**
     * CoroutineScope() adds a Job when the given context lacks one.
     */
    override val coroutineContext: CoroutineContext = CoroutineScope(coroutineContext).coroutineContext

    suspend fun fetchBuildings(requestContext: RequestContext) = suspendCoroutine<Any?> { continuation ->
        repositoryFacade.requestBuildings(requestContext,
            CallbackWrapper(repositoryFacade, CallbackAdapter(AdapterFromCoroutine(continuation)))
        )
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val tag: String = BuildingsDownloader::class.java.simpleName
    }
}
