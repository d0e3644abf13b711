/*
 * Robolectric tests that drive DownloadBridge only through JSON messages keyed by op, covering an
 * export's start, chunk, end and abort, the config reply, the error toast, refused requests and
 * type choice.
 */
package unnamed

import android.content.Context
import android.os.Environment
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadBridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val bridge = DownloadBridge(context)

    private fun send(op: String, vararg fields: Pair<String, Any>): JSONObject {
        val request = JSONObject().put("op", op)
        fields.forEach { request.put(it.first, it.second) }
        // poll waits up to five seconds and throws on timeout, so a missing answer fails the test.
        return JSONObject(bridge.onMessage(request).poll(5_000))
    }

    private fun ok(op: String, vararg fields: Pair<String, Any>) = send(op, *fields).getBoolean("ok")

    private fun chunk(id: String, data: String) = ok("chunk", "id" to id, "data" to data)

    private fun start(size: Long, name: String = "a.txt", mime: String = "") = send("start", "name" to name, "size" to size, "mime" to mime).optString("id")

    @Test
    fun exportSavesTheFileInDownloads() {
        val id = start(5)
        assertTrue(chunk(id, "aGVs") && chunk(id, "bG8="))
        assertTrue(ok("end", "id" to id))
        assertEquals("hello", File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.txt").readText())
    }

    @Test
    fun abortDeletesTheFileAndIgnoresUnknownIds() {
        val id = start(5)
        // Taken before abort, which is expected to drop the entry.
        val file = bridge.exports.getValue(id).file
        // The second abort uses an id that no longer exists and must still answer ok.
        assertTrue(ok("abort", "id" to id) && ok("abort", "id" to id))
        assertFalse(file.exists())
    }

    @Test
    fun configAnswersTheStoredToken() {
        assertFalse(send("config").has("fcmToken"))
        // commit writes synchronously, so the next config sees the token.
        context.getSharedPreferences("fcm", Context.MODE_PRIVATE).edit().putString("token", "t").commit()
        assertEquals("t", send("config").getString("fcmToken"))
    }

    @Test
    fun errorShowsToast() {
        assertTrue(ok("error"))
        // Runs the Toast posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failuresAnswerOkFalse() {
        // 512 × 1024 × 1024 + 1 = 536,870,913 bytes, one over the limit the test expects.
        assertFalse(ok("start", "size" to 512L * 1024 * 1024 + 1))
        assertFalse(chunk("x", "") || ok("end", "id" to "x") || ok("nope"))
        // A chunk of 65,537 characters is expected to be refused.
        assertFalse(chunk(start(1), "A".repeat(65_537)))
        val id = start(5)
        val file = bridge.exports.getValue(id).file
        chunk(id, "aGVs")
        assertFalse(ok("end", "id" to id) || file.exists())
        // Fills up to four pending exports, after which start must answer with no id.
        while (bridge.exports.size < 4) start(1)
        assertEquals("", start(1))
    }

    @Test
    fun typeComesFromTheExtensionUnlessGiven() {
        fun mime(name: String, given: String = "") = bridge.exports.getValue(start(1, name, given)).mime
        // The extension is matched case-insensitively, and a given type, trimmed and lowercased,
        // wins over it.
        assertEquals(listOf("application/pdf", "text/plain", "application/octet-stream"),
            listOf(mime("Report.PDF"), mime("a.pdf", " Text/Plain "), mime("a.zz", "application/octet-stream")))
    }
}
