/*
 * Tests BleTxPump with a hand-driven scheduler and a send function that can be made to refuse. The
 * tests cover pacing (one fragment in flight, the next on ACK or after PACE_MS), dropping the rest
 * of a frame on a stack error, retries of refused sends every RETRY_MS up to RETRY_MAX, and the
 * QUEUE_MAX limit, under which a frame is either taken whole or refused whole.
 */
package expo.modules.blemesh

import org.junit.Assert.assertEquals
import org.junit.Test

class BleTxPumpTest {
  /** A scheduler driven by hand: [advance] runs what falls due, in time order. */
  private class HandScheduler : TxScheduler {
    var now = 0L
    private val tasks = ArrayList<Pair<Long, Runnable>>()
    override fun post(r: Runnable) { tasks += now to r }
    override fun postDelayed(r: Runnable, delayMs: Long) { tasks += now + delayMs to r }
    /**
     * Takes the earliest task due by the end time, tied tasks in posting order, and sets now to
     * that task's time before running it. Tasks it posts that fall due within the window also run.
     */
    fun advance(ms: Long) {
      val end = now + ms
      while (true) {
        val next = tasks.filter { it.first <= end }.minByOrNull { it.first } ?: break
        tasks.remove(next)
        now = next.first
        next.second.run()
      }
      now = end
    }
  }

  private val scheduler = HandScheduler()
  private val sent = ArrayList<String>()
  private val diags = ArrayList<String>()
  private var accept = true
  /**
   * With accept false the send returns false, which the pump treats as a refused send and retries.
   */
  private val pump = BleTxPump<String>(scheduler, "test", { diags += it }) { if (accept) sent.add(it) else false }

  @Test
  fun `one fragment in flight, the next on ACK or after PACE_MS`() {
    pump.enqueue(listOf("a1", "a2", "a3"))
    pump.enqueue(listOf("b1"))
    // Only a1 goes out: one fragment is in flight and b1 waits behind a's frame.
    assertEquals(listOf("a1"), sent)
    pump.onSent(true)
    assertEquals(listOf("a1", "a2"), sent)
    // Without an ACK, a3 goes exactly PACE_MS after a2: not at PACE_MS - 1, but at PACE_MS.
    scheduler.advance(BleTxPump.PACE_MS - 1)
    assertEquals(2, sent.size)
    scheduler.advance(1)
    assertEquals(listOf("a1", "a2", "a3"), sent)
    scheduler.advance(BleTxPump.PACE_MS)
    assertEquals(listOf("a1", "a2", "a3", "b1"), sent)
  }

  @Test
  fun `a stack error drops the rest of the frame and the next frame goes`() {
    pump.enqueue(listOf("a1", "a2"))
    pump.enqueue(listOf("b1"))
    // The stack error drops a2, and b1 goes at once. pending is 1 because b1 is counted until its
    // ACK comes.
    pump.onSent(false)
    assertEquals(listOf("a1", "b1"), sent)
    assertEquals(1, pump.pending)
  }

  @Test
  fun `rejected sends are retried every RETRY_MS and the frame dropped after RETRY_MAX`() {
    accept = false
    pump.enqueue(listOf("a1"))
    // The first try and RETRY_MAX - 1 retries fail, and the last allowed retry succeeds.
    scheduler.advance(BleTxPump.RETRY_MS * (BleTxPump.RETRY_MAX - 1))
    accept = true
    scheduler.advance(BleTxPump.RETRY_MS)
    assertEquals(listOf("a1"), sent)

    pump.clear("reset")
    accept = false
    pump.enqueue(listOf("b1"))
    // Every allowed retry is refused, so the frame is dropped and no frames remain.
    scheduler.advance(BleTxPump.RETRY_MS * BleTxPump.RETRY_MAX)
    assertEquals(0, pump.frames)
  }

  @Test
  fun `a frame over QUEUE_MAX is refused whole, and clear empties the queue`() {
    accept = false
    pump.enqueue(List(BleTxPump.QUEUE_MAX - 5) { "x" })
    // QUEUE_MAX - 5 pending plus 6 more would go over, so all of y is refused. The 5 z's fit
    // exactly at QUEUE_MAX.
    pump.enqueue(List(6) { "y" })
    assertEquals(BleTxPump.QUEUE_MAX - 5, pump.pending)
    pump.enqueue(List(5) { "z" })
    assertEquals(BleTxPump.QUEUE_MAX, pump.pending)
    pump.clear("test")
    assertEquals(0 to 0, pump.pending to pump.frames)
  }
}
