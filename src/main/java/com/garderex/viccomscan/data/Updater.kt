/*
 * Fetches a JSON update manifest, downloads the APK it names while hashing it, and builds an
 * intent to install the result. check() turns the manifest into an UpdateInfo, and download()
 * takes that UpdateInfo, streams the body into a per-version file under downloadDir() and compares
 * its SHA-256 with the manifest value. canInstall() and installIntent() are used once a verified
 * file exists. IOExceptions are rethrown as NetworkException, while HTTP status and content
 * problems become ApiException.
 */
package com.garderex.viccomscan.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.garderex.viccomscan.BuildConfig
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/** Перевірка і встановлення оновлень. */
class Updater(private val ctx: Context, private val http: OkHttpClient) {

    /**
     * Повертає UpdateInfo, якщо є новіша або обов'язкова версія, інакше null.
     * При мережевому/серверному збої — кидає.
     */
    fun check(): UpdateInfo? {
        val req = Request.Builder().url("https://downloads.example/scan/latest.json")
            .header("Accept", "application/json").build()
        try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException(resp.code, "update_unavailable",
                    "Сервер оновлень відповів ${resp.code}")
                val j = try { JSONObject(resp.body?.string() ?: "") }
                catch (e: JSONException) { throw ApiException(resp.code, "bad_response", "Некоректний latest.json") }
                // optInt gives 0 when versionCode is absent, so such a manifest offers an update
                // only if info.mandatory is true.
                val code = j.optInt("versionCode")
                val name = j.optString("versionName")
                // The apk field is a path relative to the download base. getString throws
                // JSONException if apk or sha256 is missing, and that exception is not caught
                // here.
                val apkUrl = "https://downloads.example/scan/" + j.getString("apk")
                // Lowercased so it can be compared with the lowercase hex built in download().
                val sha = j.getString("sha256").lowercase()
                val minCode = j.optInt("minVersionCode", 0)
                val notes = j.optString("notes").ifEmpty { null }
                val info = UpdateInfo(code, name, apkUrl, sha, minCode, notes)
                return when {
                    // Example: with VERSION_CODE 40, a manifest versionCode of 41 returns info,
                    // while 40 returns null unless info.mandatory is true.
                    code > BuildConfig.VERSION_CODE || info.mandatory -> info
                    else -> null
                }
            }
        } catch (e: IOException) {
            throw NetworkException(e)
        }
    }

    /** Скачує APK у каталог оновлень і звіряє sha256. Повертає готовий файл. */
    fun download(info: UpdateInfo, progress: (percent: Int) -> Unit): File {
        val dir = downloadDir()
        // прибрати старі апк, щоб не копились
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "viccom-scan-${info.versionName}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        val req = Request.Builder().url(info.apkUrl).build()
        try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException(resp.code, "update_unavailable",
                    "Файл оновлення недоступний (${resp.code})")
                val body = resp.body ?: throw ApiException(resp.code, "bad_response", "Порожня відповідь")
                val total = body.contentLength()
                body.byteStream().use { input ->
                    out.outputStream().use { os ->
                        val buf = ByteArray(16 * 1024)
                        var read: Int
                        var done = 0L
                        // read() returns -1 at end of stream. Each chunk is written and hashed in
                        // the same pass.
                        while (input.read(buf).also { read = it } >= 0) {
                            os.write(buf, 0, read)
                            digest.update(buf, 0, read)
                            done += read
                            // Progress is reported only when the length is known. For example,
                            // 8,192,000 of 16,384,000 bytes gives 50, and multiplying before
                            // dividing keeps the integer percent exact.
                            if (total > 0) progress((done * 100 / total).toInt())
                        }
                    }
                }
                // Each byte becomes two lowercase hex digits, which gives 64 characters for
                // SHA-256.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // On a mismatch the file is deleted, so no corrupt APK is left for installation.
                if (actual != info.sha256) {
                    out.delete()
                    throw ApiException(0, "bad_checksum", "Контрольна сума не збігається: файл пошкоджено")
                }
            }
        } catch (e: IOException) {
            out.delete()
            throw NetworkException(e)
        }
        // файл має бути читабельним для процесу встановлювача
        out.setReadable(true, false)
        return out
    }

    /** Директорія для APK: external-files/updates, інакше filesDir/updates
     *  з execute-бітом для інших, щоб встановлювач міг дістатися до файлу. */
    private fun downloadDir(): File {
        // Prefers app-specific external storage. A null or unwritable directory falls through to
        // internal storage.
        ctx.getExternalFilesDir("updates")?.let {
            if (it.isDirectory || it.mkdirs()) {
                if (it.canWrite()) return it
            }
        }
        return File(ctx.filesDir, "updates").apply {
            if (!isDirectory && !mkdirs()) throw ApiException(0, "no_storage",
                "Немає сховища для завантаження")
            // The updates folder and filesDir both get execute permission for everyone, so another
            // process can reach the file. The file's own readability is set in download().
            setExecutable(true, false)
            ctx.filesDir.setExecutable(true, false)
        }
    }

    /** На Android O+ завжди true; раніше — за налаштуванням «невідомі джерела». */
    fun canInstall(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || run {
            // Before O, the global setting value 1 allows installs from unknown sources. If the
            // setting is missing, it reads as 0.
            Settings.Secure.getInt(ctx.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
        }

    /** Intent для системного встановлення; якщо INSTALL_PACKAGE нікому обробити — ACTION_VIEW. */
    fun installIntent(apk: File): Intent {
        val mime = "application/vnd.android.package-archive"
        // resolveActivity checks whether any activity accepts this intent. NEW_TASK is needed so
        // the intent can be started from a non-activity context.
        return Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(Uri.fromFile(apk), mime)
            .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .let { base ->
                if (base.resolveActivity(ctx.packageManager) != null) base
                else Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(apk), mime)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
    }
}
