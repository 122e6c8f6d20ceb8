package com.garderex.viccomscan.data

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Wraps an [SSLSocketFactory] so that every socket it creates has TLS 1.2
 * as its only enabled protocol and, when a host name is known, gets it set
 * for SNI through the platform's `setHostname` method.
 */
class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    /**
     * Only SSL sockets are changed; others pass through. The reflective setHostname call is
     * best-effort: any failure, including a missing method, is swallowed and the socket is still
     * returned.
     */
    private fun fix(socket: Socket, host: String? = null): Socket {
        if (socket is SSLSocket) {
            // This replaces the delegate's protocol list, so a server without TLS 1.2 fails the
            // handshake.
            socket.enabledProtocols = arrayOf("TLSv1.2")
            if (host != null) {
                try {
                    socket.javaClass.getMethod("setHostname", String::class.java).invoke(socket, host)
                } catch (_: Throwable) {}
            }
        }
        return socket
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        fix(delegate.createSocket(s, host, port, autoClose), host)
    override fun createSocket(host: String, port: Int): Socket =
        fix(delegate.createSocket(host, port), host)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        fix(delegate.createSocket(host, port, localHost, localPort), host)
    /**
     * No host name is available here, so SNI is never set for InetAddress-based sockets.
     */
    override fun createSocket(host: InetAddress, port: Int): Socket =
        fix(delegate.createSocket(host, port))
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        fix(delegate.createSocket(address, port, localAddress, localPort))
}
