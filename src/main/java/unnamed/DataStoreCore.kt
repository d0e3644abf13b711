// A store of one text value kept in a file, and the steps of its update flow.
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.job
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds one file-backed text value and its StoreState; loadState and update share one lock, so
 * reads and writes never interleave.
 */
internal class DataStoreCore(private val file: File, val scope: CoroutineScope) {

    val cache = StoreCache()
    val activeCollectors = AtomicInteger()
    /**
     * Each collection runs a new DataStoreUpdateContinuation with its own collector.
     */
    val data: Flow<String> = flow { DataStoreUpdateContinuation(this@DataStoreCore).invokeSuspend(this) }

    init {
        // Once the scope's job ends, state becomes FinalState, which CountedFlowStep rejects,
        // ending any takeWhile built on it.
        scope.coroutineContext.job.invokeOnCompletion { cache.state.value = FinalState }
    }

    @Synchronized
    fun loadState(): StoreState {
        val state = cache.state.value
        // Only these states read the file, so a failed read retries on the next call; a missing
        // file yields an empty value at version 0.
        if (state is UninitializedState || state is ReadErrorState) {
            cache.state.value = try {
                DataState(if (file.exists()) file.readText() else "", 0)
            } catch (e: IOException) {
                ReadErrorState(e)
            }
        }
        return cache.state.value
    }

    @Synchronized
    fun update(value: String) {
        file.writeText(value)
        // The file is written first, so a failed write leaves state unchanged; version is the
        // previous DataState's plus one, else 1, e.g. 0 after loading, then 1, then 2.
        cache.state.value = DataState(value, ((cache.state.value as? DataState)?.version ?: 0) + 1)
    }
}

internal class StoreCache {
    /**
     * Equal states are not re-emitted, but rising versions make each update distinct.
     */
    val state = MutableStateFlow<StoreState>(UninitializedState)
}

internal sealed interface StoreState

internal data class DataState(val value: String, val version: Int) : StoreState

internal object UninitializedState : StoreState

internal class ReadErrorState(val error: Throwable) : StoreState

internal object FinalState : StoreState

internal typealias ValueCollector = FlowCollector<String>

internal class ThrowingCollector(val error: Throwable) : ValueCollector {
    override suspend fun emit(value: String) = throw error
}

@Suppress("UNCHECKED_CAST")
internal class FlowOperator(first: Any, second: Any, kind: Int) : Flow<StoreState> by when (kind) {
    18 -> (second as Flow<StoreState>).onStart { (first as StoreFlowStep)() }
    20 -> (first as Flow<StoreState>).takeWhile { (second as CountedFlowStep)(it) }
    else -> (first as Flow<StoreState>).dropWhile { (second as CapturedValueStep)(it) }
}

internal class FlowWrapper(flow: Flow<StoreState>, kind: Int) : Flow<String> by flow.map({
    /**
     * Any state other than these two fails the cast, so upstream must filter them out.
     */
    if (it is ReadErrorState) throw it.error
    (it as DataState).value
})

internal class CompletionFlow(flow: Flow<String>, step: StoreCompletionStep) : Flow<String> by flow.onCompletion({ step() })

internal class StoreFlowStep(private val store: DataStoreCore, continuation: Any?, label: Int) {
    operator fun invoke() = store.activeCollectors.incrementAndGet()
}

internal class StoreCompletionStep(private val store: DataStoreCore, continuation: Any?) {
    operator fun invoke() = store.activeCollectors.decrementAndGet()
}

internal class CountedFlowStep(arity: Int, continuation: Any?, label: Int) {
    operator fun invoke(state: StoreState) = state !is FinalState
}

internal class CapturedValueStep(private val loadedState: StoreState, continuation: Any?, label: Int) {
    operator fun invoke(state: StoreState) = state is DataState && state.version <= (loadedState as DataState).version
}
