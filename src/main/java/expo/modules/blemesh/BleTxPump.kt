package expo.modules.blemesh

/**
 * Заслонка TX по ACK — логика без android.*, планировщик передаётся снаружи.
 *
 * @param handler ВСЕ вызовы pump'а сериализуются на потоке этого планировщика.
 *                postDelayed — транспортный таймаут подтверждения.
 * @param sendOne реально отдать единицу данных в GATT-очередь; true — стек принял.
 * @param diag    диагностическое сообщение (строка).
 */
class BleTxPump<Q>(
  private val handler: TxScheduler,
  private val label: String,
  private val diag: (String) -> Unit,
  private val sendOne: (Q) -> Boolean,
) {
  companion object {
    /** Максимум единиц данных в очереди — дальше новое дропаем. */
    const val QUEUE_MAX = 400
    /** Пауза до транспортного таймаута подтверждения (мс). */
    const val PACE_MS = 25L
    /** Пауза повторной попытки, когда стек не принял данные (мс). */
    const val RETRY_MS = 12L
    /** Повторных подряд НЕ принятых стеком попыток, после которых фрейм отбрасывается. */
    const val RETRY_MAX = 40
  }

  /**
   * A queue of frames, each a queue of fragments. Only the first fragment of the head frame is
   * ever sent.
   */
  private val q = ArrayDeque<ArrayDeque<Q>>()
  private var inFlight = false
  private var fails = 0
  private var retryPending = false
  private var token = 0 // инкремент при уходе элемента/сбросе — отбой устаревших таймаутов

  /** Всего единиц данных в очереди (весь хвост фрейма, включая текущий). */
  val pending: Int get() = q.sumOf { it.size }

  /** Сколько фреймов ещё в очереди (текущий + ожидающие). */
  val frames: Int get() = q.size

  /** Поставить фрейм (список единиц данных, шлются пачкой как один кадр). */
  fun enqueue(frags: List<Q>) {
    if (frags.isEmpty()) return
    // A frame is accepted whole or not at all. With 395 queued, a 10-fragment frame is dropped,
    // but a 5-fragment one fits.
    if (pending + frags.size > QUEUE_MAX) {
      diag("tx[$label]: очередь полна ($pending фр.), кадр из ${frags.size} фр. отброшен — повторим следующим тиком")
      return
    }
    q.addLast(ArrayDeque(frags))
    drain()
  }

  /** Результат попытки стека принять отданную единицу данных; по ACK — следующую. */
  fun onSent(ok: Boolean) {
    // An error drops the rest of the frame, because a frame missing a fragment cannot be
    // reassembled.
    if (!ok) { dropHead("стек вернул ошибку на фрагменте"); return }
    advance()
  }

  /** Сбросить очередь. Идемпотентно. */
  fun clear(why: String) {
    if (q.isEmpty() && !inFlight) return
    diag("tx[$label]: очередь сброшена ($pending фр. / ${q.size} кадр.) — $why")
    q.clear(); inFlight = false; fails = 0; token++
  }

  /** Сбросить только кадры, чьи единицы данных подходят под [match]; остальные идут дальше. */
  fun clear(why: String, match: (Q) -> Boolean) {
    val head = q.firstOrNull()
    if (!q.removeAll { f -> f.firstOrNull()?.let(match) == true }) return
    diag("tx[$label]: кадры сброшены — $why")
    if (q.firstOrNull() !== head) { inFlight = false; fails = 0; token++; drain() }
  }

  /** Отбросить текущий ожидающий фрейм целиком (стек завис/полон). */
  private fun dropHead(why: String) {
    val e = q.removeFirstOrNull()
    inFlight = false; fails = 0; token++
    if (e != null) diag("tx[$label]: кадр отброшен (${e.size} фр. не досланы) — $why; JS повторит")
    drain()
  }

  /** Скормить стеку следующий фрагмент фрейма, если не ждём его ACK. */
  private fun drain() {
    if (inFlight) return
    // A frame is left empty once advance removes its last fragment.
    while (q.isNotEmpty() && q.first().isEmpty()) q.removeFirst() // пустые зачистить
    val cur = q.firstOrNull() ?: return
    val frag = cur.firstOrNull() ?: return
    val accepted = try { sendOne(frag) } catch (e: Exception) {
      diag("tx[$label]: исключение стека ${e.message}"); false
    }
    if (!accepted) {
      // The 41st consecutive rejection drops the frame, after about 40 × 12 ms = 480 ms of
      // retries.
      if (++fails > RETRY_MAX) { dropHead("стек не принимает $fails попыток подряд"); return }
      // Only one retry is scheduled at a time, however many drain calls fail before it runs.
      if (!retryPending) {
        retryPending = true
        handler.postDelayed({ retryPending = false; drain() }, RETRY_MS)
      }
      return
    }
    fails = 0; inFlight = true
    // The timeout acts only if no ACK, drop or clear has changed token since; otherwise it is
    // stale and ignored.
    val t = token
    // If no onSent arrives within PACE_MS, the fragment is treated as delivered and the next one
    // is sent.
    handler.postDelayed({ if (token == t && inFlight) advance() }, PACE_MS)
  }

  /** Текущий фрагмент подтверждён (ACK или таймаут) — перейти к следующему. */
  private fun advance() {
    if (!inFlight) return
    inFlight = false
    q.firstOrNull()?.removeFirstOrNull()
    // Invalidates the pending timeout for the fragment just completed.
    token++
    drain()
  }
}
