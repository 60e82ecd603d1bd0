package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for an rsh daemon (rshd) that runs rcp only, for tests: listens on
 * 127.0.0.1, reads the four NUL-terminated strings of the rsh handshake (stderr
 * port, local user, remote user, command) and answers 0 for the remote user it
 * is given, 1 and a message line otherwise. It then runs "rcp -t PATH" (sink,
 * PATH a file or a directory) or "rcp -f PATH" (source, one file) over the
 * directory it serves. No password, no stderr connection, no -r or -p.
 */
public class RshServer extends Listener {
    private final Path dir;
    private final String user;

    /** Starts listening; port 0 takes a free port (see port()). */
    public RshServer(int port, Path dir, String user) throws IOException {
        super(port);
        this.dir = dir;
        this.user = user;
        start("rshd");
    }

    void serve(Socket s) throws IOException {
        serve(new BufferedInputStream(s.getInputStream()), s.getOutputStream(), dir, user);
    }

    private static void serve(InputStream in, OutputStream out, Path dir, String user) throws IOException {
        String[] h = { read(in, 0), read(in, 0), read(in, 0), read(in, 0) };
        if (h[3] == null || !h[2].equals(user)) {
            out.write("\001Permission denied.\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        out.write(0);
        String[] cmd = h[3].split(" ", 3);
        Path p = dir.resolve(cmd.length < 3 ? "" : cmd[2].replaceFirst("^/+", ""));
        if (cmd.length == 3 && cmd[1].equals("-t")) {
            out.write(0);
            for (String c; (c = read(in, '\n')) != null && c.startsWith("C"); out.write(0)) {
                String[] f = c.split(" ", 3);
                Path target = Files.isDirectory(p) ? p.resolve(f[2]) : p;
                out.write(0);
                try (OutputStream o = Files.newOutputStream(target)) {
                    o.write(in.readNBytes(Integer.parseInt(f[1])));
                }
                in.read();
            }
        } else if (cmd.length == 3 && cmd[1].equals("-f")) {
            in.read();
            if (!Files.isRegularFile(p)) {
                out.write(("\001rcp: " + cmd[2] + ": No such file or directory\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            byte[] data = Files.readAllBytes(p);
            out.write(("C0644 " + data.length + " " + p.getFileName() + "\n").getBytes(StandardCharsets.ISO_8859_1));
            in.read();
            out.write(data);
            out.write(0);
            in.read();
        } else {
            out.write(("\001rcp: unknown command " + h[3] + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** The bytes up to the terminator; null at the end of input. */
    private static String read(InputStream in, int end) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != end; b.write(c))
            if (c == -1)
                return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }
}
