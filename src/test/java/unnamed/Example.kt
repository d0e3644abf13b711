// The start, playing GeckoView and the page: see README.
package unnamed

import android.os.Environment
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Runs the bridge, the events and the store from the system properties files, events and values,
 * skipping each part when its property is unset and printing every answer.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run(): Unit = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val bridge = DownloadBridge(context)
        // org.json drops a key put with null, so start and config carry no id.
        fun send(op: String, id: String? = null) = JSONObject().put("op", op).put("id", id)
        fun answer(request: JSONObject) = JSONObject(bridge.onMessage(request).poll(10_000).also(::println))

        System.getProperty("files")?.split(',')?.forEach { path ->
            val bytes = File(path).readBytes()
            // size is the raw byte count, which finish compares with the file length.
            val id = answer(send("start").put("name", File(path).name).put("size", bytes.size)).getString("id")
            // 65,536 is a multiple of 4, so every piece holds whole Base64 groups and decodes on
            // its own.
            Base64.encodeToString(bytes, Base64.NO_WRAP).chunked(65_536).forEach { answer(send("chunk", id).put("data", it)) }
            answer(send("end", id))
        }
        answer(send("config"))
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.listFiles()!!.forEach { println("${it.name} ${it.length()} bytes") }

        System.getProperty("events")?.let { names ->
            val channel = Channel<Any>(Channel.UNLIMITED)
            val owner = EventOwner(this, channel)
            val events = names.split(',').map(::ListenerEvent)
            events.flatMap { event -> (0..3).map { owner.notifyListener(event, it.toByte()) } }.joinAll()
            events.flatMap { listOf(owner.sendDelayed(it, false), owner.sendDelayed(it, true)) }.joinAll()
            // Closing lets the loop print the buffered messages and then stop.
            channel.close()
            for (message in channel) println(message)
            println("last sent: ${owner.lastSentEvent}, secondary: ${owner.lastSentSecondaryEvent}")
        }

        System.getProperty("values")?.let { values ->
            val scope = CoroutineScope(Dispatchers.IO)
            val store = DataStoreCore(File.createTempFile("store", null), scope)
            // Rendezvous channel: each update waits until its value is printed, so StateFlow
            // conflation skips none.
            val emitted = Channel<String>()
            val reader = launch { store.data.collect { println("value: $it"); emitted.send(it) } }
            // The first value is the empty file's content.
            emitted.receive()
            values.split(',').forEach { store.update(it); emitted.receive() }
            // Cancelling the scope ends the collection, so join returns.
            scope.cancel()
            reader.join()
            println("collection ended")
        }
    }
}
