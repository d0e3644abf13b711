/*
 * Tests DataStoreCore on real temp files: data must emit the stored value and each update until
 * its scope is cancelled, and a failed read must surface as IOException and be retried.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.nio.file.Files

class DataStoreCoreTest {
    private val scope = CoroutineScope(Dispatchers.IO)

    @Test
    fun dataEmitsTheValueThenEachUpdateUntilTheScopeEnds(): Unit = runBlocking {
        val file = File.createTempFile("store", null).apply { writeText("x") }
        val store = DataStoreCore(file, scope)
        val emitted = Channel<String>(Channel.UNLIMITED)
        val reader = launch { store.data.collect { emitted.send(it) } }
        assertEquals("x", emitted.receive())
        store.update("y")
        assertEquals("y", emitted.receive())
        // Cancelling sets FinalState, which is expected to end collection so join returns.
        scope.cancel()
        reader.join()
        assertEquals("y", file.readText())
    }

    @Test
    fun readErrorThrowsAndIsReadAgain(): Unit = runBlocking {
        val folder = Files.createTempDirectory("store").toFile()
        // A directory as the store file makes readText throw an IOException.
        val store = DataStoreCore(folder, scope)
        assertTrue(runCatching { store.data.first() }.exceptionOrNull() is IOException)
        // With the directory gone the read is retried, and a missing file reads as empty.
        folder.delete()
        assertEquals("", store.data.first())
    }
}
