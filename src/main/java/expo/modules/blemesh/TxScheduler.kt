package expo.modules.blemesh

/** Планировщик TX, не зависящий от android.*. */
interface TxScheduler {
  /**
   * BleTxPump assumes every task runs on one thread, serialized with its other calls.
   */
  fun post(r: Runnable)
  fun postDelayed(r: Runnable, delayMs: Long)
}
