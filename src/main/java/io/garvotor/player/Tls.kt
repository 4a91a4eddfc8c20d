/*
 * Builds one TLS context that trusts the platform's default roots and shares it with OkHttp
 * clients and process-wide HttpsURLConnection, so both stacks check certificates the same way.
 */
package io.garvotor.player

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

object Tls {
    // Checks certificate chains against the platform's trusted roots
    private val platformTrust: X509TrustManager = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .run {
            // The cast selects the KeyStore overload, and a null store loads the system default
            // roots.
            init(null as KeyStore?)
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }

    private val context: SSLContext = SSLContext.getInstance("TLS").apply {
        // With null key managers, no client certificate is offered.
        init(null, arrayOf<TrustManager>(platformTrust), SecureRandom())
    }

    val socketFactory: SSLSocketFactory get() = context.socketFactory
    val trustManager: X509TrustManager get() = platformTrust

    fun okhttp(builder: OkHttpClient.Builder): OkHttpClient = builder
        .sslSocketFactory(context.socketFactory, platformTrust)
        .build()

    fun installForPlayback() {
        // This affects HttpsURLConnection instances created after this call, across the whole
        // process.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }
}
