package expo.modules.blemesh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground-сервис BLE-mesh.
 *
 * Два режима:
 *  • shared: если у приложения уже есть активное foreground-уведомление (другой id,
 *    другой channel), БЕРЁМ его и `startForeground` с ТЕМ ЖЕ id+notification —
 *    одна строка в шторке, а не две.
 *  • own: своё уведомление «Ride Herd: Bluetooth».
 */
class BleMeshService : Service() {

  // null → свой режим; иначе id расшаренного FGS-уведомления.
  private var sharedId: Int? = null

  companion object {
    private const val NOTIF_ID = 35614  // «своё» уведомление сервиса
    private const val CHANNEL_ID = "rh-ble-mesh"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_BODY = "body"
    private const val DEFAULT_TITLE = "Ride Herd"
    private const val DEFAULT_BODY = "Bluetooth"

    /**
     * BT-runtime-permissions (Android 12+). До SDK 31 разрешения не нужны.
     */
    fun btAllowed(ctx: Context): Boolean {
      // Below API 31 the Bluetooth runtime permissions do not exist, so the check always passes
      // there.
      if (Build.VERSION.SDK_INT < 31) return true
      val granted: (String) -> Boolean = { p ->
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
      }
      // достаточно любого из трёх BT-разрешений
      return granted(android.Manifest.permission.BLUETOOTH_CONNECT) ||
             granted(android.Manifest.permission.BLUETOOTH_ADVERTISE) ||
             granted(android.Manifest.permission.BLUETOOTH_SCAN)
    }

    /**
     * Поднять/обновить фоновый сервис. Без BT-разрешений — тихо пропускаем (НЕ падаем).
     */
    fun start(ctx: Context, title: String?, body: String?) {
      // Returns quietly, so callers need no permission handling; the service is simply not
      // started.
      if (!btAllowed(ctx)) {
        Log.i("BleMeshService", "нет разрешений Bluetooth — фоновую службу не поднимаем")
        return
      }
      val i = Intent(ctx, BleMeshService::class.java).apply {
        // Extras are added only when non-null; the service uses the defaults for any that are
        // missing.
        if (title != null) putExtra(EXTRA_TITLE, title)
        if (body != null) putExtra(EXTRA_BODY, body)
      }
      try {
        // Failures, such as a background start the system does not allow, are logged and not
        // thrown.
        ContextCompat.startForegroundService(ctx, i)
      } catch (e: Exception) {
        Log.w("BleMeshService", "служба не стартовала: ${e.message}")
      }
    }

    /** Остановить сервис. Ошибки игнорируются. */
    fun stop(ctx: Context) {
      try {
        ctx.stopService(Intent(ctx, BleMeshService::class.java))
      } catch (e: Exception) {
        // no-op
      }
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or missing extras fall back to the defaults.
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: DEFAULT_TITLE
    val body = intent?.getStringExtra(EXTRA_BODY) ?: DEFAULT_BODY

    // Ищем существующее foreground-уведомление ДО startForeground,
    // чтобы зарегаться на ТОМ ЖЕ id и не плодить второе.
    val geo = rideNotification()
    // Stored for onDestroy, which either detaches or removes the notification depending on this
    // value.
    sharedId = geo?.id

    // Если взяли чужое уведомление — отменяем своё, иначе в шторке будет две строки.
    if (geo != null) {
      // Removes this service's own notification, which an earlier start in own mode may have left
      // shown.
      try {
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIF_ID)
      } catch (e: Exception) { /* no-op */ }
    }

    val id = geo?.id ?: NOTIF_ID
    // Для shared — РОВНО тот же объект Notification.
    val n = geo?.notification ?: buildNotification(title, body)
    // Runs on every start command, so a repeated start() updates the text in own mode. In shared
    // mode, title and body are ignored.
    startForegroundCompat(id, n)

    // The system does not recreate the service after the process is killed; start() must be called
    // again.
    return START_NOT_STICKY
  }

  /**
   * startForeground: на API 29+ с типом connectedDevice, ниже — без типа.
   * Любое исключение превращается в тихий stopSelf().
   */
  private fun startForegroundCompat(id: Int, n: Notification) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // On API 29+ the connectedDevice type must also be declared for the service in the
        // manifest, or this call throws.
        startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
      } else {
        startForeground(id, n)
      }
    } catch (e: Exception) {
      Log.w("BleMeshService", "startForeground отклонён: ${e.message}")
      // On failure the service stops instead of running without foreground status.
      stopSelf()
    }
  }

  /**
   * Своё foreground-уведомление — когда расшарить нечего. Иконка — иконка приложения.
   */
  private fun buildNotification(title: String, body: String): Notification {
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only once. Android keeps an existing channel's settings, so later
    // changes to its name or importance here do not apply.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        nm.getNotificationChannel(CHANNEL_ID) == null) {
      val ch = NotificationChannel(
        CHANNEL_ID,
        DEFAULT_TITLE,
        NotificationManager.IMPORTANCE_MIN
      ).apply {
        setShowBadge(false)
      }
      nm.createNotificationChannel(ch)
    }
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(title)
      .setContentText(body)
      .setSmallIcon(applicationInfo.icon)
      // минимальная заметность: не беспокоим, но уведомление остаётся в шторке
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setOngoing(true)
      .setSilent(true)
      .build()
  }

  /**
   * Активное foreground-уведомление приложения с флагом FLAG_FOREGROUND_SERVICE,
   * другим id и не нашим channel-id. Ищем, чтобы переиспользовать.
   */
  private fun rideNotification(): StatusBarNotification? {
    val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return null
    return try {
      // activeNotifications lists only this app's notifications, so a match is always one of the
      // app's own. The first match wins.
      nm.activeNotifications?.firstOrNull { sbn ->
        sbn.id != NOTIF_ID &&
          (sbn.notification.flags and Notification.FLAG_FOREGROUND_SERVICE) != 0 &&
          // само наше уведомление тоже foreground — исключаем по channel-id
          NotificationCompat.getChannelId(sbn.notification) != CHANNEL_ID
      }
    } catch (e: Exception) {
      // Any failure falls back to own mode.
      null
    }
  }

  /**
   * Снять foreground.
   * В режиме shared — STOP_FOREGROUND_DETACH: чужое уведомление не гасим.
   * Иначе снимаем и отменяем своё уведомление.
   */
  override fun onDestroy() {
    try {
      if (sharedId != null) {
        // DETACH leaves the shared notification shown, because it is not this service's own.
        stopForeground(STOP_FOREGROUND_DETACH)
      } else {
        stopForeground(STOP_FOREGROUND_REMOVE)
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIF_ID)
      }
    } catch (e: Exception) {
      // no-op
    }
    super.onDestroy()
  }
}
