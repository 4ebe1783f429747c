/*
 * Exposes an Expo async function "show" that asks the system to display the soft keyboard for the
 * current activity, on the main queue. It never throws; each outcome, including a missing
 * activity, window or input manager, comes back as a diagnostic string.
 */
package expo.modules.rhime

import android.content.Context
import android.view.inputmethod.InputMethodManager

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RhImeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("RhIme")

    AsyncFunction("show") {
      val activity = appContext.currentActivity ?: return@AsyncFunction "ime: нет активности"
      val window = activity.window ?: return@AsyncFunction "ime: нет окна"
      val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        ?: return@AsyncFunction "ime: нет InputMethodManager"
      val focused = activity.currentFocus
      // Without a focused view, fall back to the decor view and focus it
      val view = focused ?: window.decorView
      // Read before any focus request, so it reports the window's focus state as found.
      val hadFocus = window.decorView.hasWindowFocus()
      if (focused == null) view.requestFocus()
      val ok = imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
      // "нет" marks the decor-view fallback case.
      val viewName = focused?.javaClass?.simpleName ?: "нет"
      "ime: поле=$viewName фокусОкна=$hadFocus показ=$ok"
    }.runOnQueue(Queues.MAIN)
  }
}
