/*
 * Runs DownloadAllBuildingsContinuation through BuildingsDownloader twice, once against the SDK
 * data folder and once against a folder that does not exist, and records each outcome. The handler
 * stores "success" or the error code, so the list shows both results in call order.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The SDK's buildings download, through BuildingsDownloader, from the data folder or from nowhere. */
class DownloadAllBuildingsContinuationTest {
    private val answers = mutableListOf<Any?>()
    private val handler = object : Handler<Any> {
        override fun onSuccess(result: Any?) {
            answers.add("success")
        }

        override fun onFailure(error: Error) {
            answers.add(error.code)
        }
    }

    /**
     * runBlocking waits for the continuation to finish, and a fresh BuildingInfoService per call
     * keeps the two downloads apart; the service is returned so the test can read what was loaded.
     */
    private fun download(dataDir: String) = runBlocking {
        val service = BuildingInfoService()
        DownloadAllBuildingsContinuation(BuildingsDownloader(service), RequestContext(File(dataDir)), handler).run()
        service
    }

    @Test
    fun succeedsAndFails() {
        val service = download("stubs/data/sdk")
        download("no/such/folder")

        // A missing folder fails with code 8001 rather than succeeding with no buildings.
        assertEquals(listOf("success", 8001), answers)
        assertEquals("4815", service.buildings()[0].identifier)
    }
}
