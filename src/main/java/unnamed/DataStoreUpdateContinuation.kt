/*
 * Runs one of three suspend bodies chosen by the variant byte. Variants 0 and 1 wait a fixed
 * delay, send a listener event to a channel and then record it on the owner, as the primary or the
 * secondary last-sent event. Any other variant loads a store's state on the store scope's context,
 * emits its current value to a collector, and then collects a composed flow of later updates into
 * that collector. The store constructor sets variant 2 and fills only the owner field.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * All four fields are untyped so one class can hold either shape, and each branch casts them back,
 * so a variant that does not match the stored fields fails with ClassCastException.
 */
internal class DataStoreUpdateContinuation private constructor(
    private val variant: Byte,
    private val channel: Any?,
    private val value: Any?,
    private val owner: Any?
) {

    constructor(channel: EventChannel, value: ListenerEvent, owner: EventOwner, variant: Byte) :
        this(variant, channel, value, owner)

    constructor(store: DataStoreCore) : this(2, null, null, store)

    suspend fun invokeSuspend(argument: Any?) {
        when (variant.toInt()) {
            0 -> {

                val event = value as ListenerEvent

                // The delay comes before the send, so the owner field is written only after send
                // returns, and cancellation during the delay leaves nothing sent or recorded.
                delay(EventTiming.sendDelayMillis)

                (channel as EventChannel).send(event)

                (owner as EventOwner).lastSentEvent = event
            }

            1 -> {

                val event = value as ListenerEvent

                delay(EventTiming.sendDelayMillis)

                (channel as EventChannel).send(event)

                (owner as EventOwner).lastSentSecondaryEvent = event
            }

            else -> {
                val store = owner as DataStoreCore
                val collector = argument as ValueCollector

                // The load runs inside the store scope's context and this call resumes afterwards
                // with its result.
                val state = withContext(store.scope.coroutineContext) { store.loadState() }

                // Only a DataState produces an initial emission, and a state matching none of
                // these four checks falls through to collecting updates without one.
                if (state is DataState) {
                    collector.emit(state.value)
                } else {
                    if (state is UninitializedState) {
                        error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                    if (state is ReadErrorState) {
                        throw state.error
                    }
                    if (state is FinalState) {
                        // A final state ends the call with no emission and no update collection.
                        return
                    }
                }

                // The update flow is built from the store's cache state, with the loaded state
                // captured so the later steps can compare against it.
                val updates = CompletionFlow(
                    FlowWrapper(
                        FlowOperator(
                            FlowOperator(
                                FlowOperator(StoreFlowStep(store, null, 0), store.cache.state, 18),
                                CountedFlowStep(2, null, 0),
                                20
                            ),
                            CapturedValueStep(state, null, 0),
                            19
                        ),
                        7
                    ),
                    StoreCompletionStep(store, null)
                )

                // A collector that already failed rethrows its stored error instead of collecting
                if (collector is ThrowingCollector) {
                    throw collector.error
                }
                updates.collect(collector)
            }
        }
    }
}
