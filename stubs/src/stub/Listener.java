package stub;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The listening side of the stand-ins (for tests): 127.0.0.1 only, one thread a connection. */
abstract class Listener implements Closeable {
    private final ServerSocket server;

    /** Listens on the port; 0 takes a free port (see port()). */
    Listener(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Serves one connection; the socket is closed after. */
    abstract void serve(Socket s) throws IOException;

    /** Starts accepting, once the subclass is ready to serve. */
    void start(String name) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread session = new Thread(() -> {
                        try (s) {
                            serve(s);
                        } catch (IOException e) {
                            // the client went away
                        }
                    }, name + "-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }
}
