// Stand-in for the phone's ADB daemon (wireless debugging), the device AbsAdbConnectionManager talks to.
package io.github.muntashirakon.adb;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on loopback, on a pairing port and a connect port the system picks. Pairing with the
 * code it was started with authorizes the client's certificate; connect accepts only an
 * authorized key that signs the daemon's nonce. It answers "shell:" as the shell user (uid 2000)
 * would, running the one command it knows ("id -u") and the exit-status wrapper around it, and
 * "tcpip:" with the restart line; every service opened is recorded in services.
 */
public class AdbDaemon implements Closeable {
    private static final Pattern WRAPPED = Pattern.compile("\\((.*)\\); (\\w+)=\\$\\?; printf '([^']*)' \"\\$\\2\"", Pattern.DOTALL);
    private final String pairingCode;
    private final ServerSocket pairing;
    private final ServerSocket connect;
    private final Set<PublicKey> authorized = ConcurrentHashMap.newKeySet();
    private final Map<String, Socket> sessions = new ConcurrentHashMap<>();
    public final List<String> pairedDevices = new ArrayList<>();
    public final List<String> services = new ArrayList<>();

    public AdbDaemon(String pairingCode) throws IOException {
        this.pairingCode = pairingCode;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        pairing = new ServerSocket(0, 8, loopback);
        connect = new ServerSocket(0, 8, loopback);
        serve(pairing, this::pair);
        serve(connect, this::connection);
    }

    public int pairingPort() {
        return pairing.getLocalPort();
    }

    public int connectPort() {
        return connect.getLocalPort();
    }

    private interface Handler {
        void handle(Socket socket, DataInputStream in, DataOutputStream out) throws Exception;
    }

    private void serve(ServerSocket server, Handler handler) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> {
                        try {
                            handler.handle(socket, new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
                        } catch (Exception ignored) {
                        } finally {
                            close(socket);
                        }
                    }, "adbd-worker");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException ignored) {
                }
            }
        }, "adbd-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Real wireless-debugging pairing runs SPAKE2 over TLS, so the code itself never crosses the
     * wire; here the code is sent as a plain writeUTF string and compared character for character.
     */
    private void pair(Socket socket, DataInputStream in, DataOutputStream out) throws Exception {
        if (!"PAIR".equals(in.readUTF())) return;
        boolean match = pairingCode.equals(in.readUTF());
        String device = in.readUTF();
        byte[] certificate = Base64.getDecoder().decode(in.readUTF());
        if (match) {
            authorized.add(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey());
            synchronized (pairedDevices) { pairedDevices.add(device); }
        }
        out.writeUTF(match ? "OK" : "FAIL");
    }

    private void connection(Socket socket, DataInputStream in, DataOutputStream out) throws Exception {
        String command = in.readUTF();
        if ("OPEN".equals(command)) {
            open(in, out);
            return;
        }
        if (!"CNXN".equals(command)) return;
        PublicKey key = CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(in.readUTF()))).getPublicKey();
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        out.writeUTF("AUTH");
        out.writeUTF(Base64.getEncoder().encodeToString(nonce));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(nonce);
        if (!authorized.contains(key) || !signature.verify(Base64.getDecoder().decode(in.readUTF()))) {
            out.writeUTF("FAIL");
            return;
        }
        String session = Long.toHexString(new SecureRandom().nextLong());
        sessions.put(session, socket);
        out.writeUTF("OK");
        out.writeUTF(session);
        // The session lasts until the client closes its control socket.
        try {
            while (in.read() >= 0) { }
        } finally {
            sessions.remove(session);
            close(socket);
        }
    }

    private void open(DataInputStream in, DataOutputStream out) throws IOException {
        String session = in.readUTF();
        String service = in.readUTF();
        if (!sessions.containsKey(session)) {
            out.writeUTF("FAIL");
            return;
        }
        synchronized (services) { services.add(service); }
        String reply;
        // Real adbd restarts itself to listen on the new TCP port after tcpip:, dropping its open
        // connections; this daemon only sends the restart line and leaves the session and its
        // sockets open.
        if (service.startsWith("shell:")) reply = shell(service.substring(6));
        else if (service.startsWith("tcpip:")) reply = "restarting in TCP mode port: " + Integer.parseInt(service.substring(6)) + "\n";
        else {
            out.writeUTF("FAIL");
            return;
        }
        out.writeUTF("OKAY");
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Runs "(command); rc=$?; printf 'template' "$rc"" or a bare command. */
    private static String shell(String line) {
        Matcher wrapped = WRAPPED.matcher(line);
        if (!wrapped.matches()) return run(line, new int[1]);
        int[] status = new int[1];
        String output = run(wrapped.group(1), status);
        return output + wrapped.group(3).replace("\\n", "\n").replace("%s", String.valueOf(status[0]));
    }

    private static String run(String command, int[] status) {
        // Where a real shell runs whatever it is given, any command other than id -u (compared
        // after trimming surrounding spaces) gets exit status 127 and sh's not-found line here,
        // even commands a phone's shell would run.
        if (command.trim().equals("id -u")) return "2000\n";
        status[0] = 127;
        return "/system/bin/sh: " + command.trim() + ": inaccessible or not found\n";
    }

    @Override
    public void close() throws IOException {
        pairing.close();
        connect.close();
        for (Socket socket : sessions.values()) close(socket);
        sessions.clear();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
