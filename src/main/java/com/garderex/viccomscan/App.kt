package com.garderex.viccomscan

import android.app.Application
import com.garderex.viccomscan.data.ApiClient
import com.garderex.viccomscan.data.Diag
import com.garderex.viccomscan.data.Http
import com.garderex.viccomscan.data.Prefs
import com.garderex.viccomscan.data.Session
import com.garderex.viccomscan.data.SnapshotLoader
import com.garderex.viccomscan.data.Updater
import com.garderex.viccomscan.db.Counting
import com.garderex.viccomscan.db.Store
import com.garderex.viccomscan.db.SyncManager
import java.security.MessageDigest

/**
 * Owner of the single open per-account store.
 *
 * [storeOrNull] derives the DB name from `server + user.id` and RE-OPENS the
 * store whenever that scope changes, so a store opened for account A never
 * serves account B after logout/login.
 */
class App : Application() {
    lateinit var api: ApiClient
    lateinit var session: Session
    lateinit var updater: Updater
    lateinit var sync: SyncManager
    lateinit var loader: SnapshotLoader

    private var cachedStore: Store? = null
    private var cachedScope: String? = null
    private var cachedCounting: Counting? = null
    // Counting is bound to the Store instance it was created with: when a new
    // Store is opened, the old Counting must NOT be reused.
    private var cachedCountingStore: Store? = null

    override fun onCreate() {
        super.onCreate()
        // Diagnostics start before anything else, then the crash handler.
        Diag.init(this)
        Diag.installCrashHandler()
        // The account's offline store is scoped by server + user.id, which only
        // exist after login, so it is not opened here.
        session = Session(this)
        val client = Http.client(this)
        updater = Updater(this, client)
        // Server, token, logout and language are passed as lambdas, so each request reads the
        // current session and language instead of values captured at startup.
        api = ApiClient(client, { session.server }, { session.token() }, { session.clear() },
            { Prefs.language(this) })
        // The store is per-account and opened lazily — never here.
        sync = SyncManager(this)
        loader = SnapshotLoader(api)
    }

    /**
     * The open store for the current account, or null when nobody is signed in.
     * Re-opens when the account changes (logout → login switch).
     */
    @Synchronized
    fun storeOrNull(): Store? {
        // Signed out returns null but leaves the cached store open; signing back into the same
        // server and id reuses it without re-opening.
        val u = session.user ?: return null
        val scope = "${session.server}|${u.id}"
        if (scope != cachedScope) {
            // The previous account's store is closed before the new one is opened, so at most one
            // account store is open at a time.
            cachedStore?.close()
            // Isolation is per server + per account id; hashing the scope keeps the
            // file name short and path-safe.
            val digest = MessageDigest.getInstance("SHA-1")
                .digest(scope.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
                .take(12)
            // Twelve hex characters keep 48 bits of the SHA-1, so every file name has the form
            // "inv_" + 12 hex + ".db", 19 characters in all.
            cachedStore = Store(this, "inv_$digest.db")
            cachedScope = scope
        }
        return cachedStore
    }

    /** The open store for the current account; throws when nobody is signed in. */
    fun store(): Store = storeOrNull() ?: error("Не виконано вхід")

    /**
     * The Counting repository bound to the CURRENT account store. Keyed by the
     * Store instance (not just the account scope), so a reopened store gets a
     * fresh Counting.
     */
    @Synchronized
    fun counting(): Counting {
        val s = store()
        val cached = cachedCounting
        // Compared by identity, not by scope: after a re-open the old Counting still points at the
        // closed Store, so only the exact instance counts as a match.
        if (cached != null && cachedCountingStore === s) return cached
        // Each new Counting gets a callback that asks SyncManager for a sync.
        val c = Counting(s) { sync.request() }
        cachedCounting = c
        cachedCountingStore = s
        return c
    }
}
