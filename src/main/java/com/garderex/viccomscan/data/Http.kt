package com.garderex.viccomscan.data

import android.content.Context
import com.garderex.viccomscan.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/** The one HTTP client of the app: TLS 1.2 sockets that trust the platform's CAs plus ISRG Root X1. */
object Http {
    fun client(ctx: Context): OkHttpClient {
        val trust = trustManager(ctx)
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        return OkHttpClient.Builder()
            .sslSocketFactory(Tls12SocketFactory(tls.socketFactory), trust)
            .build()
    }

    /** The platform's accepted issuers and the shipped ISRG Root X1 in one key store. */
    private fun trustManager(ctx: Context): X509TrustManager {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
        platform(null).acceptedIssuers.forEachIndexed { i, ca -> store.setCertificateEntry("ca$i", ca) }
        val isrg = ctx.resources.openRawResource(R.raw.isrg_root_x1).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        store.setCertificateEntry("isrg_root_x1", isrg)
        return platform(store)
    }

    private fun platform(store: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }.trustManagers.filterIsInstance<X509TrustManager>().first()
}
