package expo.modules.blemesh

/**
 * Протокол BLE-mesh framing (package-internal).
 */
internal object Frame {

  const val DATA: Byte = 0x02
  const val ANNOUNCE: Byte = 0x01
  const val FRAG_HDR: Int = 3 // byte0=groupId, byte1=i, byte2=n — общий для DATA и ANNOUNCE

  /** JS-*frame* `[len16BE][type][payload]` ← body (без len). */
  fun encode(type: Byte, body: ByteArray): ByteArray {
    // The length counts the type byte plus the body. A 4-byte body gives len 5, bytes 00 05, and a
    // 7-byte result.
    val len = body.size + 1
    val out = ByteArray(2 + 1 + body.size)
    out[0] = ((len ushr 8) and 0xff).toByte()
    out[1] = (len and 0xff).toByte()
    out[2] = type
    System.arraycopy(body, 0, out, 3, body.size)
    return out
  }
}
