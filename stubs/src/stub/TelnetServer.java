package stub;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Stand-in for a Cisco device's telnet service, for tests: listens on
 * 127.0.0.1, asks for the login and runs the stand-in CLI on each
 * connection. It negotiates no options: the client's IAC sequences are
 * read and dropped.
 */
public class TelnetServer extends Listener {
    private final Cli.Options opts;

    /** Starts listening; port 0 takes a free port (see port()). */
    public TelnetServer(int port, Cli.Options opts) throws IOException {
        super(port);
        this.opts = opts;
        start("telnet");
    }

    void serve(Socket s) throws IOException {
        new Cli(opts, new CommandsOnly(s.getInputStream()), s.getOutputStream()).serve();
    }

    /** The client's bytes without telnet commands (IAC IAC stays one 255). */
    static class CommandsOnly extends FilterInputStream {
        CommandsOnly(InputStream in) {
            super(in);
        }

        public int read() throws IOException {
            int c;
            while ((c = in.read()) == 255) {
                int cmd = in.read();
                if (cmd == 255 || cmd == -1)
                    return cmd;
                if (cmd >= 251 && cmd <= 254)
                    in.read();
                else if (cmd == 250)
                    while ((c = in.read()) != -1 && !(c == 255 && in.read() == 240))
                        ;
            }
            return c;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            int c = read();
            if (c == -1)
                return -1;
            b[off] = (byte) c;
            return 1;
        }
    }
}
