// Stand-in for the update host https://downloads.example/scan/ that Updater names, which can't be had
// here: serves latest.json and one package file, with the sha256 computed from the file it serves.
// It listens on 127.0.0.1:443; -Djdk.net.hosts.file=stubs/hosts points downloads.example at it.
package com.garderex.viccomscan.stubs

import java.net.InetAddress
import java.security.MessageDigest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class UpdateHost(
    private val versionCode: Int = 604,
    private val versionName: String = "0.6.4",
    private val minVersionCode: Int = 0,
    private val notes: String? = null,
) : Dispatcher() {
    private val server = MockWebServer()
    private val apkName get() = "viccom-scan-$versionName.apk"
    /** The served package: placeholder bytes, not an installable build. */
    val apk: ByteArray get() = "stand-in package $versionName\n".repeat(4096).toByteArray()

    fun start() {
        server.useHttps(StubTls.context().socketFactory, false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
        "/scan/latest.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
            JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("apk", apkName)
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
                .put("minVersionCode", minVersionCode).put("notes", notes).toString())
        "/scan/$apkName" -> MockResponse().setBody(Buffer().write(apk))
        else -> MockResponse().setResponseCode(404)
    }
}
