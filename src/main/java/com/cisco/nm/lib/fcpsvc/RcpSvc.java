/*
 * Copies files to and from a remote host using the rcp protocol, either by speaking it directly
 * over a socket to the remote shell service or, when the exec flag is set, by running an external
 * rcp program. copyTo and copyFrom each open a connection and send an rshd-style request: a zero
 * byte, then local user, remote user and an "rcp -t" or "rcp -f" command, each NUL-terminated.
 * They then exchange per-file "C<mode> <size> <name>" headers, raw data and zero-byte
 * acknowledgements, and close the connection in a finally block. The socket and its two streams
 * are instance fields shared by the private read, write and expect helpers, which is why the copy
 * methods are synchronized. main is a command-line front end that parses a user@host:path argument
 * and copies one file over port 514 from a reserved local port.
 */
package com.cisco.nm.lib.fcpsvc;

import com.cisco.nm.lib.cmdsvc.Env;
import com.cisco.nm.lib.cmdsvc.common.LogWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements the file copy protocol using RCP facilities. A client can 
 * copy remote files using RCP.
 *
 */
public class RcpSvc implements FcpSvcIf {

    private LogWrapper _log;
    /**
     * Connection for the current copy, set by the first constructor or by openConnection;
     * closeConnection resets it to null after every copy.
     */
    private Socket _socket;
    /**
     * Streams of _socket, fetched in openConnection and used by every read, write and expect
     * helper; null between copies.
     */
    private InputStream _in;
    private OutputStream _out;
    private InetAddress _remoteAddress;
    private int _remotePort;
    /**
     * Milliseconds; used as the read timeout on privileged sockets and passed to the cwrcp helper
     * in whole seconds. The first constructor leaves it at 0.
     */
    private int _timeout;
    /**
     * True only from the second constructor; makes openConnection bind a reserved local port.
     */
    private boolean _privileged;
    /**
     * When true, both copy directions run an external rcp process instead of using the socket
     * protocol.
     */
    private boolean _exec;
    private String _localUser;
    private String _remoteUser;
    /**
     * Install root searched for bin/cwrcp in spawnRcp; null skips that search and uses the system
     * rcp.
     */
    private String _nmsroot;

    /**
     * Zero byte used both as the opening marker of a request and as the success acknowledgement in
     * each direction.
     */
    private static final byte OK = 0;
    private static final String RCP_PATH = "/usr/bin/rcp";

    /**
     * Chunk size for file data in both directions; public and non-final, so callers can change it
     * before a copy.
     */
    public int BUF_SIZE = 2048;
    /**
     * Highest reserved port number; openPrivilegedSocket tries local ports from here down to 1.
     */
    public final static int IPPORT_RESERVED = 1023;

    /**
     *  Constructor for the RCP client.
     */
    public RcpSvc(Socket socket,
                  String localUser,
                  String remoteUser)
    {
        // Reuses an already connected socket for the first copy; address and port are kept so that
        // later copies, which find _socket reset to null, can reconnect with a plain socket.
        _socket = socket;
        _remoteAddress = socket.getInetAddress();
        _remotePort = socket.getPort();
        _localUser = localUser;
        _remoteUser = remoteUser;
        _nmsroot = null;
        _privileged = false;
        _exec = false;

        _log = LogWrapper.instance(this);
    }

    /**
     *  Constructor for another flavor of the RCP client.
     */
    public RcpSvc(InetAddress remoteAddress, int remotePort,
                  String localUser, String remoteUser, int timeout, boolean exec,
                  String nmsroot)
    {
        _socket = null;
        _remoteAddress = remoteAddress;
        _remotePort =  remotePort;
        _remoteUser = remoteUser; 
        _localUser = localUser;
        _timeout = timeout;
        // This flavor always connects from a reserved local port unless exec is set; _socket stays
        // null until openConnection.
        _privileged = true;
        _exec = exec;
        _nmsroot = nmsroot;

        _log = LogWrapper.instance(this);
    }

    /** Implementation of the FcpSvcIf copyTo method 
        @see com.cisco.nm.lib.fcpsvc.FcpSvcIf#copyTo
    */
    public synchronized void copyTo(CopyToElem elem)
        throws Exception
    {
        FcpInputStream in;
        String fileInfo;
        String authCmd;
        String remoteCmd;
        byte [] dataBuf;
        int count;
        int i;

        // Exec mode hands the copy to spawnRcp with a user@address:path target built from the
        // numeric remote address; only the two paths of elem are used.
        if (_exec) {
            spawnRcp(elem._localPath,
                     _remoteUser + "@" + _remoteAddress.getHostAddress() +
                     ":" + elem._remotePath);
            return;
        }

        try {
            // The zero byte written before this request acts as an empty, NUL-terminated stderr
            // port field, so no second error connection is set up.
            authCmd = _localUser + "\0" +
                _remoteUser + "\0";
            remoteCmd = "rcp -t ";

            if (Env._trace) {
                _log.trace("In Rcp.copyTo().");
            }

            openConnection();

            write(OK);

            remoteCmd += elem._remotePath;

            if (Env._dbg) {
                _log.debug("Sending the command : " + remoteCmd);
            }

            write(authCmd + remoteCmd + "\0");

            // Two acknowledgements are needed: the first from the remote shell service accepting
            // the request, the second from the remote rcp -t sink saying it is ready to receive.
            expect(OK);
            expect(OK);

            // Every stream in elem goes over this one connection to the same remote path, each
            // announced by its own header.
            for (i = 0; i < elem.size(); i ++) {
                in = elem.getStream(i);
                // Header example: mode 0644, size 12, name a.txt gives "C0644 12 a.txt\n"; the
                // sink answers with a zero byte, or an error line that expect turns into an
                // exception.
                fileInfo = "C" + in._fileMode + " " + in._size + " " + in._name + "\n";
                
                if (Env._dbg) {
                    _log.debug("Sending the file info : " + fileInfo);
                }
                    
                write(fileInfo);
                
                expect(OK);
                
                dataBuf = new byte[BUF_SIZE];
                
                // Sends chunks of up to BUF_SIZE bytes until the stream returns end of data or its
                // status is DONE; the status is checked before each read.
                while (!in._status.equals(CopyStatus.DONE) &&
                       (count = in.read(dataBuf)) != -1)
                      {
                          if (Env._dbg) {
                              _log.debug("Sending  " + count + " bytes of file data to remote host");
                          }
                          
                          write(dataBuf, 0, count);
                      }
                
                // A zero byte after the data marks the file as complete, and the sink's zero byte
                // confirms it was written.
                write(OK);
                expect(OK);
                
                if (Env._dbg) {
                    _log.debug("Successfully copied to remote file " + elem._remotePath);
                }
            }
        } finally {
            // Runs on success and on any exception, so no socket is left open; a socket passed to
            // the first constructor is closed after the first copy.
            closeConnection();
        }
    }

    /** Implementation of the FcpSvcIf copyTo method 
	@see com.cisco.nm.lib.fcpsvc.FcpSvcIf#copyTo
    */
    public void copyTo(CopyToElem [] elems)
        throws Exception
    {
        int i;
        
        // Each element gets its own connection and handshake; the first exception stops the loop
        // and leaves later elements uncopied.
        for (i = 0; i < elems.length; i ++) {
            copyTo(elems[i]);
        }
    }

    /** Implementation of the FcpSvcIf copyFrom method 
	@see com.cisco.nm.lib.fcpsvc.FcpSvcIf#copyFrom
    */
    public synchronized void copyFrom(CopyFromElem elem)
        throws Exception
    {
        FcpOutputStream out;
        StringTokenizer fileInfoTokenizer;
        long fileSize;
        long numToRead;
        int count;
        String authCmd;
        String remoteCmd;
        String fileInfo;
        String fileModeStr;
        String fileNameStr;
        String fileSizeStr;
        byte [] dataBuf;
        int i;

        if (_exec) {
            // Same as in copyTo with source and destination swapped: the remote path is the source
            // here.
            spawnRcp(_remoteUser + "@" + _remoteAddress.getHostAddress() +
                     ":" + elem._remotePath,
                     elem._localPath);
            return;
        }

        try {
            authCmd = _localUser + "\0" +
                _remoteUser + "\0";
            remoteCmd = "rcp -f ";

            if (Env._trace) {
                _log.trace("In Rcp.copyFrom()");
            }
            
            // An empty element returns before any connection is made; the finally block still runs
            // closeConnection, which closes a socket handed to the first constructor.
            if (elem.size() == 0) {
                return;
            }
            
            openConnection();
            
            write(OK);
            
            remoteCmd += elem._remotePath;
            
            if (Env._dbg) {
                _log.debug("Sending the command : " + remoteCmd);
            }
            
            write(authCmd + remoteCmd + "\0");
            
            // Only the shell service's acknowledgement is awaited here; the rcp -f source sends
            // nothing until it receives the zero byte written at the top of the loop.
            expect(OK);
            
            for (i = 0; i < elem.size(); i ++) {
                // Each zero byte asks the source for its next header line.
                write(OK);
                
                fileInfo = readLine();
                if (fileInfo == null) {
                    throw new Exception("Connection closed by remote host.");
                }
                fileInfoTokenizer = new StringTokenizer(fileInfo);
                
                if (Env._dbg) {
                    _log.debug("Received file info : " + fileInfo);
                }
                
                // Accepted headers start with C and have at least three tokens; e.g. "C0644 1234
                // my file.txt" gives mode 0644, size 1234 and, because nextToken("") returns the
                // rest of the line, the name "my file.txt" with its space kept.
                if (fileInfo.startsWith("C") &&
                    fileInfoTokenizer.countTokens() >= 3)
                {
                    fileModeStr = fileInfoTokenizer.nextToken().substring(1);
                    fileSizeStr = fileInfoTokenizer.nextToken();
                    fileNameStr = fileInfoTokenizer.nextToken("").trim();
                    // A non-numeric size throws NumberFormatException out of the copy.
                    fileSize = Long.parseLong(fileSizeStr);
                    out = elem.getStream(i);
                    out._size = fileSize;
                    out._fileMode = fileModeStr;
                    // A zero-length file is marked DONE at once, so the data loop below is
                    // skipped.
                    out._status = (fileSize == 0) ? CopyStatus.DONE :
                        out._status;
                    
                    dataBuf = new byte[BUF_SIZE];
                    
                    // This zero byte tells the source to start sending the file data.
                    write(OK);
                    
                    // The loop ends only when out._status becomes DONE, which can change only
                    // inside out.write, so the output stream must count received bytes against
                    // _size.
                    while (out._status != CopyStatus.DONE) {
                        // Asks for at most the bytes still owed, capped at BUF_SIZE, so the
                        // source's trailing status byte is never read as data; e.g. size 5000 with
                        // 4096 received asks for 904, while 0 received asks for 2048.
                        if ((numToRead = out._size - out._count) > BUF_SIZE) {
                            numToRead = BUF_SIZE;
                        }
                        
                        count = read(dataBuf, 0, (int) numToRead);
                        if (count == -1) {
                            throw new Exception("Connection closed by remote host.");
                        }
                        
                        if (Env._dbg) {
                            _log.debug("Received " + count + " bytes of file data from remote host.");
                        }
                        
                        out.write(dataBuf, 0, count);
                    }
                    
                    out.flush();
                    
                    // The source sends a zero byte after the data; answering with another
                    // acknowledges the file.
                    expect(OK);
                    write(OK);
                    
                    if (Env._dbg) {
                        _log.debug("Successfully copied from remote file " + fileNameStr);
                    }
                } else {
                    if (Env._dbg) {
                        _log.debug("Aborting becase of improper file information.");
                    }
                    // Any other line aborts the copy; its text minus the first character becomes
                    // the exception message.
                    throw new Exception(fileInfo.substring(1));
                }
            }
        } finally {
            closeConnection();
        }
    }

    /**
     * Runs an external rcp with the given source and destination and waits for it to exit; text
     * the child writes to stderr becomes the exception message when the exit code is non-zero.
     */
    private synchronized void spawnRcp(String srcFile, String destFile)
        throws Exception
    {

        Runtime r = Runtime.getRuntime();
        int exitValue;
        String [] cmd = null;
        Process p = null;
        StringBuffer errBuf = new StringBuffer();
        char [] ec = new char[8192];
        InputStreamReader err = null;
        StringBuffer cmdStr;

        if (srcFile == null) {
            throw new Exception("Source filename is null.");
        }

        if (destFile == null) {
            throw new Exception("Destination filename is null.");
        }

        // First, check to see if "cwrcp" exists, and if so, use it
        if (_nmsroot != null) {
            File cwRcp = null;
            char fileSep = File.separatorChar;
            String rcpCmd = _nmsroot + fileSep + "bin" + fileSep + "cwrcp";
            cwRcp = new File(rcpCmd);
            // The cwrcp command line is path, -l local user, -t timeout in whole seconds, source,
            // destination; e.g. _timeout 10000 becomes "10", and 1500 truncates to "1".
            if (cwRcp.isFile()) {
                if (Env._dbg) {
                    _log.debug("spawnRcp(): " + rcpCmd + " exists");
                }
                cmd = new String[7];
                cmd[0] = rcpCmd;
                cmd[1] = "-l";
                cmd[2] = _localUser;
                cmd[3] = "-t";
                cmd[4] = String.valueOf(_timeout / 1000);
                cmd[5] = srcFile;
                cmd[6] = destFile;
            }
        }

        // Finally, use the rcp on the system
        if (cmd == null) {
            if (Env._dbg) {
                _log.debug("spawnRcp(): Using " + RCP_PATH + " for rcp");
            }
            // Used when _nmsroot is null or the cwrcp file is absent: the system rcp gets only the
            // two file arguments, so local user and timeout are not passed.
            cmd = new String[3];
            cmd[0] = RCP_PATH;
            cmd[1] = srcFile;
            cmd[2] = destFile;
        }

        if (Env._dbg) {
            // Joins the arguments with single spaces only for the log line; exec receives the
            // array itself, so no shell splitting or quoting applies.
            cmdStr = new StringBuffer();
            for (int i = 0; i < cmd.length; i++) {
                cmdStr.append(cmd[i]);
                if (i < (cmd.length - 1)) {
                    cmdStr.append(" ");
                }
            }
            _log.debug("spawnRcp(): Executing \"" + cmdStr.toString() + "\"");
        }
        
        p = r.exec(cmd);

        // Lots of threads aren't cheap
        // Here, we check for data on stderr
        // and just wait for the process to exit.
        
        try {
            err = new InputStreamReader(p.getErrorStream());
            
            // Single-threaded wait: poll for exit, draining stderr whenever it is ready and
            // otherwise sleeping one second.
            while (true) {
                int elen = 0;
                
                try {
                    // exitValue() will throw an exception if
                    // the process is still running
                    p.exitValue();
                    
                    // Done, break out of the loop
                    break;
                } catch (Exception stillRunning) {
                    // exitValue throws IllegalThreadStateException while the child is running,
                    // which lands in this catch block.
                    if (!err.ready()) {
                        // Nothing to read yet, wait a second
                        Thread.sleep(1000);
                    } else {
                        // Collect error output from the child process
                        elen = err.read(ec, 0, ec.length);
                        // -1 means stderr reached end of stream; the loop stops and waitFor below
                        // blocks until the child exits.
                        if (elen != -1) {
                            if (elen > 0) {
                                errBuf.append(new String(ec, 0, elen));
                            }
                        } else {
                            // treat this an irregular exit
                            break;
                        }
                    }
                }
            }

            if (p != null) {
                // waitFor returns the exit code once the process has ended; stderr text still
                // unread when the loop stopped is not added to errBuf.
                exitValue = p.waitFor();
            } else {
                exitValue = 0;
            }

            if (Env._dbg) {
                _log.debug("spawnRcp(): exitValue is " + exitValue);
            }

            // A non-zero exit prefers the collected stderr text as message and falls back to a
            // generic one when nothing was written.
            if (exitValue != 0) {
                if (errBuf.length() > 0) {
                    throw new Exception(errBuf.toString());
                } else {
                    throw new Exception("RCP operation failed.");
                }
            }
        } finally {
            if (err != null) {
                try {
                    err.close();
                } catch (IOException ignore) {
                }
            }

            // In case it's not dead yet
            if (p != null) {
                // On an exception this ends a child that is still running; after a normal exit it
                // has no effect.
                p.destroy();
            }
        }
    }

    /** Implementation of the FcpSvcIf copyFrom method 
	@see com.cisco.nm.lib.fcpsvc.FcpSvcIf#copyFrom
    */
    public void copyFrom(CopyFromElem [] elems)
        throws Exception
    {
        int i;
        
        for (i = 0; i < elems.length; i ++) {
            // Each element gets its own connection; the first exception stops the loop.
            copyFrom(elems[i]);
        }
    }

    /** Implementation of the FcpSvcIf close method 
	@see com.cisco.nm.lib.fcpsvc.FcpSvcIf#close
    */
    public void close() {}

    /** Open a privileged port to communicate with the remote end. This
     *  is required for rcp.
     *
     *  @return A socket
     */
    private Socket openPrivilegedSocket()
        throws IOException
    {
        // This attempts to do multi-homed by trying to find 
        // the interface on the local host that has a route 
        // to the remote that will be used
        
        Vector addrs = null;
        Vector tmpaddrs = new Vector();
        InetAddress addr = null;
        int lport;
        Socket s = null;
        Enumeration e;
        Enumeration ie;
        
        for (e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); ) {
            NetworkInterface ni = (NetworkInterface) e.nextElement();
            for (ie = ni.getInetAddresses(); ie.hasMoreElements(); ) {
                addr = (InetAddress) ie.nextElement();
                if ((addr instanceof Inet4Address) &&
                    !addr.getHostAddress().equals("0.0.0.0") &&
                    !addr.isLoopbackAddress() &&
                    !addr.isMulticastAddress())
                {
                    if (Env._dbg) {
                        _log.debug("openPrivilegedSocket(): Adding " + 
                                 addr.getHostAddress() + " to tmpaddrs");
                    }
                    tmpaddrs.add(addr);
                }
            }
        }
        // Exactly one candidate is used directly; with none or several, the local address is
        // learned by connecting to the remote host on port 23, then on port 22, and reading which
        // local address the system chose for that route.
        if ((tmpaddrs.size() != 0) && (tmpaddrs.size() <= 1)) {
            addrs = tmpaddrs;
        } else {
            /* Try to connect to the remote host using an ephemeral port. */
            /* Then get the local address. */

            // try telnet ..
            try {
                InetAddress laddr = null;
                Socket telnet = new Socket(_remoteAddress, 23);
                laddr = telnet.getLocalAddress();
                if (Env._dbg) {
                    _log.debug("openPrivilegedSocket(): Found local address " + 
                             laddr.getHostAddress() + " via telnet");
                }
                addrs = new Vector();
                addrs.add(laddr);

                // done with it
                telnet.close();
            } catch (IOException ioe) {
                try {
                    InetAddress laddr = null;
                    Socket ssh = new Socket(_remoteAddress, 22);
                    laddr = ssh.getLocalAddress();
                    if (Env._dbg) {
                        _log.debug("openPrivilegedSocket(): Found local address " + 
                                 laddr.getHostAddress() + " via ssh");
                    }
                    addrs = new Vector();
                    addrs.add(laddr);

                    // done with it
                    ssh.close();
                } catch (IOException ioe1) {
                    // If both probe connections fail, every candidate is tried in order; with no
                    // candidates no socket is made and the IOException below is thrown.
                    addrs = tmpaddrs;
                }
            }
        }

        for (e = addrs.elements(); e.hasMoreElements(); ) {
            addr = (InetAddress) e.nextElement();
            // Ports are tried from 1023 down to 1; e.g. if 1023 and 1022 are in use, the
            // connection comes from 1021.
            for (lport = IPPORT_RESERVED; lport > 0; --lport) {
                try {
                    if (Env._dbg) {
                        _log.debug("openPrivilegedSocket(): Attempting a connection to " +
                                 _remoteAddress + " on port " + _remotePort + " from " +
                                 addr.getHostAddress() + " on " + lport);
                    }
                    // Binding a local port below 1024 normally needs elevated rights on the local
                    // system; the remote shell service expects a source port in that range.
                    s = new Socket(_remoteAddress, _remotePort, addr, lport);
                    // Reads on this socket block for at most _timeout milliseconds before throwing
                    // SocketTimeoutException.
                    s.setSoTimeout(_timeout);
                    break;
                } catch (BindException be) {
                    if (Env._dbg) {
                        _log.debug("openPrivilegedSocket(): Connection failed: " + 
                                 be.getMessage());
                    }
                    // A BindException means this local port is taken, so the next lower one is
                    // tried.
                    continue;
                } catch (IOException ioe) {
                    if (Env._dbg) {
                        _log.debug("openPrivilegedSocket(): Connection failed: " + 
                                 ioe.getMessage());
                    }
                    // Any other failure, such as a refused connection, ends the search at once
                    // instead of trying more ports or addresses.
                    throw ioe;
                }
            }
            // Stops at the first address that yields a connection.
            if (s != null) {
                break;
            }
        }

        if (s == null) {
            throw new IOException("Connection failed: No free privileged ports available");
        }

        return (s);
    }

    /** Open a connection with the remote end. 
     */
    private void openConnection()
        throws IOException
    {
        // A plain, unprivileged socket is made only when none is held; this covers a
        // first-constructor instance after its given socket was closed by an earlier copy.
        if (_socket == null && !_privileged && !_exec) {
            _socket = new Socket(_remoteAddress, _remotePort);
        }
        // Privileged instances open a fresh reserved-port socket for every copy.
        if (_privileged && !_exec) {
            _socket = openPrivilegedSocket();
        }

        _in = _socket.getInputStream();
        _out = _socket.getOutputStream();
    }

    /** Close the connection with the remote end. 
     */
    private void closeConnection() {

        // Each close is tried separately with its IOException ignored, so one failure does not
        // stop the others; all three fields end null.
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {}
        }
        if (_in != null) {
            try {
                _in.close();
            } catch (IOException e) {}
        }
        if (_out != null) {
            try {
                _out.close();
            } catch (IOException e) {}
        }
        _socket = null;
        _in = null;
        _out = null;
    }

    /** Read a byte from the input. 
     */
    private int read()
        throws IOException
    {
        return _in.read();
    }

    /** Read bytes from the input. 
     */
    private int read(byte [] data)
        throws IOException
    {
        return _in.read(data);
    }

    /** Read bytes from the input. 
     */
    private int read(byte [] data, int off, int len)
        throws IOException 
    {
        return _in.read(data, off, len);
    }

    /** Read a line from the input. 
     */
    private String readLine()
        throws IOException
    {
        // A new reader is made on each call over the shared _in, decoding with the platform
        // default charset; returns null if the stream ends before any character.
        BufferedReader br = new BufferedReader(new InputStreamReader(_in), 1);
        String str;

        str = br.readLine();

        return str;
    }

    /** Read a byte and compare its content with the expected byte. 
     */
    private void expect(byte data)
        throws Exception 
    {
        int recv;

        // Any byte other than the expected one is taken as an error status, and the rest of that
        // line becomes the message; e.g. a 1 byte followed by "No such file" gives "Error Message
        // : No such file".
        recv = _in.read();

        if (recv == data) {
            return;
        } else if (recv == -1) {
            throw new Exception("Connection closed by remote host.");
        } else {
            throw new Exception("Error Message : " + readLine());
        }
    }

    /** Write a string to the output. 
     */
    private void write(String str)
        throws IOException
    {
        // Encodes with the platform default charset, so non-ASCII user names or paths depend on
        // the local default.
        write(str.getBytes());
    }

    /** Write bytes to the output. 
     */
    private void write(byte [] data)
        throws IOException
    {
        _out.write(data);
        // Every write flushes at once, so each protocol message reaches the peer before the next
        // expect blocks on a reply.
        _out.flush();
    }

    /** Write bytes to the output. 
     */
    private void write(byte [] data, int off, int len)
        throws IOException
    {
        _out.write(data, off, len);
        _out.flush();
    }

    /** Write a byte to the output.
     */
    private void write(byte data)
        throws IOException
    {
        // Writes only the low eight bits of the value, so OK goes out as a single zero byte.
        _out.write(data);
        _out.flush();
    }

    /** Print a message.
     */
    private void debug(String msg) {
        System.out.println(msg);
    }

    private static void usage() {
        System.err.println("usage: java RcpSvc [-l <local user>] [-t <timeout>] srcFile destFile");
    }

    public static void main(String [] argv) {
        // Default timeout is 10 seconds, held in milliseconds.
        int timeout = 10 * 1000;
        int i;
        RcpSvc rcpSvc = null;
        String localUser = null;
        String username = null;
        String remoteFile = null;
        String remoteElem = null;
        String remoteHost = null;
        String srcFile = null;
        String destFile = null;
        FcpOutputStream out;
        FcpInputStream in;
        InetAddress remoteAddr = null;
        boolean srcRemote = false;

        if (argv.length < 2) {
            usage();
            System.exit(1);
        }

        // After an option consumes its value, i points at that value, which the check below also
        // stores in srcFile; e.g. for -l bob a u@h:/f, srcFile goes bob then a, and destFile
        // becomes u@h:/f.
        for (i = 0; i < argv.length; i ++) {
            if (argv[i].equals("-l")) {
                if (argv.length > i + 1) {
                    localUser = argv[i+1];
                    i ++;
                } else {
                    usage();
                    System.exit(1);
                }
            }
            if (argv[i].equals("-t")) {
                if (argv.length > i + 1) {
                    try {
                        // -t takes seconds: 5 becomes 5000 ms, 0 or a negative value becomes 1000,
                        // and a non-number falls back to 10000.
                        timeout = Integer.parseInt(argv[i+1]) * 1000;
                      if (timeout < 1000) timeout = 1000;
                    } catch (NumberFormatException nfe) {
                        timeout = 10 * 1000;
                    }
                    i ++;
                } else {
                    usage();
                    System.exit(1);
                }
            }
            // Every argument before the last overwrites srcFile; only the last argument can become
            // destFile.
            if (i < argv.length - 1) {
                srcFile = argv[i];
            } else if (destFile == null) {
                destFile = argv[i];
            } else {
                usage();
                System.exit(1);
            }
        }

        if (srcFile == null || destFile == null) {
            usage();
            System.exit(1);
        }

        // Only srcFile is checked for @; any source without it makes destFile the remote side.
        if (srcFile.indexOf("@") != -1) {
            // copying from remote host
            remoteElem = srcFile;
            srcRemote = true;
        } else {
            // copying to remote host
            remoteElem = destFile;
            srcRemote = false;
        }

        try {
            // Splits user@host:path; e.g. alice@h1:/tmp/x gives user alice, host h1 and path
            // /tmp/x. A missing @ or :, or a : before the @, makes substring throw and prints
            // usage.
            username = remoteElem.substring(0, remoteElem.indexOf("@"));
            remoteHost = remoteElem.substring(remoteElem.indexOf("@") + 1, 
                                              remoteElem.indexOf(":"));
            remoteFile = remoteElem.substring(remoteElem.indexOf(":") + 1);
        } catch (IndexOutOfBoundsException ioobe) {
            usage();
            System.exit(1);
        }

        try {
            remoteAddr = InetAddress.getByName(remoteHost);
        } catch (UnknownHostException uhe) {
            System.err.println("cwrcp: Unknown host: " + remoteHost);
            System.exit(1);
        }

        // Port 514 is the standard remote shell service; this instance is privileged and not exec,
        // so the copy goes over a socket from a reserved local port.
        rcpSvc = new RcpSvc(remoteAddr, 514, // remote port
                            localUser,
                            username, // remote user
                            timeout,  // timeout
                            false,    // not a exec type of rcp
                            null);    // nmsroot
            
        try {
            if (srcRemote) {
                // Each element here wraps a single local file, so one header and one data transfer
                // are exchanged.
                out = new FcpOutputStream(new File(destFile));                
                rcpSvc.copyFrom(new CopyFromElem(out, remoteFile));
            } else {
                in = new FcpInputStream(new File(srcFile));
                rcpSvc.copyTo(new CopyToElem(in, remoteFile));
            }
        } catch (Exception e) {
            // Any failure, including protocol error lines and timeouts, prints its message and
            // exits with status 1.
            System.err.println("cwrcp: Copy failed: " + e.getMessage());
            System.exit(1);
        }
        
        System.exit(0);
    }
}
