/*
 * Tests EventOwner inside runBlocking with an unlimited channel, so launched jobs run in the
 * test's scope and sends never suspend.
 */
package unnamed

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventOwnerTest {
    private val event = ListenerEvent("a")
    private val other = ListenerEvent("b")
    private val channel = Channel<Any>(Channel.UNLIMITED)

    @Test
    fun notifySendsTheVersionsMessageUnlessTheChannelIsNull(): Unit = runBlocking {
        val owner = EventOwner(this, channel)
        (0..3).map { owner.notifyListener(event, it.toByte()) }.joinAll()
        // Versions 0 and 1 expect WrappedEvent, 2 the bare event and 3 SecondaryWrappedEvent, in
        // launch order.
        assertEquals(listOf(WrappedEvent(event), WrappedEvent(event), event, SecondaryWrappedEvent(event)), List(4) { channel.receive() })
        owner.eventChannel = null
        listOf(owner.notifyListener(event, 2), owner.sendDelayed(event, false)).joinAll()
        // With the channel null, nothing arrives and no last event is recorded.
        assertTrue(channel.isEmpty && owner.lastSentEvent == null)
    }

    @Test
    fun delayedSendsAreRecordedAsPrimaryAndSecondary(): Unit = runBlocking {
        val owner = EventOwner(this, channel)
        listOf(owner.sendDelayed(event, false), owner.sendDelayed(other, true)).joinAll()
        assertEquals(listOf(event, other), List(2) { channel.receive() })
        // A primary send records lastSentEvent and a secondary one lastSentSecondaryEvent.
        assertEquals(event, owner.lastSentEvent)
        assertEquals(other, owner.lastSentSecondaryEvent)
    }
}
