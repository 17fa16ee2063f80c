// Stands in for the indoor positioning SDK's communication manager. Its server is the data folder
// (system property zaltaren.data.dir); images are images/floor_<floor id>.png and
// images/cat_<category code>.png (selected: cat_<code>_on.png). Answers arrive on the main thread.
package es.zaltaren.sdk.communication

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.internal.BuildingsDownloader
import es.zaltaren.sdk.internal.DownloadAllBuildingsContinuation
import es.zaltaren.sdk.internal.HandlerWrapper
import es.zaltaren.sdk.internal.RequestOptions
import es.zaltaren.sdk.internal.SdkServices
import es.zaltaren.sdk.internal.SdkUtils
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.utils.Handler
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CommunicationManager {

    /**
     * The download runs through BuildingsDownloader on this thread (the data folder answers at once).
     */
    fun fetchBuildings(handler: Handler<Collection<Building>>) {
        val service = SdkServices.buildingInfoService
        val answer = SdkUtils.onMain(handler)
        val downloader = BuildingsDownloader(service, Dispatchers.Unconfined)
        downloader.launch {
            DownloadAllBuildingsContinuation(downloader, SdkServices.dataSource.createContext(), object : Handler<Any> {
                override fun onSuccess(result: Any?) = answer.onSuccess(ArrayList<Building>(service.buildings()))
                override fun onFailure(error: Error) = answer.onFailure(error)
            }).run()
        }
    }

    fun fetchBuildingInfo(building: Building, handler: Handler<BuildingInfo>) {
        val service = SdkServices.buildingInfoService
        service.fetchBuildingInfo(building.identifier,
            RequestOptions(RequestOptions.RequestOptionsBuilder()).withExtras(null),
            HandlerWrapper(service, SdkUtils.onMain(handler)))
    }

    fun fetchPoiCategoryIconNormal(category: PoiCategory, handler: Handler<Bitmap>) =
        image("cat_" + category.code, handler)

    fun fetchPoiCategoryIconSelected(category: PoiCategory, handler: Handler<Bitmap>) =
        image("cat_" + category.code + "_on", handler)

    fun fetchMapFromFloor(floor: Floor, handler: Handler<Bitmap>) = image("floor_" + floor.identifier, handler)

    private fun image(name: String, handler: Handler<Bitmap>) {
        val file = File(SdkServices.dataSource.createContext().root, "images/$name.png")
        val bitmap = if (file.isFile) BitmapFactory.decodeFile(file.path) else null
        val answer = SdkUtils.onMain(handler)
        if (bitmap != null) answer.onSuccess(bitmap) else answer.onFailure(SdkUtils.createError(8001, "No image $name"))
    }
}
