/*
 * Copies files to or from a remote host over an SSH1 transport by running the remote scp program
 * in sink mode (-t) or source mode (-f) and speaking its byte protocol on the session. For
 * uploads, copyTo connects, sends the exec command and checks the reply. It then has sourceStream
 * send a "C" header line, the file bytes and a zero byte for each input stream, waiting for a
 * one-zero-byte acknowledgment at each step. For downloads, copyFrom sends the exec command and a
 * zero byte, then sinkStream parses each header, reads the announced byte count into an output
 * stream and acknowledges it. Both copy methods are synchronized, share the socket, transport and
 * buffer sizes, and set stream status fields that main's progress threads poll.
 */
package com.cisco.nm.lib.fcpsvc;

import com.cisco.nm.lib.cmdsvc.Env;
import com.cisco.nm.lib.cmdsvc.common.Ascii;
import com.cisco.nm.lib.cmdsvc.common.LogWrapper;
import com.cisco.nm.lib.cmdsvc.ssh1.MsgType;
import com.cisco.nm.lib.cmdsvc.ssh1.SSHPacket;
import com.cisco.nm.lib.cmdsvc.ssh1.SSHTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Vector;

/**
 * One instance holds one socket and one set of credentials, and every copy call reconnects the
 * same transport over that socket.
 */
public class ScpSvc implements FcpSvcIf
{
    /**
     * Created once in the constructor and reused by every copy; each copy calls connect on it
     * again.
     */
    SSHTransport _transport;
    /**
     * Replaced by a new socket to the same address and port when a copy finds it closed.
     */
    Socket           _sock;
    String        _username;
    String        _password;
    
    //size of buffer while sending a stream to the server.
    int _outputBufSize = DEFAULT_OUTPUT_BUFFER_SIZE;
    //size of buffer while pulling a stream from the server.
    int _inputBufSize = DEFAULT_INPUT_BUFFER_SIZE;
    /**
     * Both defaults can only be lowered at copy time, down to the transport's own buffer size,
     * never raised.
     */
    static final int DEFAULT_OUTPUT_BUFFER_SIZE = 2048;
    static final int DEFAULT_INPUT_BUFFER_SIZE = 2048;

    /**
     * No range check is made here; a value larger than the transport's buffer is clamped when a
     * copy runs.
     */
    public void setOutputBufSize(int size)
        { _outputBufSize = size; }
    public void setInputBufSize(int size)
        { _inputBufSize = size; }
    
    public int getOutputBufSize() {return _outputBufSize;}
    public int getInputBufSize() {return _inputBufSize; }
    
    static final String FS = System.getProperty("file.separator");
    /**
     * A single zero byte is the scp acknowledgment, sent after each header, each file and to start
     * a download.
     */
    private static final byte[] zeroB = new byte[]{0x00};

    LogWrapper log; 
    //batch mode is not exposed through the interface, so it is hardcoded true.
    private static final boolean batchMode = true;
    
    /**
     * The constructor does not connect; the SSH session is opened inside each copy call.
     */
    ScpSvc(Socket sock, String username, String password)
    {
        _transport = new SSHTransport();
        _sock = sock;
        _username = username;
        _password = password;
        log = LogWrapper.instance(this);
    }
    
    /**
     * Expects the mode, user, password and host first, the remote path last, and the local files
     * or directory in between, so at least six arguments are required.
     */
    public static void main(String[] args)
        throws Exception
    {
        Env._err = Env._trace = Env._dbg = true;
        
        if (args.length < 6)
        {
            println("Usage: java com.cisco.nm.lib.fcpsvc.ScpSvc [to|from] " + 
                    "username password host [localPath | localFile1 [localFile2] [...]] remotePath");
            return;
        }
        String toFrom   = args[0];
        String user     = args[1];
        String pass     = args[2];
        String host     = args[3];
        
        // Every argument between the host and the last one is a local path; for example "to u p h
        // a.txt b.txt /tmp" is seven arguments, giving two files, a.txt and b.txt.
        String[] files = new String[args.length - 5];
        for (int i = 0; i<files.length; i++)
        files[i] = args[i+4];
        String remotePath = args[args.length - 1];
        
        InetAddress ip = InetAddress.getByName(host);
        // Connects straight to port 22 and sets a 3 second read timeout on the socket that the
        // service will use.
        Socket sock = new Socket(ip, 22);
        sock.setSoTimeout(3000);
        
        ScpSvc scpsvc = new ScpSvc(sock, user, pass);
        
        if (toFrom.equalsIgnoreCase("to"))    
        {
            println("Attempting to copy files:");
            for (int i = 0; i<files.length; i++)
            println("\t" + files[i]);
            println("From localhost -> " + host + ":" + remotePath);
            
            FcpInputStream[] istreams = new FcpInputStream[files.length];
            for (int i = 0; i<istreams.length; i++)
            istreams[i] = new FcpInputStream(new File(files[i]));
            CopyToElem elem = new CopyToElem(istreams, remotePath);
            
            // Progress printer: for each stream it waits while the status is CONSTRUCTED, then
            // prints a dot every 20 ms while it is COPYING, then DONE.
            class CopyToThread extends Thread
            {
                CopyToElem elem;
                
                CopyToThread(CopyToElem elem)
                    { this.elem = elem; }
                
                public void run()
                {
                    Iterator iter = elem._istreams.iterator();
                    while (iter.hasNext())
                    {
                        FcpInputStream istream = (FcpInputStream)iter.next();
                        while (istream._status == CopyStatus.CONSTRUCTED)
                        { try { Thread.sleep(20); } catch (Exception e){} }
                    
                        print("Copying '" + istream._name + "' ");
                        while (istream._status == CopyStatus.COPYING)
                        {
                            try { Thread.sleep(20); } catch (Exception e){}
                            print(".");
                        }
                        print(" DONE\n");
                    }
                }
            }
            CopyToThread t = new CopyToThread(elem);
            t.start();
            
            // Runs on the main thread while the progress thread only reads the stream status
            // fields.
            scpsvc.copyTo(elem);
        }
        else if (toFrom.equalsIgnoreCase("from"))
        {
            // Download mode takes exactly one local argument, which must be an existing directory.
            if (files.length > 1)
            throw new FcpSvcException("Must specify only one local destination");
                
            String localPath = files[0];
            File f = new File(localPath);
            if (!f.isDirectory())
            throw new FcpSvcException("Local path '" + localPath + 
                                      "' is not a directory");
            
            println("Attempting to copy file(s):");
            println("From " + host + ":" + remotePath + " -> localhost:" + 
                    localPath);
            
            // The element starts with only the remote path; copyFrom adds output streams to it as
            // file headers arrive.
            CopyFromElem elem = new CopyFromElem(remotePath);
            
            
            class CopyFromThread extends Thread
            {
                CopyFromElem elem;
                
                CopyFromThread(CopyFromElem elem)
                    { this.elem = elem; }
                
                public void run()
                {
                    Iterator iter = elem._ostreams.iterator();
                    while (iter.hasNext())
                    {
                        FcpOutputStream ostream = (FcpOutputStream)iter.next();
                        while (ostream._status == CopyStatus.CONSTRUCTED)
                        { try { Thread.sleep(20); } catch (Exception e){} }
                    
                        print("Copying '" + ostream._name + "' ");
                        while (ostream._status == CopyStatus.COPYING)
                        {
                            try { Thread.sleep(20); } catch (Exception e){}
                            print(".");
                        }
                        print(" DONE\n");
                    }
                }
            }
            CopyFromThread t = new CopyFromThread(elem);
            t.start();
            
            scpsvc.copyFrom(elem);
            println("elem.size() == " + elem.size());
            // The downloaded data sits in the element's streams until it is written into the local
            // directory here.
            elem.writeFiles(localPath);
        }
        else
        throw new FcpSvcException("'" + toFrom +"' unsupported parameter, " +
                                  "use \"to\" or \"from\"");
    }
    
    /**
     * Runs each element in array order under one lock; an exception from one element stops the
     * ones after it.
     */
    public synchronized void copyTo(CopyToElem[] elems)
        throws Exception
    {
        for (int i=0; i<elems.length; i++)
        copyTo(elems[i]);
    }
    
    /**
     * The steps run in a fixed order: reconnect if needed, start remote scp in sink mode, check
     * its reply, source every stream, send EOF, then read one closing packet.
     */
    public synchronized void copyTo(CopyToElem elem)
        throws Exception
    {         
        if (Env._trace) log.trace("In ScpSvc.CopyTo()");

        if (_sock.isClosed())
        {
            if (Env._dbg)  log.debug("Socket is closed, reopening...");
            // A closed socket cannot be reopened, so a fresh one is made to the same address and
            // port before connecting.
            _sock = new Socket(_sock.getInetAddress(), _sock.getPort());
        }
        _transport.connect(_sock, _username, _password);
        
        //send -t arg so the remote end sinks the data we send.
        String remoteCmd = "scp -v -t ";
        //send -B arg if batchmode.  otherwise confirm args.
        remoteCmd = batchMode? remoteCmd.concat("-B ") : remoteCmd;
        // For a remote path of /tmp the command becomes "scp -v -t -B /tmp".
        remoteCmd = remoteCmd + elem._remotePath;
        
        if (Env._dbg)
            log.debug("Sending SSH_CMSG_EXEC_CMD with payload == {" + remoteCmd + "}\n");
        
        _transport.sendPacket(MsgType.SSH_CMSG_EXEC_CMD, remoteCmd);
        
        //confirm 0 return code.
        byte[] b = _transport.read();
        if (Env._dbg)
            log.debug("Output from '" + remoteCmd + "':\n{" + Ascii.str(b) + "}\n");
        
        // A first reply that is not a single zero byte is logged and tolerated, but then the
        // second reply must be a single zero byte or the copy fails.
        if (!isZero(b))
        {
            String msg = new String(b);
            if (Env._dbg)
            log.debug("We read the following from the server: " + msg);
            //if this is not a 0 response, read a second response.
            b = _transport.read();
            if (!isZero(b))
            throw new FcpSvcException("Non zero secondary response packet received");
        }
        //do the streaming (sourcing).
        Iterator iter = elem._istreams.iterator();
        // Streams are sent in vector order; an exception from one leaves the later streams unsent
        // and skips the EOF and close below.
        while (iter.hasNext())
        sourceStream((FcpInputStream)iter.next());

        //all done sourcing files.
        _transport.sendPacket(MsgType.SSH_CMSG_EOF, "");
        
        SSHPacket pack = null;
        boolean mustClose = true;
        try
        {  
            // Waits up to 5 seconds for a reply to EOF; a timeout is tolerated and leaves pack
            // null, and the 5 second timeout stays set on the socket.
            _sock.setSoTimeout(5000);
            pack = _transport.readPacket(); 
        }
        catch (SocketTimeoutException e)
        { 
            if (Env._dbg) 
                log.debug("No packets received in reply to SSH_CMSG_EOF"); 
        }
        
        // The transport is closed unless the remote side already sent a disconnect, including when
        // no packet arrived at all.
        if (pack != null)
        {
            if (Env._dbg)
            log.debug("Received " + pack.getType() + " after sending SSH_CMSG_EOF");
            if (pack.getType() == MsgType.SSH_MSG_DISCONNECT)
            {
                if (Env._dbg) log.debug("Remote end disconnected");
                mustClose = false;
            }
            else if (pack.getType() == MsgType.SSH_SMSG_EXITSTATUS)
            {
                if (Env._dbg)
                log.debug("Received SSH_SMSG_EXITSTATUS: " + pack);
            }    
        }
        if (mustClose)
            _transport.close();
    }
    
    public synchronized void copyFrom(CopyFromElem[] elems)
        throws Exception
    {
        for (int i=0; i<elems.length; i++)
        copyFrom(elems[i]);
    }
    
    /**
     * Starts remote scp in source mode, sinks one file per stdout data packet, then handles the
     * exit status exchange before closing.
     */
    public synchronized void copyFrom(CopyFromElem elem)
        throws Exception
    {
        if (Env._trace)
            log.trace("In ScpSvc.CopyFrom()");
        
        if (_sock.isClosed())
        {
            if (Env._dbg)  log.debug("Socket is closed, reopening...");
            _sock = new Socket(_sock.getInetAddress(), _sock.getPort());
        }
        _transport.connect(_sock, _username, _password);
        
        //send -f arg so the remote end sources the data.
        String remoteCmd = "scp -f ";
        //send -B arg if batchmode.  otherwise confirm args.
        remoteCmd = batchMode? remoteCmd.concat("-B ") : remoteCmd;
        remoteCmd = remoteCmd + elem._remotePath;
        
        if (Env._dbg)
        log.debug("Sending SSH_CMSG_EXEC_CMD with payload == {" + remoteCmd + "}\n");
        
        _transport.sendPacket(MsgType.SSH_CMSG_EXEC_CMD, remoteCmd);
        // The zero byte tells the remote source it may send its first header line.
        _transport.write(zeroB);
        
        int tsize = _transport.getInputBufSize();
        // Keeps this service's input size no larger than the transport's input buffer.
        if (tsize < _inputBufSize)
        {
            if (Env._dbg)
            log.debug("Transport input buffer is smaller than ScpSvc's; adjusting...");
            _inputBufSize = tsize;
        }
        
        Vector streamV = elem._ostreams;
        SSHPacket pack = null;
        
        //sink one file per STDOUT_DATA packet until another packet type arrives.
        boolean loop=true;
        // i indexes the element's stream vector, so streams already in it are filled in order and
        // one backed by a ByteArrayOutputStream is added when i passes the end; with an empty
        // vector, i=0 gives 0 > -1 and one is added.
        for (int i=0; loop; i++)
        {
            pack = _transport.readPacket();
            if (pack.getType() == MsgType.SSH_SMSG_STDOUT_DATA)
            {
                // The text of each stdout data packet is taken as the scp header line for the next
                // file.
                String fileInfo = pack.toString();
                if (Env._dbg) log.debug("fileInfo == '" + fileInfo + "'");
                if (i>streamV.size()-1)
                    streamV.add(new FcpOutputStream(new ByteArrayOutputStream()));
                FcpOutputStream ostream =
                    (FcpOutputStream)streamV.get(i);
                sinkStream(ostream, fileInfo);
                // Clearing pack marks that this data packet has been handled, so only a non-data
                // packet stays pending after the loop.
                pack = null;
            }
            else
            {
                if (Env._dbg)
                log.debug("Received packet of type " + pack.getType() + 
                          " while sinking files");
                // Any packet other than stdout data ends sinking and is kept in pack for the exit
                // handling below.
                loop = false;
            }    
        }
        //read the next packet if none is pending.
        if (pack == null)
            pack = _transport.readPacket();        
          
        /* After source is sunk (server sends no more data) we should receive
         * an SSH_SMSG_EXITSTATUS followed by SSH_MSG_DISCONNECT or
         * SSH_CMSG_EOF;
         *
         * We must respond to SSH_SMSG_EXITSTATUS (send SSH_CMSG_EXIT_CONFIRMATION)
         * and receive back either a disconnect or EOF
         */
        if (pack.getType() == MsgType.SSH_SMSG_EXITSTATUS)
        {
            // The exit status must be answered with an exit confirmation before the remote side
            // sends its final disconnect or EOF.
            if (Env._dbg)
            log.debug("Received SSH_SMSG_EXITSTATUS, " +
                      "pack.toString() == '" + pack + "'");
            if (Env._dbg) log.debug("Sending SSH_CMSG_EXIT_CONFIRMATION");
            _transport.sendPacket(MsgType.SSH_CMSG_EXIT_CONFIRMATION, 
                                  "scp exit confirmed");
            
            // The wait window is five times the transport latency, but at least 1000; a latency of
            // 120 gives 600, raised to 1000, which is ten polls at the 100 ms interval.
            int timeout = ((int)_transport.getLatency() * 5);
            timeout = timeout > 1000 ? timeout : 1000;
            int interval = 100;
            pack = null;
            for (int i=0; i<timeout; i+=interval)
            {
                if (_transport.available() > 0)
                {
                    // Setting i to the timeout ends the polling once the current sleep finishes,
                    // after the first packet has been read.
                    i = timeout;
                    pack = _transport.readPacket(); 
                }
                try {Thread.sleep(interval); }
                catch (Exception e) { log.printStackTrace(e);}
            }
        }

        /* Close our end only if a packet arrived within the wait window
         * above; otherwise the connection is left as it is.
         */
        if (pack != null)
        {
            // Any packet that arrived leads to a close; the type is only logged.
            if (pack.getType() == MsgType.SSH_MSG_DISCONNECT)
            {
                if (Env._dbg) log.debug("Received SSH_MSG_DISCONNECT, closing connection...");
            }
            else if (pack.getType() == MsgType.SSH_CMSG_EOF)
            {
                if (Env._dbg) log.debug("Received SSH_CMSG_EOF after copyFrom() operation");
            }
            _transport.close();
        }
    }
    
    /**
     * Sends one file to the remote sink: header, acknowledgment, raw bytes, then a terminating
     * zero byte and a second acknowledgment.
     */
    private void sourceStream(FcpInputStream istream)
        throws Exception
    {
        if (Env._trace) log.trace("In ScpSvc.sourceStream()");
        istream._status = CopyStatus.COPYING;
        
        //***************************************************************************
        // send file mode, size and name to remote machine e.g.
        // 'C0600 2929200 ui_deluxe.tar' 
        //***************************************************************************
        
        int tsize = _transport.getOutputBufSize();
        // Output chunks are kept no larger than the transport's output buffer.
        if (tsize < _outputBufSize)
        {
            if (Env._dbg)
            log.debug("Transport output buffer is smaller than ScpSvc's; adjusting...");
            
            _outputBufSize = tsize;
        }

        // For mode 0644, size 1583 and name a.txt the header is "C0644 1583 a.txt\n", and the
        // newline ends the header.
        String fileInfo = "C" + istream._fileMode + " " + 
                            istream._size + " " + 
                            istream._name + "\n";
        
        if (Env._dbg)
            log.debug("Writing file info string: '" + fileInfo + "'");
        _transport.write(fileInfo);
        
        // The remote sink must accept the header with a single zero byte; anything else aborts
        // this file.
        byte[] b = _transport.read();
        if (!isZero(b))
        {
            if (Env._err)
            log.error("Output from '" + fileInfo + "':\n{" + Ascii.str(b) + "}\n");
            throw new FcpSvcException("Non zero response to file info '" + 
                                       fileInfo + "'");
        }
        
        //***************************************************************************
        // stream the file contents to the remote machine.
        //***************************************************************************
        
        byte[] buf = new byte[_outputBufSize];
        
        // A zero-length file skips the data loop, so only the header and the terminating zero byte
        // are sent.
        if (istream._size == 0)
            istream._status = CopyStatus.DONE;
        
        // The status is not changed inside this loop, so it ends only when the stream itself, or
        // another holder of it, sets DONE.
        while (istream._status != CopyStatus.DONE)
        {
            //read in the file.
            int bytesIn = istream.read(buf);    
            // Only the bytesIn bytes actually read are copied, so a short last chunk is sent
            // without the stale rest of the buffer.
            b = new byte[bytesIn];
            for (int i=0;i<bytesIn;i++)
            b[i]=buf[i];
            
            _transport.write(b);
        }
        
        // The zero byte marks the end of the file data, and the remote side must answer with a
        // zero byte.
        _transport.write(zeroB);
        b = _transport.read();
        if (!isZero(b))
        {
            if (Env._err)
            log.error("Output from '" + fileInfo + "' after sourcing bytes:\n{" + 
                      Ascii.str(b) + "}\n");
            throw new FcpSvcException("Bad response to stream copy");
         }
    }
    
    /**
     * Parses one scp header, reads exactly the announced number of bytes into the stream and
     * exchanges the closing zero bytes.
     */
    private void sinkStream(FcpOutputStream ostream, String fileInfo)
        throws Exception
    {    /*
         for sink stream fileInfo will have the following format
         C0600 1583 lineconf.rc\n
         */
        if (Env._trace)
        log.trace("In ScpSvc.sinkStream('" + fileInfo + "')");
        ostream._status = CopyStatus.COPYING;
        
        //handle mtime atime request
        if (fileInfo.startsWith("T"))
        {
            // A header starting with T carries the file times; it is acknowledged with a zero
            // byte, and the next read is taken as the C header.
            if (Env._dbg) log.debug("mtime/atime info received");
            _transport.write(zeroB);
            fileInfo = new String(_transport.read());
            
            if (Env._dbg)
            log.debug("fileInfo received from device:\n{" + fileInfo + "}");
        }
        
        if (!fileInfo.startsWith("C"))
        throw new FcpSvcException("Did not receive file info string, " +
                "output:\n{" + fileInfo + "}\n");
        
        // For "C0600 1583 lineconf.rc\n" the first space is at 5 and the second at 10, giving mode
        // "0600", size "1583" and name "lineconf.rc" after trim; a header with fewer than two
        // spaces makes substring throw.
        String fileMode = fileInfo.substring(1, fileInfo.indexOf(" "));
        int sizeEnd = fileInfo.indexOf(" ", fileInfo.indexOf(" ")+1);
        String sizeStr = fileInfo.substring(fileInfo.indexOf(" ")+1, sizeEnd);
        String name = fileInfo.substring(sizeEnd+1).trim();
        
        if (Env._dbg) log.debug("fileMode == '" + fileMode + "'");
        if (Env._dbg) log.debug("sizeStr  == '" + sizeStr + "'");
        if (Env._dbg) log.debug("name     == '" + name + "'");
        
        ostream._fileMode = fileMode;
        // A size that is not a decimal number throws NumberFormatException here, before any
        // acknowledgment is sent.
        ostream._size = Long.parseLong(sizeStr);
        ostream._name = name;
        
        //acknowledge the file info string.
        _transport.write(zeroB);
        
        //then confirm total byte transfer.
        long totalIn = 0;
        byte[] b;
        
        boolean nullTerminated = false;
        
        // As in sourcing, DONE is not set in this loop, so it ends only when the stream's own
        // status becomes DONE.
        while (ostream._status != CopyStatus.DONE)
        {    
            b = _transport.read();
            int bytesIn = b.length;
            // totalIn counts bytes across all reads, and every read chunk is checked against the
            // announced size.
            totalIn += bytesIn;
            
            /* One byte more than the specified size is accepted when it is
             * a trailing 0 byte; that byte is not written to the stream.
             */
            if (totalIn > ostream._size)
            {
                // The remote status zero byte can arrive in the same chunk as the last data; for
                // size 1583, a total of 1584 ending in 0 writes 1583 bytes and sets
                // nullTerminated, while any other overrun throws.
                if (totalIn == ostream._size + 1 && b[b.length-1] == 0)
                {
                    if (Env._dbg) log.debug("totalIn == ostream._size + 1, last byte is 0");
                    ostream.write(b, 0, b.length - 1);
                    nullTerminated = true;
                }
                else
                {
                    String s = "Total bytes in larger than size specified by remote" + 
                      " end:\n  total bytes == " + totalIn + ", specified == " + ostream._size;

                    throw new FcpSvcException(s);
                }
            }
            else
            {
                ostream.write(b);
            }
            
            if (Env._dbg) log.debug("ostream.getCount() == " + ostream.getCount());
        }
        
        ostream.flush();
        // When the status byte did not come inside the data, it is read separately and must be a
        // single zero byte.
        if (!nullTerminated)
        {
            b = _transport.read();
            if (!isZero(b))
                throw new FcpSvcException("Non zero response at end of file copy");
        }
            
        // This last zero byte acknowledges the file, so the remote source can send its next header
        // or finish.
        _transport.write(zeroB);
    }
    
    /**
     * True only for an array of exactly one zero byte; null, empty, {0,0} or {1} all give false.
     */
    boolean isZero(byte[] b)
    {
        if (Env._ver)
        log.verbose("In isZero(byte[])");
        
        boolean zero = true;
        if (b == null)
        {
            if (Env._dbg) log.debug("b == null, not 0");
            zero = false;
        }
        else if ((b.length != 1))
        {
            if (Env._dbg) log.debug("b.length == " + b.length + ", result not 0");
            zero = false;
        }
        else if (b[0] != 0x00)
        {
            if (Env._dbg) log.debug("b[0] != (byte)0, result not 0");
            
            zero = false;
        }
        
        return zero;
    }
    
    /**
     * Does nothing; connections are closed by the copy methods themselves.
     */
    public void close()
    {
    }
    
    /* console output helpers used by main
     **/
    public static void println(Object o)
    {
        System.out.println(o);
    }
    
    public static void print(Object o)
    {
        System.out.print(o);
    }
}
