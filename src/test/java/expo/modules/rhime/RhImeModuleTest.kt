/*
 * These tests drive RhImeModule's "show" function through the stub ModuleHolder under Robolectric
 * and check its returned status string. Each call builds a fresh holder whose AppContext carries
 * the given activity, which may be null. The shadow InputMethodManager then confirms whether the
 * soft keyboard was shown.
 */
package expo.modules.rhime

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RhImeModuleTest {
  /**
   * JUnit makes a new test instance per test, so each test gets its own created activity and
   * content view.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
  private val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

  /**
   * The holder is rebuilt per call with a no-op event listener, and "show" is called with no
   * arguments.
   */
  private fun show(activity: Activity?) =
    ModuleHolder(RhImeModule(), AppContext(RuntimeEnvironment.getApplication(), activity)) { _, _ -> }.call("show")

  @Test
  fun `show opens the keyboard for the focused field, or says there is no activity`() {
    assertEquals("ime: нет активности", show(null))
    val field = EditText(activity)
    activity.setContentView(field)
    field.requestFocus()
    // This sets what the shadow reports as the activity's current focus, which the expected status
    // below names as EditText.
    shadowOf(activity).setCurrentFocus(field)
    assertEquals("ime: поле=EditText фокусОкна=false показ=true", show(activity))
    assertTrue(shadowOf(imm).isSoftInputVisible)
  }

  @Test
  fun `without a focused view the decor view takes the focus`() {
    activity.setContentView(EditText(activity))
    // The precondition is that the content is set but nothing in the window holds focus yet.
    assertFalse(activity.window.decorView.hasFocus())
    assertEquals("ime: поле=нет фокусОкна=false показ=true", show(activity))
    assertTrue(activity.window.decorView.hasFocus())
  }
}
