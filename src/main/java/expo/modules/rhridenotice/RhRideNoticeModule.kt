package expo.modules.rhridenotice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Плашка поездки в шторке. Если есть плашка трекинг-сервиса (канал с
// суффиксом ":rh-track-location"), её содержимое заменяется данными поездки
// под тем же id; иначе показывается своя плашка в канале "ride"
// (IMPORTANCE_LOW).
class RhRideNoticeModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("RhRideNotice")

    // show(title, body, startedAt, isSos) -> строка для диагностики
    AsyncFunction("show") { title: String, text: String, whenMs: Double, isSos: Boolean ->
      val ctx = appContext.reactContext
        ?: return@AsyncFunction "ride-notice: нет контекста"
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        ?: return@AsyncFunction "ride-notice: нет NotificationManager"

      val found = findServiceNotification(ctx, nm)
      // With a tracking-service notification present, its id and channel are reused, so notify
      // replaces that notification's content rather than adding a second one. The own channel is
      // created only when none is found.
      val (notifId, channelId) = found
        ?: Pair(OWN_ID, ensureOwnChannel(nm))

      // Иконка notification_icon из ресурсов, иначе иконка приложения.
      val iconRes = ctx.resources.getIdentifier(
        "notification_icon", "drawable", ctx.packageName
      )
      // getIdentifier returns 0 when the resource is absent.
      val smallIcon = if (iconRes != 0) iconRes else ctx.applicationInfo.icon

      // Тап по плашке — открыть приложение. FLAG_IMMUTABLE — обязательно
      // для Android 12+.
      val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
      val contentIntent = launch?.let {
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses and updates one
        // PendingIntent.
        PendingIntent.getActivity(
          ctx, 0, it,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      }

      val builder = NotificationCompat.Builder(ctx, channelId)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setOngoing(true)            // висит пока «в поездке»
        .setOnlyAlertOnce(true)      // тикающая плашка: звук только раз
        .setShowWhen(true)
        .setWhen(whenMs.toLong())
        // системный таймер: «В поездке 12:40» тикает сам, без пере-пушей.
        .setUsesChronometer(true)
        .setCategory(if (isSos) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_SERVICE)
        .setColor(if (isSos) SOS_COLOR else BRAND_COLOR)
        .setColorized(isSos)         // СОС — боевая заливка на всю плашку
        .setPriority(NotificationCompat.PRIORITY_LOW)

      if (contentIntent != null) builder.setContentIntent(contentIntent)

      val notification = builder.build()
      // Errors from notify become a result string, so the JS promise resolves either way.
      return@AsyncFunction try {
        // notify с тем же id обновляет плашку на месте.
        nm.notify(notifId, notification)
        "ride-notice: показана id=$notifId канал=$channelId" +
          if (found == null) " (своя)" else " (плашка сервиса)"
      } catch (e: Exception) {
        "ride-notice: не показалась (${e.message})"
      }
    }.runOnQueue(Queues.MAIN)

    // hide() -> строка. Снимает только свою плашку; плашку сервиса не трогает.
    AsyncFunction("hide") {
      val ctx = appContext.reactContext
        ?: return@AsyncFunction "ride-notice: нет контекста"
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        ?: return@AsyncFunction "ride-notice: нет NotificationManager"
      // Cancelling an id that is not shown does nothing, so repeated hide calls are harmless.
      nm.cancel(OWN_ID)
      "ride-notice: своя плашка снята"
    }.runOnQueue(Queues.MAIN)
  }

  // Ищет в шторке плашку трекинг-сервиса (канал с суффиксом
  // TRACK_CHANNEL_SUFFIX) и возвращает её id и канал.
  private fun findServiceNotification(ctx: Context, nm: NotificationManager): Pair<Int, String>? {
    // The first matching notification wins. Any exception here gives null, which falls back to the
    // own notification.
    return try {
      nm.activeNotifications
        .firstOrNull { sbn ->
          val cid = sbn.notification?.channelId
          cid != null && cid.endsWith(TRACK_CHANNEL_SUFFIX)
        }
        ?.let { Pair(it.id, it.notification.channelId ?: return@let null) }
    } catch (e: Exception) { null }
  }

  // Свой канал IMPORTANCE_LOW: без звука/вибрации, но насыщенный контент
  // виден в шторке. На Android <8 каналов нет — вернём id без обращения.
  private fun ensureOwnChannel(nm: NotificationManager): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // An existing channel is left as is, keeping any user changes to it.
      if (nm.getNotificationChannel(OWN_CHANNEL) == null) {
        val ch = NotificationChannel(
          OWN_CHANNEL,
          "Ride",
          NotificationManager.IMPORTANCE_LOW,
        ).apply {
          setShowBadge(false)
          enableVibration(false)
          setSound(null, null)
        }
        nm.createNotificationChannel(ch)
      }
    }
    return OWN_CHANNEL
  }

  private companion object {
    // суффикс канала плашки трекинг-сервиса
    private const val TRACK_CHANNEL_SUFFIX = ":rh-track-location"
    // id нашей собственной плашки
    private const val OWN_ID = 4815162
    private const val OWN_CHANNEL = "ride"
    // бренд-цвет (#F0913E) для маленькой стандартной иконки
    private const val BRAND_COLOR = 0xFFF0913E.toInt()
    // красный (#FB5B52) — фон плашки в режиме СОС
    private const val SOS_COLOR = 0xFFFB5B52.toInt()
  }
}
