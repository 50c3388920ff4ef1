// Stand-in for the libadb-android library's AbsAdbConnectionManager (io.github.muntashirakon.adb), which no registry here serves.
package io.github.muntashirakon.adb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Client for the daemon stand-in (AdbDaemon), speaking its own small protocol of writeUTF fields
 * over TCP: the pairing port takes the pairing code with this client's certificate; the connect
 * port checks the certificate was paired and that this client signs its nonce with the matching
 * key, then hands out a session; each stream is a new socket that opens a service in that session.
 */
public abstract class AbsAdbConnectionManager {
    private int api;
    private int timeoutMillis;
    private String host;
    private int port;
    private volatile Socket control;
    private String session;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public void setApi(int api) {
        this.api = api;
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        timeoutMillis = (int) unit.toMillis(timeout);
    }

    /** Pairing needs Android 11 (API 30). Returns false when the daemon refuses the code. */
    public boolean pair(String host, int port, String pairingCode) throws Exception {
        if (api < 30) throw new IllegalStateException("Pairing needs API 30, set " + api);
        try (Socket socket = open(host, port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF("PAIR");
            out.writeUTF(pairingCode);
            out.writeUTF(getDeviceName());
            out.writeUTF(encode(getCertificate().getEncoded()));
            return "OK".equals(new DataInputStream(socket.getInputStream()).readUTF());
        }
    }

    /** Returns false when the daemon refuses this client, for instance because it was never paired. */
    public synchronized boolean connect(String host, int port) throws Exception {
        if (isConnected()) return true;
        Socket socket = open(host, port);
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.writeUTF("CNXN");
            out.writeUTF(encode(getCertificate().getEncoded()));
            if (!"AUTH".equals(in.readUTF())) return close(socket);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(getPrivateKey());
            signature.update(Base64.getDecoder().decode(in.readUTF()));
            out.writeUTF(encode(signature.sign()));
            if (!"OK".equals(in.readUTF())) return close(socket);
            session = in.readUTF();
            this.host = host;
            this.port = port;
            control = socket;
            socket.setSoTimeout(0);
            // The daemon closes the control socket when it drops the session.
            Thread watcher = new Thread(() -> {
                try {
                    while (in.read() >= 0) { }
                } catch (IOException ignored) {
                }
                close(socket);
            }, "adb-control");
            watcher.setDaemon(true);
            watcher.start();
            return true;
        } catch (Exception e) {
            close(socket);
            throw e;
        }
    }

    public boolean isConnected() {
        Socket socket = control;
        return socket != null && !socket.isClosed();
    }

    /** Opens a service such as "shell:id -u" or "tcpip:5555"; its output is read from the stream. */
    public AdbStream openStream(String service) throws IOException {
        if (!isConnected()) throw new IOException("Not connected");
        Socket socket = open(host, port);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        out.writeUTF("OPEN");
        out.writeUTF(session);
        out.writeUTF(service);
        if (!"OKAY".equals(in.readUTF())) {
            close(socket);
            throw new IOException("Service refused: " + service);
        }
        socket.setSoTimeout(0);
        return new AdbStream(socket, in);
    }

    public synchronized void disconnect() {
        Socket socket = control;
        control = null;
        session = null;
        if (socket != null) close(socket);
    }

    private Socket open(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    private static boolean close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        return false;
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
