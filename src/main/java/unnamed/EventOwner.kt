// A listener's events, and their owner that sends them to the listener's channel.
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal typealias EventChannel = Channel<Any>

internal data class ListenerEvent(val name: String)

internal data class WrappedEvent(val event: ListenerEvent)

internal data class SecondaryWrappedEvent(val event: ListenerEvent)

internal object EventTiming {
    const val sendDelayMillis = 100L
}

/**
 * Both methods launch in scope and return the Job; sendDelayed sends nothing while eventChannel is
 * null.
 */
internal class EventOwner(private val scope: CoroutineScope, var eventChannel: EventChannel? = null) {

    var lastSentEvent: ListenerEvent? = null
    var lastSentSecondaryEvent: ListenerEvent? = null

    fun notifyListener(event: ListenerEvent, version: Byte) =
        scope.launch { NotifyListenerContinuation(this@EventOwner, event, version).invokeSuspend() }

    fun sendDelayed(event: ListenerEvent, secondary: Boolean) = scope.launch {
        // The channel is read once at launch, so setting it later does not redirect this send.
        val channel = eventChannel ?: return@launch
        DataStoreUpdateContinuation(channel, event, this@EventOwner, if (secondary) 1 else 0).invokeSuspend(null)
    }
}
