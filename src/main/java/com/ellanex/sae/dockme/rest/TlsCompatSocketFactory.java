/*
 * Delegates every socket creation to a wrapped factory, then adds TLSv1.2 and TLSv1.3 to the new
 * socket's enabled protocols where the socket reports them as supported. Cipher-suite queries pass
 * straight through to the wrapped factory, so only protocol selection changes.
 */
package com.ellanex.sae.dockme.rest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory so that every socket it makes has TLS 1.2 and 1.3 enabled where the
 * platform supports them, as older Android versions leave them off.
 */
public class TlsCompatSocketFactory extends SSLSocketFactory {
    private static final String[] MODERN_PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    private final SSLSocketFactory mBase;

    public TlsCompatSocketFactory(SSLSocketFactory base) {
        mBase = base;
    }

    /**
     * Only SSLSockets are touched. The existing enabled list is kept, and each modern protocol is
     * appended when it is supported and not yet enabled, so nothing is removed. For example,
     * enabled [TLSv1, TLSv1.1] with TLSv1.2 supported but not TLSv1.3 becomes [TLSv1, TLSv1.1,
     * TLSv1.2].
     */
    private Socket enableModernTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : MODERN_PROTOCOLS) {
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mBase.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mBase.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableModernTls(mBase.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableModernTls(mBase.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableModernTls(mBase.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableModernTls(mBase.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableModernTls(mBase.createSocket(address, port, localAddress, localPort));
    }
}
