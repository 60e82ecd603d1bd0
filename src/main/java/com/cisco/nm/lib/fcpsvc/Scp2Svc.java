/*
 * Implements an scp client that runs the remote scp program over a connected SSH2 session. copyTo
 * starts a remote receiver with "scp -t" and sends each local stream as a "C" header line, its
 * bytes and a zero byte, calling checkResponse after each step to wait for the remote's status
 * byte. copyFrom starts a remote sender with "scp -f" and turns the remote's "C" lines and content
 * into local output streams, acknowledging each step with a zero byte. main parses the command
 * line, picks the copy direction, opens a socket and a session through FcpSvcFactory, copies, then
 * closes.
 */
package com.cisco.nm.lib.fcpsvc;

import com.cisco.nm.dice.Env;
import com.cisco.nm.lib.cmdsvc.Platform;
import com.cisco.nm.lib.cmdsvc.SSH2Session;
import com.cisco.nm.lib.cmdsvc.ssh2.Channel;
import com.cisco.nm.lib.cmdsvc.ssh2.MsgChan;
import com.cisco.nm.lib.cmdsvc.ssh2.MsgChanReq;
import com.cisco.nm.lib.cmdsvc.ssh2.MsgChanReq_Exec;
import com.cisco.nm.lib.cmdsvc.ssh2.MsgChan_Data;
import com.cisco.nm.lib.cmdsvc.ssh2.MsgChan_ExtendedData;
import com.cisco.nm.util.CredentialedHostname;
import com.cisco.nm.util.Log;
import com.cisco.nm.util.Str;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;


/**
 ****************************************************************************************
 * Implementation of scp(1) V2 client.
 ****************************************************************************************
 */
public class Scp2Svc
        implements FcpSvcIf
{

    /**
     * Opened once by the constructor and shared by every copy, each of which opens its own channel
     * on it; close() releases it.
     */
    private SSH2Session        _session;
    /**
     * Single zero byte used as the scp "ok" acknowledgement and as the end-of-content marker.
     */
    private static final byte[] ZERO = { 0 };

    /**
     * Any connect failure is rethrown as an unchecked RuntimeException, so a constructed instance
     * always holds a session on which connect has returned.
     */
    Scp2Svc(
            Socket socket,
            String username,
            String password)
    {

        try {
            _session = new SSH2Session();
            _session.connect(socket, username, password, Platform.UNKNOWN);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Loops until a data message with non-null content arrives: empty content or a zero first byte
     * returns, while a nonzero first byte throws FcpSvcException with the trimmed text. Extended
     * data, channel requests and null reads are passed over and the loop reads again. Any other
     * message type raises IOException.
     */
    public static void checkResponse(Channel channel)
            throws Exception
    {

        while (true) {
            MsgChan rsp = channel.read(60000);
            if (rsp instanceof MsgChan_Data) {
                MsgChan_Data drsp = (MsgChan_Data)rsp;
                if (drsp._data != null) {
                    String data = drsp._data.toString().trim();
                    if (drsp._data.value().length > 0 && drsp._data.value()[0] != 0) {
                        throw new FcpSvcException(data);
                    }
                    return;
                }
            }
            else
                if (rsp instanceof MsgChan_ExtendedData) {
                    MsgChan_ExtendedData xrsp = (MsgChan_ExtendedData) rsp;
                    if (xrsp._data != null) {
                        String data = xrsp._data.toString().trim();
                    }
                }
                else
                    if (rsp instanceof MsgChanReq) {
                        continue;
                    }
                    else if (rsp == null) {
                        continue;
                    }
                    else {
                        throw new IOException("unknown response " + rsp);
                    }
        }
    }

    public void copyTo(CopyToElem elem)
            throws Exception
    {

        FcpInputStream[] inps = elem.getStreams();
        // Each element gets a fresh channel, so the remote scp process lives only for that
        // element's streams.
        Channel channel = _session.openChannel();
        String execReq = "scp -v -B ";
        // More than one stream adds -d, which makes the remote require the target path to be a
        // directory.
        if (inps.length > 1) {
            execReq += "-d ";
        }
        execReq += "-t " + elem._remotePath;
        if (!channel.request(new MsgChanReq_Exec(null, execReq))) {
            throw new FcpSvcException("Unable to send \"" + execReq + "\"");
        }
        // The remote sends a status byte before it accepts the first header, so this must come
        // before any header is written.
        checkResponse(channel);

        byte[] buf = new byte[4096];

        // for each input stream
        for (int i = 0; i < inps.length; i++) {
            FcpInputStream inp = inps[i];
            inp._status = CopyStatus.COPYING;

            // create header and send
            String header = "C" + inp._fileMode + " " + inp._size + " " + inp._name + "\n";
            channel.sendData(header.getBytes());
            checkResponse(channel);

            // copy data and send
            int n;
            // Copies in 4096-byte chunks until read signals end of stream with a negative count.
            while (true) {
                n = inp.read(buf);
                if (n < 0)
                    break;
                channel.sendData(buf, 0, n);
            }

            // send null and check response
            channel.sendData(ZERO);
            checkResponse(channel);

            // Status becomes DONE only after the remote has acknowledged the content; an exception
            // leaves it at COPYING.
            inp.close();
            inp._status = CopyStatus.DONE;
        }

        channel.close();

    }

    /**
     * Elements are copied one after another; the first exception stops the rest.
     */
    public void copyTo(CopyToElem[] elems)
            throws Exception
    {

        for (int i = 0; i < elems.length; i++)
            copyTo(elems[i]);

    }

    /**
     * A zero byte is sent after the exec request to tell the remote sender to start. Each pass of
     * the loop reads one message for the current stream; "T" lines, extended data and null reads
     * step i back so the same stream is tried again.
     */
    public void copyFrom(CopyFromElem elem)
            throws Exception
    {

        Channel channel = _session.openChannel();
        String execReq = "scp -B -f " + elem._remotePath;
        if (!channel.request(new MsgChanReq_Exec(null, execReq))) {
            throw new FcpSvcException("Unable to send \"" + execReq + "\"");
        }
        channel.sendData(ZERO);
        FcpOutputStream[] outs = elem.getStreams();
        for (int i = 0; i < outs.length; i++) {
            FcpOutputStream out = outs[i];
            out._status = CopyStatus.COPYING;
            MsgChan rsp = channel.read(0);
            if (rsp instanceof MsgChan_Data) {
                String line = ((MsgChan_Data) rsp)._data.toString().trim();
                // Only the last line of a message counts, e.g. "Sending file modes\nC0644 12
                // a.txt" becomes "C0644 12 a.txt".
                String[] lines = line.split("\r?\n");
                line = lines[lines.length - 1];
                if (line.startsWith("T")) {
                    StringTokenizer st = new StringTokenizer(line.substring(1));
                    // A time line looks like "T<mtime> 0 <atime> 0"; the second token is skipped,
                    // seconds are scaled to milliseconds, and a zero acknowledges the line.
                    long mtime = Long.parseLong(st.nextToken()) * 1000L;
                    st.nextToken();
                    long atime = Long.parseLong(st.nextToken()) * 1000L;
                    channel.sendData(ZERO);
                    --i;
                    continue;
                }
                else if (line.startsWith("C")) {
                    StringTokenizer st = new StringTokenizer(line.substring(1));
                    out._fileMode = st.nextToken();
                    out._size = Long.parseLong(st.nextToken());
                    // nextToken("") changes the delimiter set to empty, so it returns the whole
                    // rest, e.g. " my file.txt", trimmed to "my file.txt" with inner spaces kept.
                    out._name = st.nextToken("").trim();
                    // Acknowledging the header makes the remote start sending the content.
                    channel.sendData(ZERO);
                    while (true) {
                        rsp = channel.read(0);
                        if (rsp instanceof MsgChan_Data) {
                            byte[] data = ((MsgChan_Data) rsp)._data.value();
                            // Content is followed by one zero status byte. Example: size 12,
                            // out._count 10, a 3-byte message writes 2 bytes and requires data[2]
                            // to be 0. When out._count already equals size, a lone 1-byte message
                            // holding 0 ends the loop. Any further surplus byte is an error.
                            if (out._count + data.length > out._size) {
                                int len = (int)(out._size - out._count);
                                out.write(data, 0, len);
                                if (len + 1 == data.length) {
                                    if (data[len] != 0) {
                                        throw new FcpSvcException("stream for " + elem._remotePath + " not zero-terminated");
                                    }
                                    break;
                                }
                                else {
                                    throw new FcpSvcException("stream for " + elem._remotePath + " too long");
                                }
                            }
                            // Messages that are not data are ignored, and this loop keeps reading.
                            out.write(data);
                        }
                    }
                    // This zero acknowledges the finished file so the remote moves to its next
                    // line.
                    channel.sendData(ZERO);
                    out.close();
                    continue;
                }
                else {
                    // Any line other than "T" or "C", such as remote error text, ends the copy
                    // with that text as the message.
                    throw new FcpSvcException(line);
                }
            }
            else if (rsp instanceof MsgChan_ExtendedData) {
                MsgChan_ExtendedData xrsp = (MsgChan_ExtendedData) rsp;
                if (xrsp._data != null) {
                    String data = xrsp._data.toString().trim();
                }
                // read again for the same stream
                --i;
                continue;
            }
            else if (rsp == null) {
                // read again for the same stream
                --i;
            }
            else {
                throw new IOException("unknown response " + rsp);
            }
        }
    }

    /**
     * Elements are copied one after another; the first exception stops the rest.
     */
    public void copyFrom(CopyFromElem[] elems)
            throws Exception
    {

        for (int i = 0; i < elems.length; i++)
            copyFrom(elems[i]);

    }

    public void close()
    {

        // With no session there is nothing to release, so the call returns quietly.
        if (_session == null) {
            return;
        }
        try {
            _session.close();
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Prints both command forms and exits the JVM with status 0, so no caller code runs after it.
     */
    private static void usage()
    {

        System.out.println("usage: Scp2Svc <localfile> [<localfile>]... <username>:<password>@<hostname>[:<port>]/<remotedir>");
        System.out.println("       Scp2Svc <username>:<password>@<hostname>/<remotefile> <localdir>");
        System.exit(0);

    }

    /**
     * The last argument is the remote target and everything before it is a local file. It is split
     * at its first '/': "u:pw@host:2222/tmp/dir" gives credentials "u:pw@host:2222" and remote
     * path "tmp/dir".
     */
    private static void copyTo(String args[])
            throws Exception
    {

        // <remotedir>
        String arg = args[args.length - 1];
        // Clearing the slot lets the file loop below skip the target argument.
        args[args.length - 1] = null;
        int p;
        if ((p = arg.indexOf('/')) < 0) {
            usage();
        }
        String remoteDir = arg.substring(p + 1);

        // <username>:<password>@<hostname>[:<port>]
        CredentialedHostname chn = new CredentialedHostname(arg.substring(0, p));
        System.out.print(chn.toAscii());
        if (chn._username == null || chn._loginpw == null) {
            usage();
        }

        // output
        System.out.println("remote    = " + Str.quoted(remoteDir));
        CopyToElem elem = new CopyToElem(remoteDir);
        for (int i = 0; i < args.length; i++) {
            String fn = args[i];
            if (fn == null) {
                continue;
            }
            File f = new File(fn);
            // Arguments that are not regular files, such as directories or missing paths, are
            // skipped without a message.
            if (f.isFile()) {
                System.out.println("localfile = " + f.getCanonicalPath());
                elem.add(new FcpInputStream(f));
            }
        }
        System.out.println();

        Log.println("creating FcpSvc...");
        // The port defaults to 22, and the protocol is Env.protocol or "scp" when that is unset.
        FcpSvcIf fs = FcpSvcFactory.createSession(new Socket(chn._hostname, chn.getPort(22)), chn._username, chn._loginpw,
                                                  Env.protocol == null ? "scp" : Env.protocol);
        Log.println("--> " + fs);

        Log.println("copying...");
        fs.copyTo(elem);

        Log.println("closing...");
        fs.close();
        Log.println("done.");

    }

    private static void copyFrom(String args[])
            throws Exception
    {

        // Exactly two arguments are allowed: the remote source and a local path.
        if (args.length != 2) {
            usage();
        }
        File localdir = new File(args[args.length - 1]);

        // <username>:<password>@<hostname>/<filename>
        CredentialedHostname chn = new CredentialedHostname(args[0]);
        // A leading slash is stripped, so the remote path is sent as given without it.
        if (chn._filename != null && chn._filename.startsWith("/")) {
            chn._filename = chn._filename.substring(1);
        }
        System.out.print(chn.toAscii());
        if (chn._username == null || chn._loginpw == null || chn._filename == null) {
            usage();
        }

        // output
        File target = localdir.isDirectory() ? new File(localdir, new File(chn._filename).getName()) : localdir;
        System.out.println("local     = " + target.getCanonicalPath());
        // The local file is opened, and truncated if it exists, before any connection is made.
        CopyFromElem elem = new CopyFromElem(new FcpOutputStream(new FileOutputStream(target)), chn._filename);
        System.out.println();

        Log.println("creating FcpSvc...");
        FcpSvcIf fs = FcpSvcFactory.createSession(new Socket(chn._hostname, chn.getPort(22)), chn._username, chn._loginpw,
                                                  Env.protocol == null ? "scp" : Env.protocol);
        Log.println("--> " + fs);

        Log.println("copying...");
        fs.copyFrom(elem);

        Log.println("closing...");
        fs.close();
        Log.println("done.");

    }

    public static void main(String args[])
    {

        if (Env.printUsage) {
            usage();
        }
        try {
            if (args.length < 2) {
                usage();
            }
            String s = args[0];
            // A first argument holding both ':' and '@' is taken to be the remote source, which
            // means a download; otherwise it is an upload.
            if (s.indexOf(':') > -1 && s.indexOf('@') > -1) {
                copyFrom(args);
            }
            else {
                copyTo(args);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        System.exit(0);

    }

}
