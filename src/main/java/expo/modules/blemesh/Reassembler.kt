package expo.modules.blemesh

import java.io.ByteArrayOutputStream

/**
 * Сборщик BLE-фрагментов.
 *
 * Каждое логическое сообщение едет BLE как 1..N фрагментов:
 *   байт 0: groupId    (одинаков у всех фрагментов сообщения)
 *   байт 1: fragIndex  (0-based)
 *   байт 2: fragCount  (всего в группе)
 *   байты 3..: данные фрагмента
 * Принимаем фрагменты в любом порядке, собираем, когда пришли все fragCount; группы,
 * не завершившиеся за timeoutMs, сбрасываются (потерянный фрагмент → потерянное
 * сообщение). Карта ограничена maxGroups.
 */
internal class Reassembler {

  /**
   * ts is the time of the latest fragment, so the timeout counts from it, not from the first.
   */
  private class Group(val cnt: Int, val parts: HashMap<Int, ByteArray> = HashMap(), var ts: Long = System.currentTimeMillis())

  private val groups = HashMap<Int, Group>()
  private val timeoutMs = 5_000L
  private val maxGroups = 16

  /**
   * Скормить пакет. Возвращает ПОЛНЫЕ сообщения, собранные на этом пакете (0 или 1,
   * если пакет был однофрагментным/последним фрагментом группы).
   */
  fun feed(packet: ByteArray): List<ByteArray> {
    val now = System.currentTimeMillis()
    sweep(now)
    // Packets shorter than the 3-byte header are ignored.
    if (packet.size < Frame.FRAG_HDR) return emptyList()
    // Masking reads each byte as 0..255.
    val id = packet[0].toInt() and 0xff
    val index = packet[1].toInt() and 0xff
    val count = packet[2].toInt() and 0xff
    if (count < 1 || index >= count) return emptyList()
    val data = packet.copyOfRange(Frame.FRAG_HDR, packet.size)

    var g = groups[id]
    // A changed count starts a new group, discarding parts of an earlier message that used this id.
    if (g == null || g.cnt != count) {
      g = Group(cnt = count)
      groups[id] = g
    }
    g.parts[index] = data
    g.ts = now
    if (g.parts.size == count) {
      groups.remove(id)
      val out = ByteArrayOutputStream()
      // parts holds count distinct indices, all below count, so every index is present here.
      for (i in 0 until count) out.write(g.parts[i] ?: return emptyList())
      return listOf(out.toByteArray())
    }
    // With more than 16 open groups, the least recently fed one is evicted.
    if (groups.size > maxGroups) {
      val oldest = groups.minByOrNull { it.value.ts }
      if (oldest != null) groups.remove(oldest.key)
    }
    return emptyList()
  }

  private fun sweep(now: Long) {
    groups.entries.removeAll { now - it.value.ts > timeoutMs }
  }
}
