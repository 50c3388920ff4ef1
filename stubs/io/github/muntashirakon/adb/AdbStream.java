// Stand-in for the libadb-android library's AdbStream (io.github.muntashirakon.adb), which no registry here serves.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/** One service opened on the daemon; its socket carries the service's output until the daemon closes it. */
public class AdbStream implements Closeable {
    private final Socket socket;
    private final InputStream input;

    AdbStream(Socket socket, InputStream input) {
        this.socket = socket;
        this.input = input;
    }

    public InputStream openInputStream() {
        return input;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
