/*
 * Adapts an Android Handler to TxScheduler, so posted tasks run on that Handler's thread.
 */
package expo.modules.blemesh

import android.os.Handler

/** Планировщик поверх Android Handler. */
class HandlerScheduler(private val h: Handler) : TxScheduler {
  override fun post(r: Runnable) { h.post(r) }
  override fun postDelayed(r: Runnable, delayMs: Long) { h.postDelayed(r, delayMs) }
}
