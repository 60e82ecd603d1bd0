/*
 * Runs the client side of an SSH protocol 1 session over a TCP socket and exchanges terminal text
 * with a remote shell. connect reads the server's version line and answers it. It then reads the
 * unencrypted server key packet and hands it to a PacketManager, which builds the session key
 * message and from then on formats outgoing packets and decrypts incoming ones. Authentication
 * follows, by user name and, if the server asks, by password. requestShell must follow connect to
 * open a pty and a shell; after that, write sends terminal input and read returns each packet's
 * contents. The socket, its two streams and the shared receive buffer stay with the instance until
 * close or a received disconnect releases them.
 */
package com.cisco.nm.lib.cmdsvc.ssh1;

import com.cisco.nm.lib.cmdsvc.Env;
import com.cisco.nm.lib.cmdsvc.common.LogWrapper;
import com.cisco.nm.lib.cmdsvc.common.StrUtil;
import com.cisco.nm.lib.cmdsvc.crypto.MiscFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public class SSHTransport
{
	/**
	 * Version markers looked for in the upper-cased server identification line; 1.5 is tested
	 * first and the first match becomes _remoteVersion.
	 */
	private final static String _version15 = "SSH-1.5";
	private final static String _version199 = "SSH-1.99";
	/**
	 * Identification line sent back, followed by a newline, only after the server's version was
	 * accepted.
	 */
	private final static String _localVersion = "SSH-1.5-CMDSVC";
	private String _remoteVersion;
	private final static String _termType = "dumb";
	private Socket _socket;
	private InputStream _in;
	private OutputStream _out;
	/**
	 * Null until connect has read the server key packet; readPacket uses that null to decide
	 * whether an incoming packet is decrypted.
	 */
	PacketManager	_pktMgr;
	/**
	 * Round-trip time in milliseconds measured during authentication; never below 5 once set.
	 */
	long _latency;	//network latency
	/**
	 * False after connect, true once requestShell has received the shell's first output.
	 */
	boolean _remoteShell;
	LogWrapper log;

	// Time delay for SSH Transport Layer
	public Properties	_timeDelays = new Properties();

	/**
	 * Read timeout in milliseconds, applied only by the connect overload that opens its own
	 * socket.
	 */
	private final static int DEFAULT_SO_TIMEOUT = 30000;

	/**
	 * Test driver: logs in, drains the banner, runs commands and prints the raw replies. The
	 * second and third arguments are used as user and password only when at least three arguments
	 * are given.
	 */
	public static void main( String[] av ) throws Exception
	{

		InetAddress ip = InetAddress.getByName( av.length > 0 ? av[0] : "172.20.28.37" );
    	SSHTransport st = new SSHTransport();
    	Env._dbg = true;
    	Env._err = true;
    	Env._trace = true;
    	st.connect( ip, 22, av.length > 2 ? av[1] : "level15", av.length > 2 ? av[2] : "<password>");
    	st.requestShell();
    	st.setTimeout( 3000 );
    	// With a 3-second timeout, read throws once the server goes quiet, which ends this loop
    	// with the banner and first prompt consumed.
    	try  {
    		for( ;; )
    			st.read();
    	}
    	catch( Exception e )  {
    	}
    	st.setTimeout( 8000 );

    	String cmd = "term len 0\n";
    	st.write( cmd );
    	println( "'" + cmd + "':\n{" + new String( st.read() ) + "}" );

    	cmd = "sh run\n";
    	st.write( cmd );
    	String response = new String();
    	String prompt = "Router#";
    	int packets = 0;
    	// A long output arrives spread over several packets, so chunks are joined until the prompt
    	// string appears, and packets counts them.
    	while( response.indexOf( prompt ) == -1 )  {
    		String s = new String( st.read() );
    		int i = s.indexOf( prompt );
    		if( i != -1 )
    			println( "s.indexOf( '" + prompt + "' ) == " + i );
    		response = response.concat( s );
    		packets++;
    	}
		println( "-------- Command Response BEGIN --------" );
		println( response );
		println( "--------  Command Response END  --------" );
    	println( "  TOTAL packets received for command '" + cmd.trim() + "': " + packets );

    	cmd = "session slot 9 processor 1\n";
    	st.write( cmd );
    	String out = new String( st.read() );
    	println( "out from '" + cmd + "':\n{" + out + "}" );
    	
    	// Keeps reading until a chunk contains a password prompt, matched in lower case so either
    	// capitalization ends the loop.
    	while( true )  {
    		out = new String( st.read() );
    		if( out.toLowerCase().indexOf( "passw" ) != -1 )   //passwor[d] or Passwor[d]
    			break;
    	}

    	st.write( "<password>\n" );
    	println( "read() == \n{" + new String( st.read() ) + "}" );
    	println( "read() == \n{" + new String( st.read() ) + "}" );
    	st.write( "\n" );
    	println( "write( '\\n' )..." );
    	out = new String( st.read() );
    	// A lone newline or carriage return is printed in escaped form so it is visible between
    	// the braces.
    	if( out.equals( "\n" ) )
    		out = "\\n";
    	if( out.equals( "\r" ) )
    		out = "\\r";
    	println( "read() == \n{" + out + "}" );
    	out = new String( st.read() );
    	if( out.equals( "\n" ) )
    		out = "\\n";
    	if( out.equals( "\r" ) )
    		out = "\\r";
    	println( "read() == \n{" + out + "}" );
    	st.write( "exit\n" );
    	println( "write( 'exit' )..." );
    	out = new String( st.read() );
    	if( out.equals( "\n" ) )
    		out = "\\n";
    	if( out.equals( "\r" ) )
    		out = "\\r";
    	println( "read() == \n{" + out + "}" );
    	st.write( "\n" );
    	st.close();

	}

	public SSHTransport()
	{
		log = LogWrapper.instance( this );
	}


	// Set the Socket Timeout (for read() calls)
	//
	public synchronized void setTimeout( int millis ) throws SSHException  {
		if( Env._trace )
			log.trace( "In SSHTransport.setTimeout()" );
		if( _socket == null )
			return;
		try  {
			_socket.setSoTimeout( millis );
		}
		catch( SocketException sE )  {
			if( Env._err )
				sE.printStackTrace();
			throw new SSHException( sE.toString() );
		}
	}
	
	public int getTimeout() throws SSHException {
		try  {
			return _socket.getSoTimeout();
		}
		catch( SocketException sE )  {
			throw new SSHException( sE.toString() );
		}
	}

	/**
	 * Opens a new socket with the 30-second read timeout and runs the whole handshake on it.
	 */
	public synchronized void connect( InetAddress ip, int port, String username, String password ) throws SSHException, IOException, SocketException {
    	Socket sock = new Socket( ip, port );
			sock.setSoTimeout(DEFAULT_SO_TIMEOUT);

    	connect( sock, username, password );
	}

	/**
	 * Must complete before requestShell, read or write. The given socket keeps whatever read
	 * timeout the caller set.
	 */
	public synchronized void connect( Socket socket, String username, String password ) throws SSHException, IOException {

		_socket = socket;	//socket resource belongs to SSHTransport until SSHTransport.close() is called
		// Optional delay before starting the protocol exchange
		int delayValue = 300;
		// A missing or non-numeric DelayAfterConnect keeps the 300 ms wait; a value of " 500 " is
		// trimmed and gives 500 ms.
		if( _timeDelays != null ){
			String delay = _timeDelays.getProperty( "DelayAfterConnect" );
			if( delay != null ) {
				try {
					delayValue = Integer.parseInt( delay.trim() );
				} catch(NumberFormatException nfe) {
				}
			}
		}
		if( Env._dbg )
			log.debug( "Delay after connect value is "+ " : " + delayValue);
		try {
			Thread.sleep( delayValue );
		} catch( Exception e ) {
			throw new SSHException( e.toString() );
		}

		_in = _socket.getInputStream();  
		_out = _socket.getOutputStream();
		// The version exchange is plain text and must finish before any binary packet is read.
		verifyVersion();
		// Cleared so the next readPacket takes the server key packet as it arrived, without
		// decryption.
		_pktMgr = null;	//a new connection starts with no cipher
		SSHPacket pack = readPacket();
		if( Env._ver )
			log.verbose( "  Received packet type == " + pack.type );
		if( pack.type == MsgType.SSH_MSG_DISCONNECT )
			throw new SSHException( "Host not allowed to Connect Error:\n\t" + new String( pack.data ) );
		if( Env._ver )
			log.verbose( "Initializing PacketManager" );
		// Built from the server key packet; it supplies the session key message and the framing
		// for every later packet.
		_pktMgr = new PacketManager( pack );
		byte[] pkt_msg = _pktMgr.getSessionPacket();
		_out.write( pkt_msg );
		_out.flush();
		pack = readPacket();
		if( Env._ver )
			log.verbose( "  Received packet type == " + pack.type );
		if( pack.type != MsgType.SSH_SMSG_SUCCESS )
			throw new SSHException( "Did not receive SSH_SMSG_SUCCESS in response to SSH_CMSG_SESSION_KEY" );
		pkt_msg = _pktMgr.format( MsgType.SSH_CMSG_USER, formatPayload( username ) );
		// The time from sending the user name to getting the reply is the first latency sample.
		long time1 = System.currentTimeMillis();
		_out.write( pkt_msg );
		_out.flush();
		pack = readPacket();
		long time2 = System.currentTimeMillis();
		long latency1 = time2-time1;
		if( latency1 < 5 )	// if latency is < 5mS, it's probably not a real measurement
			latency1 = 5;	// ... set it to a usable number instead.
		if( Env._ver )
			log.verbose( "network latency1 == " + latency1 );
		if( Env._ver )
			log.verbose( "  Received packet type == " + pack.type );
		// FAILURE to the user name means a password is required; SUCCESS means the user was
		// accepted without one.
		if( pack.type == MsgType.SSH_SMSG_FAILURE )  {
			pkt_msg = _pktMgr.format( MsgType.SSH_CMSG_AUTH_PASSWORD, formatPayload( password ) );
			time1 = System.currentTimeMillis();
			_out.write( pkt_msg );
			_out.flush();
			pack = readPacket();
			time2 = System.currentTimeMillis();
			long latency2 = time2-time1;
			if( latency2 < 5)	// too small to be a real measurement
				latency2 = 5;
			if( Env._ver )
				log.verbose( "network latency2 == " + latency2 );
			if( Env._ver )
				log.verbose( "  Received packet type == " + pack.type );
			if( pack.type != MsgType.SSH_SMSG_SUCCESS )
				throw new SSHException( "Did not receive SSH_SMSG_SUCCESS in response to SSH_CMSG_AUTH_PASSWORD" + "\nPlease verify password & access privileges." );
			if( Env._dbg ) {
				log.debug( "Authentication successful." );
			}
			// Both samples are averaged, so 12 ms and 20 ms give 16 ms; when no password was
			// needed, the single sample is kept.
			_latency = (latency1 + latency2) / 2;
		}
		else if( pack.type == MsgType.SSH_SMSG_SUCCESS )  {
			// the server accepted the user without a password
			if( Env._dbg )
				log.debug( "Received SSH_SMSG_SUCCESS in response to SSH_CMSG_USER. This may be a CSS device" );
			_latency = latency1;
		}
		else 
			throw new SSHException( "Received " + pack.type +" in response to SSH_CMSG_USER" );
		_remoteShell =false;
		if( Env._dbg )
			log.debug( "Averaged network latency == " + _latency );
	}

	/**
	 * Requires a completed connect. It asks for a pty, then a shell, and returns the shell's first
	 * output as a string; read never sees that packet.
	 */
	public String requestShell() throws SSHException, IOException  {
		if( Env._trace )
			log.trace( "In SSHTransport.requestShell()" );
		byte[] pkt_msg = _pktMgr.format( MsgType.SSH_CMSG_REQUEST_PTY, generatePtyRequestPacket() );
		_out.write( pkt_msg );
		_out.flush();
		SSHPacket pack = readPacket();
		if( Env._ver )
			log.verbose( "  Received packet type == " + pack.type );
		if( pack.type != MsgType.SSH_SMSG_SUCCESS ) 
			throw new SSHException( "Did not receive SSH_SMSG_SUCCESS in response to SSH_CMSG_REQUEST_PTY" );
		if( Env._ver )
			log.verbose( "pty negotiation successful" );
		// The shell request has no payload, so null is passed to format.
		pkt_msg = _pktMgr.format( MsgType.SSH_CMSG_EXEC_SHELL, null );
		_out.write( pkt_msg );
		_out.flush();
		pack = readPacket();
		if( Env._ver )
			log.verbose( "  Received packet type == " + pack.type );
		if( pack.type != MsgType.SSH_SMSG_STDOUT_DATA )
			throw new SSHException( "Did not receive SSH_SMSG_STDOUT_DATA in response to SSH_CMSG_EXEC_SHELL" );
		if( Env._ver )
			log.verbose( "shell on remote host executed successfully" );
		if( Env._dbg )
			log.debug( "Banner from executing shell:\n{" + pack + "}" );
		if( Env._dbg )
			log.debug( "Successfully connected to remote host" );
		_remoteShell = true;
		return pack.toString();
	}


	public void sendPacket( MsgType msgType, String payload ) throws SSHException, IOException {
		sendPacket( msgType, payload.getBytes() );
	}

	/**
	 * Gives the payload a 4-byte length prefix before PacketManager frames it. Unlike write, this
	 * method is not synchronized.
	 */
	public void sendPacket( MsgType msgType, byte[] payload ) throws SSHException, IOException {
		byte[] pkt_msg = _pktMgr.format( msgType, formatPayload( payload ) );
		_out.write( pkt_msg );
		_out.flush();
	}

	// Generate Pty Req packet data
	private byte[] generatePtyRequestPacket()
	{
		// Layout: the length-prefixed terminal type, four 4-byte ints (rows, columns, pixel width,
		// pixel height), then a mode list ended by one zero byte. With "dumb" the message is 8 +
		// 16 + 1 = 25 bytes.
		byte[] term_type = formatPayload( _termType );

		// Terminal Height
		byte[] term_ht = new byte[4];
		// Only index 3 is set, so the value is 126; the other three bytes stay 0.
		term_ht[3] = 126;		// least significant byte

		// Terminal Width
		byte[] term_wid = new byte[4];
		term_wid[3] = 126;		// least significant byte

		// Graphical Width
		byte[] term_wid_grap = new byte[4];
		term_wid_grap[3] = 0;	// 0 == unspecified

		// Graphical Height
		byte[] term_ht_grap = new byte[4];
		term_ht_grap[3] = 0;		// 0 == unspecified

		// TTY Mods
		byte[] tty_mod = new byte[1];
		tty_mod[0] = 0;			// 0 == TTY_OP_END

		byte[] msg = new byte[ term_type.length +
			term_ht.length +
			term_wid.length +
			term_wid_grap.length +
			term_ht_grap.length +
			tty_mod.length ];

		// offset carries the write position from one copy loop to the next, so the fields follow
		// each other in this order.
		int j = 0;
		int offset = 0;
		for( j = 0; j < term_type.length; j++ )
			msg[offset++] = term_type[j];

		for( j = 0; j < term_ht.length; j++  )
			msg[offset++] = term_ht[j];

		for( j = 0; j < term_wid.length; j++ )
			msg[offset++] = term_wid[j];

		for( j = 0; j < term_wid_grap.length; j++ )
			msg[offset++] = term_wid_grap[j];

		for( j = 0; j < term_ht_grap.length; j++ )
			msg[offset++] = term_ht_grap[j];

		for( j = 0; j < tty_mod.length; j++ )
			msg[offset++] = tty_mod[j];

		return msg;
	}

	// Verify SSH Version Information
	//
	private void verifyVersion() throws SSHException, IOException
	{
		// The version line is taken from a single socket read, so only what that read returned is
		// checked.
		byte[] out = readBytes();
		String outStr = new String( out );
		if( Env._dbg )
			log.debug( "SSH version string from device: '" + outStr + "'" );
		if( outStr.toUpperCase().indexOf( _version15 ) != -1 )
			_remoteVersion = _version15;
		else if( outStr.toUpperCase().indexOf( _version199 ) != -1 )
			_remoteVersion = _version199;
		else  {
			// An unsupported version closes the socket and streams before throwing.
			invalidate();
			throw new SSHException( "Unsupported SSH Version '" + outStr + "'" );
		}
		if( Env._dbg )
			log.debug( "Remote host SSH server is using " + _remoteVersion );
		_out.write( (_localVersion + "\n").getBytes() );
		_out.flush();

	}

	/**
	 * Shared staging area for raw reads, sized as 4 length bytes plus 8 padding bytes plus 262144
	 * body bytes; each read copies out only the part it filled.
	 */
	private byte[] _buf = new byte[ 4 + 8 + 262144 ];		// +4 for 'packet size' field, +8 for padding

	private byte[] readBytes() throws SSHException, IOException
	{
		if( Env._trace )
			log.trace( "In SSHTransport.readBytes()" );

		// A single read, which may return fewer bytes than a whole message.
		int bytesRead = _in.read( _buf );
		if( bytesRead == -1 )	//the other side disconnected
			throw new SSHException( "Disconnected from remote host" );

		if( Env._ver )
			log.verbose( "bytesRead == " + bytesRead );

		byte[] bytes = new byte[ bytesRead ];
		System.arraycopy( _buf, 0, bytes, 0, bytesRead );

		return bytes;
	}

	// Read a packet and return the data as byte array.
	//
	public synchronized byte[] read() throws SSHException, IOException {
		// Returns the contents of the next packet that is not IGNORE, or null when the packet has
		// no contents. A disconnect has already closed the connection inside readPacket and is
		// then raised here.
		SSHPacket pack = readPacket();
		if( pack.type == MsgType.SSH_MSG_DISCONNECT )
			throw new SSHException( "Received SSH_MSG_DISCONNECT" );
		if( Env._ver )
			log.verbose( "read() returning packet contents ==\n{" + pack.toString() + "}" );
		byte[] b = pack.toBytes();
		if( b == null )  {
			if( Env._dbg )
				log.debug( "Null packet in SSHTransport.read()" );
			return null;
		}
		return b;
	}

	//Read the packet and return it as SSHPacket
	//
	public synchronized SSHPacket readPacket() throws SSHException, IOException {

		//first, read from the socket until at least 4 bytes have been read
		
		byte[] pktLenField = new byte[4];
		// The first read can return 1 to 4 bytes, so the loop below completes the length field.
		int count = _in.read( pktLenField );  
		if( count == -1 )	//the other side disconnected
			throw new SSHException( "Disconnected from remote host" );
		while( count < 4 )  {
			if( Env._dbg )
				log.debug( "Unable to read entire (4 bytes) packet len field; retrying..." );
			int n = _in.read( pktLenField, count, 4-count );
			if( n == -1 )
				throw new SSHException( "Disconnected from remote host" );
			count += n;
		}
		// The length field is copied into _buf so the whole packet, length included, sits from
		// index 0, and count already points past it.
		for( int i = 0; i < 4; i++ )
			_buf[i] = pktLenField[i];
		int packetLength = MiscFunctions.calculateLength( pktLenField );
		// Padding is 1 to 8 bytes, never 0. A length of 13 gives padding 3 and a total of 20
		// bytes; a length of 16 gives padding 8 and a total of 28.
		int paddingLength = 8 - (packetLength % 8);
		int totalPktLen = paddingLength + packetLength + 4;
		int pktReadLen = paddingLength + packetLength;	// Length of the packet not including the 'packet size' field
		
		// Grow the socket's receive buffer if the incoming packet does not fit

		int rcvBufSize = _socket.getReceiveBufferSize();
		if( Env._ver )
			log.verbose( "Socket's receive buffer size == " + rcvBufSize );
		// For example, a pktReadLen of 100000 with a 65536-byte buffer asks for 100004 bytes.
		if( rcvBufSize < pktReadLen ) {
			if( Env._dbg )
				log.debug( "Socket receive buffer is too small, for incoming packet of size " + (pktReadLen + 4) );
			if( Env._ver )
				log.verbose( "calling setReceiveBufferSize(" + (pktReadLen + 4) + ")" );
			_socket.setReceiveBufferSize( pktReadLen + 4 );
		}

		if( Env._ver )
			log.verbose( "//***// pktReadLen == " + pktReadLen );
			
		// Now that we have the 4-byte packet length field, read the remaining bytes
		
		while( count < totalPktLen )  {
			int n = _in.read( _buf, count, (totalPktLen-count) );
			if( n == -1 )
				throw new SSHException( "Disconnected from remote host" );
			count += n;
		}
		byte[] ba = new byte[ totalPktLen ];
		System.arraycopy( _buf, 0, ba, 0, totalPktLen );	//copy the packet, not the rest of the buffer
		SSHPacket pack = new SSHPacket( _pktMgr == null ? ba : _pktMgr.decrypt( ba ) );	//PUBLIC_KEY comes before the cipher
		if( Env._ver )
			log.verbose( "Received packet of type " + pack.type );
		// IGNORE packets are skipped by reading the next packet, so callers never receive one.
		if( pack.type == MsgType.SSH_MSG_IGNORE )   {
			if( Env._ver )
				log.verbose( "Received an IGNORE packet..." );
			return readPacket();
		}
		if( pack.type == MsgType.SSH_MSG_DISCONNECT )  {
			if( Env._dbg )
				log.debug( "Received SSH_MSG_DISCONNECT" );
			// The connection is closed, but the packet is still returned so the caller can check
			// its type.
			invalidate();
		}
		return pack;
	}

	
	public synchronized void write( String sendStr ) throws IOException, SSHException {
		if( Env._ver )
			log.verbose( "In write( \"" + sendStr + "\" )" );
		write( sendStr.getBytes() );
	}

	public synchronized void write( byte[] ba ) throws IOException, SSHException {
		if( Env._ver )
			log.verbose( "write(\"" + StrUtil.toString( ba ) + "\")" );
		// Each call sends one STDIN_DATA packet carrying the given bytes.
		sendPacket( MsgType.SSH_CMSG_STDIN_DATA, ba );
	}

	public synchronized void write( byte b ) throws IOException, SSHException {
		if( Env._ver )
			log.verbose( "write(\"" + StrUtil.toString( b ) + "\")" );
		sendPacket( MsgType.SSH_CMSG_STDIN_DATA, new byte[]{b} );
	}

	//order of byte[] allocation is as follows:
	// 4 bytes - payload length
	// payload.length - payload
	//***
	static byte[] formatPayload( String payload )  {
		return formatPayload( payload.getBytes() );
	}

	/**
	 * Prefixes the payload with its length as 4 bytes, most significant byte first. A 300-byte
	 * payload gets 0, 0, 1, 44; an empty one becomes four zero bytes.
	 */
	static byte[] formatPayload( byte[] payload )
	{
		int length = payload.length;
		byte[] b = new byte[ 4 + length ];
		b[3] = (byte)(length & 0xFF);
		b[2] = (byte)((length >> 8) & 0xFF);
		b[1] = (byte)((length >> 16) & 0xFF);
		b[0] = (byte)((length >> 24) & 0xFF);
		for( int i = 0; i < length; i++ )
			b[i+ 4] = payload[i];
		return b;
	}



	/**
	 * Counts bytes already buffered on the stream, not whole packets, so a nonzero value may cover
	 * only part of a packet.
	 */
	public synchronized int available() throws IOException  {
		return _in.available();
	}

	/**
	 * Sends a DISCONNECT with a reason text and then releases the socket; this needs a connect
	 * that got as far as building the PacketManager. With no socket it only logs.
	 */
	public void close() throws IOException {
		if( _socket == null )  {
			if( Env._err )
				log.error( "SSHTransport.close() called in unconnected state" );
			return;
		}
		if( Env._trace )
			log.trace( "Closing SSH connection to " + _socket.toString() );
		String msg = "Client closing the connection";
		byte[] pkt_msg = _pktMgr.format( MsgType.SSH_MSG_DISCONNECT, formatPayload( msg ) );
		_out.write( pkt_msg );
		_out.flush();
		invalidate();
	}
	
	/**
	 * Closes and nulls both streams and the socket, so any later read or write needs a new
	 * connect. It is called on an unsupported version, on a received disconnect, and from close.
	 */
	private void invalidate() throws IOException  {
		if( Env._trace )
			log.trace();
		_in.close();
		_in = null;
		_out.close();
		_out = null;
		_socket.close();
		_socket = null;
	}

	/**
	 * Value from the last connect; it is 0 before any connect.
	 */
	public long getLatency()  {
		return _latency;
	}
	
	// get the input buffer size of the socket
	public int getInputBufSize() throws SSHException  {
		// Reflects any growth that readPacket applied to the receive buffer.
		try {
			return _socket.getReceiveBufferSize();
		}
		catch( SocketException sE )  {
		if( Env._err )
			sE.printStackTrace();
			throw new SSHException( sE.toString() );
		}
	}

	// get the output buffer size of the socket
	public int getOutputBufSize() throws SSHException  {
		try  {
			return _socket.getSendBufferSize();
		}
		catch( SocketException sE )  {
		if( Env._err )
			sE.printStackTrace();
			throw new SSHException( sE.toString() );
		}
	}
	
	/**
	 * Console helpers used by main.
	 */
	public static void println( Object o )  {
		System.out.println( o );
	}

	public static void print( Object o )  {
		System.out.print( o );
	}

	public static void printerr( Object o )  {
		System.err.println( o );
	}

}
