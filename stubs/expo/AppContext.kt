// Stand-in for Expo Modules' AppContext (expo-modules-core is not rebuilt here): what the host app
// hands each module, its Android context and the activity in front.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
