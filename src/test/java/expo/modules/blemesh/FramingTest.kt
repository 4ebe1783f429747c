/*
 * Tests the framing layer: the byte layout Frame.encode produces, and how Reassembler handles a
 * changed count, bad headers, groups timing out 5 s after their latest fragment, and a limit of 16
 * open groups. Packets are the 3-byte header id, index, count, followed by data. Robolectric's
 * clock is shifted by hand to drive the timeouts.
 */
package expo.modules.blemesh

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Under Robolectric, which then also keeps the Reassembler's clock, so that it can be moved. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["expo.modules.blemesh"])
class FramingTest {
  private val rx = Reassembler()

  private fun packet(id: Int, index: Int, count: Int, vararg data: Int) =
    byteArrayOf(id.toByte(), index.toByte(), count.toByte()) + data.map { it.toByte() }

  /**
   * Moves the clock 1 ms, so each group fed gets a distinct last-fed time and eviction order is
   * well defined.
   */
  private fun tick() = ShadowSystemClock.advanceBy(Duration.ofMillis(1))

  @Test
  fun `encode lays out length, type and body`() {
    // Length 5 (type plus 4 body bytes) as two bytes, high byte first, then type 2 (DATA), then
    // the body.
    assertArrayEquals(byteArrayOf(0, 5, 2, 10, 11, 12, 13), Frame.encode(Frame.DATA, byteArrayOf(10, 11, 12, 13)))
  }

  @Test
  fun `a changed count restarts a group, and bad headers are ignored`() {
    assertTrue(rx.feed(packet(1, 1, 3, 2)).isEmpty())
    // Group 1 first arrives with count 3; a packet with count 2 restarts it, and its two fragments
    // complete [1,3].
    assertTrue(rx.feed(packet(1, 0, 2, 1)).isEmpty())
    assertArrayEquals(byteArrayOf(1, 3), rx.feed(packet(1, 1, 2, 3)).single())
    // The following packets must all be ignored: a packet shorter than the header, an index not
    // below its count, and a count of 0.
    assertTrue(rx.feed(byteArrayOf(1, 0)).isEmpty())
    assertTrue(rx.feed(packet(2, 2, 2, 9)).isEmpty())
    assertTrue(rx.feed(packet(2, 0, 0, 9)).isEmpty())
  }

  @Test
  fun `groups time out 5 s after their latest fragment`() {
    rx.feed(packet(1, 0, 3, 1))
    ShadowSystemClock.advanceBy(Duration.ofMillis(4_000))
    rx.feed(packet(1, 1, 3, 2))
    ShadowSystemClock.advanceBy(Duration.ofMillis(4_000))
    // Each gap is 4 s after the latest fragment, so the group survives 8 s in total.
    assertEquals(1, rx.feed(packet(1, 2, 3, 3)).size)

    rx.feed(packet(2, 0, 2, 1))
    ShadowSystemClock.advanceBy(Duration.ofMillis(5_001))
    assertTrue(rx.feed(packet(2, 1, 2, 2)).isEmpty())
  }

  @Test
  fun `past 16 open groups the least recently fed is dropped`() {
    // Groups 0 to 16 make 17 open groups. Group 0, the least recently fed, is evicted, while group
    // 1 can still complete.
    for (id in 0..16) { rx.feed(packet(id, 0, 2, id)); tick() }
    assertEquals(1, rx.feed(packet(1, 1, 2, 1)).size)
    assertTrue(rx.feed(packet(0, 1, 2, 0)).isEmpty())
  }
}
