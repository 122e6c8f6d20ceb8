package com.garderex.viccomscan.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.content.edit
import com.garderex.viccomscan.BuildConfig
import org.json.JSONObject

/** Сесія, що переживає перезапуск: токен (TokenStore) + дані користувача/сервера + останні аудити.
 *  Синхронний і потокобезпечний (кеш токена). */
class Session(private val ctx: Context) {
    private val tokens = TokenStore(ctx)
    private val prefs = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)

    // Кеш токена, щоб не читати TokenStore на кожен запит; clear() обнуляє його миттєво.
    @Volatile private var cached: String? = null

    /**
     * Only a non-null token is cached. A null from TokenStore is read again on every call.
     */
    fun token(): String? {
        var t = cached
        if (t == null) {
            t = tokens.get()
            cached = t
        }
        return t
    }

    fun isLoggedIn() = token() != null

    val user: User?
        get() = prefs.getString("user", null)?.let {
            try {
                User.from(JSONObject(it))
            } catch (e: Exception) {
                null
            }
        }

    // Змінив сервер — токен чужий, тож скидаємо сесію.
    var server: String
        get() = prefs.getString("server", null) ?: BuildConfig.DEFAULT_SERVER
        set(v) {
            // A different server clears the token, user and counters. Setting the same value keeps
            // the session. clear() never removes "server" itself.
            if (v != server) clear()
            prefs.edit().putString("server", v).apply()
        }

    /** Чи це сервер за замовчуванням. */
    val isDefaultServer get() = server == BuildConfig.DEFAULT_SERVER

    var lastAudit: Long
        get() = prefs.getLong("last_audit", 0)
        set(v) = prefs.edit { putLong("last_audit", v) }

    var recentAudit: Long
        get() = prefs.getLong("recent_audit", 0)
        set(v) = prefs.edit { putLong("recent_audit", v) }

    var lastSync: Long
        get() = prefs.getLong("last_sync", 0)
        set(v) = prefs.edit { putLong("last_sync", v) }

    /**
     * The default of -1 tells a never-stored count apart from a stored zero.
     */
    var activeCount: Int
        get() = prefs.getInt("active_count", -1)
        set(v) = prefs.edit { putInt("active_count", v) }

    fun save(r: LoginResult) {
        tokens.put(r.token)
        // The cache is set with the store, so token() returns the new token without reading
        // TokenStore.
        cached = r.token
        prefs.edit { putString("user", r.user.toJson().toString()).putString("expires_at", r.expiresAt) }
    }

    /** Вихід: зносимо сесію. */
    fun clear() {
        cached = null
        tokens.clear()
        prefs.edit {
            remove("user"); remove("expires_at"); remove("last_audit")
            remove("recent_audit"); remove("last_sync"); remove("active_count")
        }
    }

    /** Назва пристрою: модель + останні 4 символи Android ID, не довше 60 символів. */
    fun deviceName(): String {
        val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // A null Android ID leaves only "MODEL #". take(60) trims long model names.
        return ("${Build.MODEL} #${id.takeLast(4)}").take(60)
    }
}
