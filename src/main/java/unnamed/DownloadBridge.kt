// The page bridge GeckoView's message delegate calls; finished exports land in downloads.
package unnamed

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.WebResponse
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers page messages through GeckoResult: onMessage returns at once while a
 * DownloadExportHandler coroutine on Dispatchers.Default is handed the result, and pending exports
 * live in a concurrent map keyed by id.
 */
internal class DownloadBridge(val context: Context) {

    val exports: MutableMap<String, PendingExport> = ConcurrentHashMap()
    val responseHandler = ResponseHandler()
    val errorHandler = ErrorHandler()
    private val scope = CoroutineScope(Dispatchers.Default)

    fun onMessage(message: Any): GeckoResult<String> {
        val result = GeckoResult<String>()
        scope.launch { DownloadExportHandler(message, this@DownloadBridge, result).invokeSuspend() }
        return result
    }

    /**
     * Each call makes a new uniquely named file in the cache directory; a null suffix gives .tmp.
     */
    fun createExportFile(): File = File.createTempFile("export", null, context.cacheDir)

    inner class ResponseHandler {
        fun handle(response: WebResponse) {
            // Reverses the header built by finish: for attachment; filename="a.txt" it keeps a.txt
            // by dropping the closing quote.
            val name = response.headers.getValue("Content-Disposition").substringAfter("filename=\"").dropLast(1)
            val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            response.body!!.use { body -> File(folder, name).outputStream().use { body.copyTo(it) } }
        }
    }

    inner class ErrorHandler {
        fun notifyError() {
            // Toast must run on the main thread, and callers may be on a background dispatcher.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show()
            }
        }
    }
}

internal class PendingExport(val file: File, val name: String, val mime: String, val size: Long) {

    /**
     * Chunks are Base64-decoded and appended, so they must arrive in order.
     */
    fun write(chunk: String) = file.appendBytes(Base64.decode(chunk, Base64.DEFAULT))

    fun finish(): WebResponse {
        // A byte count other than the declared size throws IllegalStateException before any
        // response is built.
        check(file.length() == size)
        return WebResponse.Builder(file.toURI().toString())
            .addHeader("Content-Type", mime)
            .addHeader("Content-Length", size.toString())
            .addHeader("Content-Disposition", "attachment; filename=\"$name\"")
            .body(file.inputStream())
            .build()
    }
}

internal object StringHelpers {

    /**
     * Locale.ROOT keeps results independent of device language; " Text/Plain " becomes text/plain.
     */
    fun normalize(text: String) = text.trim().lowercase(Locale.ROOT)

    fun containsChar(text: String, char: Char) = text.indexOf(char) >= 0
}
