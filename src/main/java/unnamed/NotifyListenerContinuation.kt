/*
 * Sends one event to the owner's channel, or does nothing when the channel is null. The version
 * byte picks the message: 0 and 1 wrap the event, 2 sends it unwrapped, and other values use the
 * secondary wrapper.
 */
package unnamed

internal class NotifyListenerContinuation(
    private val owner: EventOwner,
    private val event: ListenerEvent,
    private val version: Byte
) {

    suspend fun invokeSuspend() {

        val channel = owner.eventChannel ?: return

        val message: Any =

            when (version.toInt()) {
                0 -> WrappedEvent(event)
                1 -> WrappedEvent(event)
                2 -> event
                else -> SecondaryWrappedEvent(event)
            }

        channel.send(message)
    }
}
