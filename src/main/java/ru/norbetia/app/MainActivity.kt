package ru.norbetia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.russhwolf.settings.SharedPreferencesSettings
import okhttp3.OkHttpClient
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.ui.BarberApp

/** Старт приложения: настройки, платформенные зависимости, общий UI. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ensurePrefs(this)
        // Сборка с закреплённым скином (ПРИЁМ) всегда открывается в нём.
        if (BuildConfig.LOCK_SKIN.isNotBlank()) Prefs.skinId = BuildConfig.LOCK_SKIN
        enableEdgeToEdge()
        // Лаунчеры результатов регистрируются здесь, до STARTED.
        val deps = AndroidDeps(this)
        val tab = intent.getIntExtra("tab", 0)
        setContent { BarberApp(deps, tab) }
    }
}

object Http {
    val client = OkHttpClient()
}

private var prefsContext: Context? = null

/** Привязывает Prefs к SharedPreferences "norbetia" один раз на контекст приложения. */
@Synchronized
fun ensurePrefs(ctx: Context) {
    val app = ctx.applicationContext
    if (prefsContext === app) return
    Prefs.init(SharedPreferencesSettings(app.getSharedPreferences("norbetia", Context.MODE_PRIVATE)))
    prefsContext = app
}

/** Уведомление, тап по которому открывает приложение (на вкладке [tab]). */
internal fun notifyOpen(ctx: Context, channel: String, channelName: String, id: Int, title: String, text: String, tab: Int = 0) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_HIGH))
    val open = PendingIntent.getActivity(ctx, id, Intent(ctx, MainActivity::class.java).putExtra("tab", tab),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    nm.notify(id, Notification.Builder(ctx, channel)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title).setContentText(text)
        .setAutoCancel(true).setContentIntent(open).build())
}
