/*
 * Serves JSON requests from a page bridge and answers each through a GeckoResult with a JSON
 * string: {"ok":true} plus any data on success, or {"ok":false} after logging if an Exception is
 * thrown. An export runs as start, then repeated chunk, then end or abort. Each step is keyed by a
 * random id in the bridge's shared exports map, where a PendingExport holds its file, name, type
 * and declared size.
 */
package unnamed

import android.content.Context
import android.util.Log
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.WebResponse
import java.io.File
import java.util.Locale
import java.util.UUID

internal class DownloadExportHandler(
    private val request: Any,
    private val bridge: DownloadBridge,
    private val result: GeckoResult<String>
) {

    suspend fun invokeSuspend() {

        val jsonObject = request as JSONObject

        try {

            when (jsonObject.getString("op")) {

                "start" -> {
                    // At most four exports may be pending at once, and a fifth start fails this
                    // check and gets ok false.
                    check(bridge.exports.size < 4)

                    val size = jsonObject.getLong("size")
                    // The declared size must lie between 0 and 536,870,912 bytes (512 MiB),
                    // inclusive.
                    require(size in 0L..512L * 1024 * 1024)

                    val name = jsonObject.optString("name", "download")

                    // A supplied type is kept only if it contains a slash and is not the generic
                    // octet-stream. Otherwise it is looked up by extension, for example
                    // "Report.PDF" gives "pdf". Unknown extensions fall back to octet-stream.
                    var mime = StringHelpers.normalize(jsonObject.optString("mime"))
                        .takeIf { StringHelpers.containsChar(it, '/') && it != "application/octet-stream" }

                    if (mime == null) {
                        val ext = name.substringAfterLast('.').lowercase(Locale.ROOT)
                        mime = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(ext)
                            ?: "application/octet-stream"
                    }

                    val file: File = withContext(Dispatchers.IO) { bridge.createExportFile() }

                    val exportId = UUID.randomUUID().toString()
                    bridge.exports[exportId] = PendingExport(file, name, mime, size)

                    result.complete(JSONObject()
                        .put("ok", true)
                        .put("id", exportId)
                        .toString()
                    )
                }

                "chunk" -> {
                    // An unknown id makes getValue throw, which the outer catch turns into ok
                    // false.
                    val export = bridge.exports.getValue(jsonObject.getString("id"))
                    val chunk = jsonObject.getString("data")
                    require(chunk.length <= 65_536)

                    withContext(Dispatchers.IO) { export.write(chunk) }

                    result.complete(JSONObject().put("ok", true).toString())
                }

                "end" -> {
                    // The export is removed before finishing, so a failed end cannot be retried
                    // with the same id. Its file is deleted and the error rethrown.
                    val export = bridge.exports.remove(jsonObject.getString("id"))
                        ?: throw IllegalStateException("Unknown export")

                    try {
                        val response: WebResponse = withContext(Dispatchers.IO) { export.finish() }
                        bridge.responseHandler.handle(response)
                    } catch (e: Exception) {
                        export.file.delete()
                        throw e
                    }

                    result.complete(JSONObject().put("ok", true).toString())
                }

                "abort" -> {
                    // Aborting an unknown id does nothing but still reports ok.
                    bridge.exports.remove(jsonObject.getString("id"))?.file?.delete()
                    result.complete(JSONObject().put("ok", true).toString())
                }

                "config" -> {
                    // When no token is stored this is null, and org.json's put with null drops the
                    // key, so the reply then has no fcmToken field.
                    val token = bridge.context.getSharedPreferences("fcm", Context.MODE_PRIVATE)
                        .getString("token", null)

                    result.complete(JSONObject()
                        .put("ok", true)
                        .put("fcmToken", token)
                        .toString()
                    )
                }

                "error" -> {
                    bridge.errorHandler.notifyError()
                    result.complete(JSONObject().put("ok", true).toString())
                }

                else -> throw IllegalStateException("Unknown export operation")
            }

        } catch (e: Exception) {
            Log.e("ERPDownload", "Client export failed", e)
            result.complete("{\"ok\":false}")
        }
    }
}
