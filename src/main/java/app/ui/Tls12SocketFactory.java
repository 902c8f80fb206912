/*
 * Wraps another SSLSocketFactory so that each socket made through any of its five createSocket
 * overloads passes through enableTls12 before it is returned. enableTls12 adds TLS 1.2 to the
 * protocols the socket already has enabled. Cipher suite queries go to the delegate unchanged.
 */
package app.ui;

import okhttp3.TlsVersion;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory extends SSLSocketFactory {

    public final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the same socket object it was given. Plain sockets, and SSL sockets reporting null
     * enabled protocols, pass through with no change.
     */
    public final Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            String[] protocols = sslSocket.getEnabledProtocols();
            if (protocols != null) {
                // Going through a set means TLS 1.2 appears only once, even when it was already
                // enabled. The order of the resulting protocol array is whatever the HashSet
                // yields.
                Set<String> set = new HashSet<>(Arrays.asList(protocols));
                set.add(TlsVersion.TLS_1_2.javaName());
                sslSocket.setEnabledProtocols(set.toArray(new String[0]));
            }
        }
        return socket;
    }

    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
