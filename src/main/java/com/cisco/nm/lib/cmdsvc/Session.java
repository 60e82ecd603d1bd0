package com.cisco.nm.lib.cmdsvc;

import com.cisco.nm.lib.cmdsvc.common.LogWrapper;
import com.cisco.nm.lib.cmdsvc.common.StrUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Basic methods and fields for a command service session (SSH or
 * telnet). This class is abstract and is not instantiated directly.
 */
public abstract class Session
{
	int   _usage    = 0;
	Stack _stack    = new Stack();
	public String NL;
	long  _latency;
	String _prompt;
	StreamFilterIf _filter   = null;
	byte DEL = 127; // ASCII DELete (backspace/rubout)
	boolean _capture         = false;
	boolean _setTermSucceeded; //flag that records whether setting up the terminal succeeded
	StringBuffer _buffer     = new StringBuffer();
	SessionWriter _writer    = null;
	String _tuneStr          = Env._tuneStr;    // Marker string typed after the last command in quickSend()
	private OutputStream  _rawLogStream    = null;
	public String _userName      = null;
	public String _password      = null;
	/**
	 * Sets the <code>OutputStream</code> to which raw output data
	 * from the router is sent.
	 * @param ostream <code>OutputStream</code> to which raw data from the
	 * device is sent.  If <code>null</code> is passed in, raw data is
	 * not sent anywhere.
	 */
	synchronized void setRawLogStream( OutputStream ostream )
	{
		if ( Env._trace ) log.trace();
		this._rawLogStream = ostream;
		// Setting a stream turns logging back on even after disableRawLog(), and a null stream
		// turns it off.
		if ( null == this._rawLogStream )
		{ this._doRawLog = false;}
		else
		{ this._doRawLog = true;}
		if( Env._ver ) log.verbose( "EXITING setRawLogStream(" + ostream + ")" );
	}
	/**
	 * Gets the <code>OutputStream</code> to which raw output data from
	 * the router is sent.
	 */
	synchronized OutputStream getRawLogStream()
	{ return this._rawLogStream;}
	/**
	 * Writes the <code>byte</code>s to the <code>OutputStream</code> to which
	 * <code>_rawLogStream</code> points, if it is non-<code>null</code>.
	 * @throws java.io.IOException
	 */
	protected synchronized void rawLog( byte[] b ) throws IOException
	{
		if( Env._ver ) log.verbose( "Session:" + this + ",_rawLogStream:" + this._rawLogStream );
		if ( ( null == b ) || (0 == b.length) ) return;
		if ( (null != this._rawLogStream) && (this._doRawLog) )
		{
			// A failed write is only logged, so raw logging never aborts session I/O.
			try { this._rawLogStream.write( b );}
			catch( IOException e )
			{ if ( Env._dbg ) log.debug( "Caught " + e + " in rawLog()" );}
		}
	}
	/**
	 * Disables raw logging for this session so a stream is not used. Calls to
	 * <code>rawLog()</code> will have no effect.
	 */
	synchronized void disableRawLog() { this._doRawLog = false;}
	/**
	 * Restarts raw logging after it has been disabled.
	 */
	synchronized void enableRawLog() { this._doRawLog = true;}
	/**
	 * Boolean telling whether <code>rawLog()</code> should log/append the
	 * session's raw data. If <code>false</code>, the call is ignored.
	 */
	private boolean _doRawLog = false;
	/** The default timeout for socket creation. */
	long _socketCreateTimeout = Env._loginTimeout;
	/** Low-level TCP socket of the session. */
	Socket _socket;
    static final int DEFAULT_SO_TIMEOUT = 45000; //45s
    /* socket level timeout */
    int _soTimeout = DEFAULT_SO_TIMEOUT;
    /* Transport timeout from the platform time delays; -1 if not set */
    int _soTransTimeout = -1;
    boolean _isTimeoutSet = false;
    boolean _forceTimeout = false;
    private static LogWrapper log;
    InetAddress _ip;

   Session() {
	// log is static, so each new session replaces the logger shared by all sessions.
	log = LogWrapper.instance(this);
   }

	/** Connects and logs in to the device at the given address and port. */
	public abstract void connect(InetAddress ip, int port, String username, String password, Platform p)
		throws IOException, CmdSvcException;
	/**
	 * @param username login username
	 * @param password login password
	 * @param p Platform data for the device
	 */
	public void connect(String username, String password, Platform p)
		throws IOException, CmdSvcException
	{
		// _ip and _port must be set before this overload is used; _port defaults to 0.
		if ( _ip == null )
		{ throw new CmdSvcException( "Null _ip, cannot connect to device" ); }
		
		// TuneSleepMillis is taken from the property when it parses as an integer. A missing
		// property, a bad number or null _timeDelays all fall back to the platform value.
		if(p._timeDelays != null) {
			String tuneSleep  = p._timeDelays.getProperty( "TuneSleepMillis" );  
			if ( tuneSleep != null ) { 
				try {
					_tuneSleepMillis = Integer.parseInt( tuneSleep.trim()); 
				}
				catch(NumberFormatException nfe){
					_tuneSleepMillis = p.getTuneSleepMillis();
				}
				
			}
			else
				_tuneSleepMillis = p.getTuneSleepMillis();
		}
		else	
			_tuneSleepMillis = p.getTuneSleepMillis();
		
		if( p._timeDelays != null )
		{
			String loginTimeOut = p._timeDelays.getProperty( "LoginTimeout" );
			if( null != loginTimeOut )
			{
				// A non-numeric LoginTimeout leaves the previous value in place, which is either
				// Env._loginTimeout or the value from an earlier connect.
				try { _socketCreateTimeout = Integer.parseInt( loginTimeOut.trim() );}
				catch( NumberFormatException nfe ) { 
					//do nothing
				}
			}
		}
		
		/* Transport (socket) timeout */
		if( p._timeDelays != null )
		{
			String transTimeOut = p._timeDelays.getProperty( "TransportTimeout" );
			if( null != transTimeOut )
			{
				try {
					_soTransTimeout = Integer.parseInt( transTimeOut.trim() );
					log.debug("Setting Socket Transport value as : " +_soTransTimeout);
					} 
				catch( NumberFormatException nfe ) { 
					// -1 is the "not set" value that setSoTimeout() checks for, so a configured -1
					// also means not set.
					_soTransTimeout = -1;
				}
			}
			else
				_soTransTimeout = -1;
		}
		connect( _ip, _port, username, password, p );
	}
	/**Close the existing connection*/
	public abstract void close() throws CmdSvcException;
	int _port = 0;
	 /** @return text of output until prompt is reached */
	public String send(String cmd) throws CmdSvcException {
		// The null is held in a typed local so the call binds to send(String, OutputStream); a
		// bare null literal would be ambiguous with send(String, PromptHandlerIf).
		OutputStream ostream = null;
		return send( cmd, ostream );
	} 
	/**Sends a command ending with '?' and returns the device's auto-complete output.*/
	public String sendAutoComplete( String cmd, OutputStream ostream )
		throws CmdSvcException
	{
		if ( Env._trace )
		{ log.trace( "Session.sendAutoComplete( \"" + StrUtil.trimAllNL(cmd) + "\", OutputStream )" ); }
		if ( !cmd.endsWith( "?" ) ) 
		{
			throw new CmdSvcException( "sendAutoComplete() called with " +
			"command not ending with '?': {" + cmd + "}" );
		}
		// Strip the question mark so that we can type in as many characters
		// as we wish before having to deal with the auto complete behavior
		String subCmd = cmd.substring( 0, cmd.length()-1 );
		if ( Env._dbg ) log.debug( "writing autocomplete command '" + subCmd + "' to the device" );
		String out = "";
		try
		{
			_writer.write( this, subCmd );
			// Wait twice our network latency to allow the IOS to catch up
			Thread.sleep( _latency * 2 );
			// Typing "?" after the partial command makes the device list completions and then
			// retype the partial command. That is why the output must end with subCmd.
			rawWrite( "?" );
			Thread.sleep( _latency * 2 );
			out = flushStream();
			if (out == null) {
				throw new CmdSvcException(
					"Unknown behavior in response to sendAutoComplete(); null device output" );
			}
			if (!out.endsWith(subCmd)) {
				log.debug( "*** subCmd == '" + subCmd + "'" );
				throw new CmdSvcException( "Unknown behavior in response to " +
					"sendAutoComplete(); device output:\n{" + out + "}" );
			}
			// Back up the cursor and wipe out the text we typed in so the
			// session is in a good state before proceeding
			for (int j = 0; j < subCmd.length(); j++) {
				 // Backup one
				this.rawWrite(DEL);
				// Each DEL erases one character and one raw chunk is read to consume its echo.
				// rawRead() bypasses the filter and capture, so these echoes never reach _buffer.
				this.rawRead();
			}
			// Only the text before the retyped command is kept; trimPrompt then drops the prompt
			// printed ahead of it.
			out = out.substring( 0, out.lastIndexOf(subCmd) );
			out = trimPrompt( out );
			if ( ostream != null )
			{
				ostream.write( out.getBytes() );
				ostream.flush();
			}
		} catch (InterruptedException iE) {
			if (Env._err) log.printStackTrace(iE);
			throw new CmdSvcException( iE );
		} catch (IOException ioE) {
			if (Env._err) log.printStackTrace(ioE);
			throw new CmdSvcException( ioE );
		}
		return out;
	}
	/**Blocks until prompt is reached plus sends output to the argument stream.*/
	public String send(String cmd, OutputStream ostream) throws CmdSvcException {

		if ( Env._trace ) log.trace(
			"Session.send( \"" + StrUtil.trimAllNL(cmd) + "\", OutputStream )" );

		// Unread input would be taken as part of this command's response, so the call is refused
		// instead.
		if ( available() > 0 ) throw new CmdSvcException(
			"send() called with SSH packets in the buffer" );

		cmd = StrUtil.trimEndNL( cmd );
		
		/* If command contains a '?' try to handle as an auto-complete command */
		if ( cmd.indexOf( "?" ) != -1 )
		{
			if ( Env._dbg ) log.debug( "command contains a '?'; this may be " +
				"an auto-complete command" );
			if ( cmd.endsWith( "?" ) )
			{
				return this.sendAutoComplete( cmd, ostream );
			}
			else if ( Env._err )
			{
				log.error( "Warning: command '" + cmd + "' contains a '?' but does not " +
				"end with '?'" );
			}
		}
		/* If not auto-complete command or not ending with '?', nothing	special is required */
		cmd = cmd + NL;
		StringBuffer out = new StringBuffer();
		try {
			_writer.write( this, cmd );
			try					{ Thread.sleep( _latency*2 ); } 
			catch( Exception e) {
				if ( Env._err ) log.printStackTrace( e );
				throw new CmdSvcException( e.toString() ); 
			}

			boolean loop = true;
			boolean firstLoop = true;
			StringBuffer tmp = new StringBuffer();
			while ( loop )
			{
				if (Env._ver) log.verbose( "Calling Session.read()" );
				tmp.append(this.read()); 

				/* Strip leading newlines from the first chunk read. */
		  		if ( firstLoop )
		  		{
					firstLoop = false;
					String trimStr = StrUtil.trimStartNL( tmp.toString() );
					tmp.setLength(0);
					tmp.append(trimStr);
		  		}
				// Watch for the prompt at the end of the string
				if ( StrUtil.endsWithFragment(tmp.toString(), new String[]{_prompt},
											  new String[]{"\n","\r"}) )
				{
					if ( Env._dbg ) log.debug( "Prompt fragment found; flushing stream");
					
					/* Counts the milliseconds spent flushing while waiting for the
					 * prompt; Env.flushStream_Timeout bounds the wait. */
					int waitedMillis = 0;

					// waitedMillis adds 100 per flush call, not wall time. Each flushStream(100)
					// idles at least 100 ms, and longer while data keeps arriving. Once the limit
					// is reached the prompt is appended, so the loop always ends.
					while ( !tmp.toString().endsWith(_prompt) )
					{
						tmp.append(this.flushStream( 100 ));
						waitedMillis +=100;
						if (waitedMillis >= Env.flushStream_Timeout) {
							/* The prompt did not come back in time; append it
							 * manually so the loop ends. */
							tmp.append(_prompt);
							if ( Env._dbg ) 
								log.debug( "device/cmdsvc behavior is not expected in this corner case" );
						} 
					}
				} // end if
				out.append(tmp); //append tmp into out

				if (out.toString().endsWith(_prompt)) {
					if ( Env._dbg ) 
						log.debug( "_prompt found in output in send() while loop" );
					// Chop off the prompt
					String trimmedStr = trimPrompt( out.toString() );
					out.setLength(0);
					out.append(trimmedStr);

					// Handles last sent of data
					String trimTmp = trimPrompt( tmp.toString() );
					tmp.setLength(0);
					tmp.append(trimTmp);

					loop = false; // Exit the while loop
				}
				
				if (tmp.length() > 0) {
					if (Env._ver)
						log.verbose( "Saving output == {" + tmp + "}\n" );
					
					if (ostream != null) { 
						if (Env._ver) 
							log.verbose( "Sending the following to ostream:\n{" + tmp + "}" );
						
						ostream.write( tmp.toString().getBytes() );
						
						if (Env._ver) 
							log.verbose( "Flushing ostream..." );
						
						ostream.flush();
						
						if (Env._ver) 
							log.verbose( "...Finished flushing ostream" );
					}
					/* reset the stringbuffer */
					tmp.setLength(0);
				}
			} //end while loop
			if ( ostream != null ) ostream.flush();
		} // end try
		catch( IOException e) {
			if (Env._err) log.printStackTrace(e);
			throw new CmdSvcException( e );
		}
		if ( Env._dbg ) log.debug( "Returning from Session.send('" + cmd + "')" );

		return trimPrompt( out.toString() );
	}
	/** Reads from input stream and runs SSH packet through filter. */
	public synchronized String read() throws IOException,
		CmdSvcException { return this.filter(this.rawRead());
	}
	
	/** Calls <tt>writer.write( this, cmd, echoRemove )</tt> */
	public void write(String cmd, boolean echoRemove, SessionWriter writer)
		throws IOException, CmdSvcException {
		writer.write( this, cmd, echoRemove );
	}

	/** Writes the command with the session's own writer. */
	public void write( String cmd, boolean echoRemove )
		throws IOException, CmdSvcException { _writer.write( this, cmd, echoRemove );
	}
	/** Writes the command with the session's own writer. */
	public void write(String cmd) throws IOException, CmdSvcException {
		_writer.write( this, cmd );
	}
	/** Reads directly from SSH pipe and does not filter SSH packets. */
	public abstract String rawRead() throws IOException, CmdSvcException;
	
	/** Writes to output stream and does not buffer. */
	public abstract void rawWrite(String cmd) throws IOException, CmdSvcException;
	
	/** Writes to output stream and does not buffer. */
	public abstract void rawWrite(byte[] data) throws IOException, CmdSvcException;
	
	/** Writes to output stream and does not buffer. */
	public abstract void rawWrite(byte data) throws IOException, CmdSvcException;
	
	/** This is an interactive send()
	 * @see #send(String)
	 */
	/* If the handler is null, default to return send() */
	public String send(String cmd,  PromptHandlerIf handler) throws CmdSvcException {

		if ( available() > 0 ) { throw new CmdSvcException("send() called with SSH packets in the buffer"); }
		if ( handler==null ) return send(cmd);
		cmd = StrUtil.trimEndNL( cmd );
		cmd = cmd + NL;

		return interact( cmd, handler );
	}
	/**
	 * Sends the commands back to back: each next command is typed as soon as
	 * the echo of the previous one is seen, and the output in between is
	 * collected as the previous command's response.
	 * @return one response per command, or <code>null</code> if no commands were given
	 */
	public String[] quickSend(CliCmd[] cmds, DeliverProgressIf progress, String DelStr)
		throws IOException, CmdSvcException
	{
		// Null or empty input returns null, not an empty array.
		if ( cmds == null || cmds.length == 0 ) return null;
		int len = cmds.length;
		if ( Env._trace ) log.trace( "quickSend( cmds.length == " + len + " )" );
		for ( int i = 0; i < len; i++ ) {
			if ( cmds[i]._promptHandler != null )
			{ throw new CmdSvcException( "PromptHandler is not supported in quickSend()" ); }
		}
		String[] resps = new String[len];
		StringBuffer outbuf = new StringBuffer();
		StringBuffer respbuf = new StringBuffer();
		int recd = 0;
		int outbufIdx = 0;
		String firstCmd = cmds[0]._cmd.trim();
		if ( progress != null ) progress.delivering( firstCmd );
		if ( Env._dbg ) log.debug( "Using quickSend for '" + firstCmd + "'" );
		// The first command is typed without a newline and its echo is discarded, so the echo
		// never appears in the first response.
		rawWrite( firstCmd );
		// Wait for the echo of the first command
		while ( !outbuf.toString().endsWith(firstCmd) ) { outbuf.append( rawRead() ); }
		outbuf.setLength(0);
		rawWrite( NL );
		for ( ; recd < len - 1; recd++ )
		{
			int prevIdx = recd;
			int curIdx = recd + 1;
			String prevCmd = cmds[prevIdx]._cmd.trim();
			String curCmd = cmds[curIdx]._cmd.trim();
			if ( Env._dbg ) log.debug( "quickSend(), prevCmd: '" + prevCmd + "', curCmd: '" + curCmd + "'" );
			outbuf.setLength(0);
			respbuf.setLength(0);
			outbufIdx = 0;
			if ( Env._dbg ) log.debug( "Using quickSend for '" + curCmd + "'" );
			outbuf.append( rawRead() );
			// The next command is typed before the previous response is complete. Everything read
			// until its echo belongs to the previous command.
			rawWrite( curCmd );
			// Everything up to the echo of the current command belongs to the previous one
			while ( !outbuf.toString().endsWith(curCmd) )
			{
				outbuf.append( rawRead() );
				if ( Env._ver ) log.verbose( "quickSend(), outbuf:\n{" + outbuf + "}" );
				// Only whole lines move into the response: text up to the last NL is copied, and
				// outbufIdx marks how far copying has got. With NL "\r\n" and outbuf "abc\r\nde",
				// nlIdx is 3 and "abc" is copied; the next copy starts at that "\r\n". The
				// trailing line holding the prompt and the echoed command is never copied.
				int nlIdx = outbuf.lastIndexOf( NL );
				if ( Env._ver ) log.verbose( "quickSend(), outbufIdx: " + outbufIdx + ", nlIdx: " + nlIdx );
				if ( nlIdx > outbufIdx )
				{
					if ( cmds[prevIdx]._ostream != null )
					{ cmds[prevIdx]._ostream.write( outbuf.substring(outbufIdx, nlIdx).getBytes() ); }
					respbuf.append( outbuf.substring(outbufIdx, nlIdx) );
					if ( Env._ver ) log.verbose( "quickSend(), respbuf:\n{" + respbuf + "}" );
					outbufIdx = nlIdx;
				}
			}
			resps[prevIdx] = respbuf.toString();
			if ( cmds[prevIdx]._responseHandler != null )
			{
				// If a handler throws, the remaining commands are never submitted, although
				// earlier ones have already run.
				try { cmds[prevIdx]._responseHandler.handle( cmds[prevIdx]._cmd, resps[prevIdx] ); }
				catch ( Exception e )
				{
					if ( Env._err ) log.printStackTrace( e );
					throw new CmdSvcException( e );
				}
			}
			if ( progress != null ) progress.delivered( prevIdx );
			// The newline that submits curCmd is sent only after the previous response has been
			// handled.
			rawWrite( NL );
			if ( progress != null ) progress.delivering( curCmd );
		}
		int lastIdx = recd;
		outbuf.setLength(0);
		respbuf.setLength(0);
		outbufIdx = 0;
		outbuf.append( rawRead() );
		// Type the tune marker so the end of the last response can be detected
		rawWrite( _tuneStr );
		while ( !outbuf.toString().endsWith(_tuneStr) )
		{
			outbuf.append( rawRead() );
			int nlIdx = outbuf.lastIndexOf( NL );
			if ( nlIdx > outbufIdx )
			{
				if ( cmds[lastIdx]._ostream != null )
				{ cmds[lastIdx]._ostream.write( outbuf.substring(outbufIdx, nlIdx).getBytes() ); }
				respbuf.append( outbuf.substring(outbufIdx, nlIdx) );
				outbufIdx = nlIdx;
			}
		}
		resps[lastIdx] = respbuf.toString();
		if ( cmds[lastIdx]._responseHandler != null )
		{
			try { cmds[lastIdx]._responseHandler.handle( cmds[lastIdx]._cmd, resps[lastIdx] ); }
			catch ( Exception e )
			{
				if ( Env._err ) log.printStackTrace( e );
				throw new CmdSvcException( e );
			}
		}
		if ( progress != null ) progress.delivered( lastIdx );
		// Erase the tune marker again
		for ( int i = 0; i < _tuneStr.length(); i++ ) {
			rawWrite( DelStr );
			rawRead();
		}
		return resps;
	}
	/**Delivers a command followed by a newline and reads the output until the prompt returns.
	 * @param cmd CLI command to deliver
	 * @param timeout the length of time to wait for nothing in response before assuming the command is complete
	 * @return the device output minus the prompt
	 */
	public String deliver(String cmd, long timeout) throws CmdSvcException {
		return this.deliver( cmd, timeout, null );
	}
	
	/**@see #deliver(String,long)
	 * @param cmd CLI command to deliver
     * @param timeout the length of time to wait for nothing in response before
     * assuming the command is complete
     * @param handler PromptHandler used to respond to prompts issued by 
     * the device during command execution
     * @return the device output minus the prompt
     */
	public String deliver(String cmd, long timeout, PromptHandlerIf handler)
		throws CmdSvcException
    {
		if ( Env._trace )
		{
			String msg = "deliver('" + cmd + "'";
			msg = msg + ",timeout=" + timeout;
			if ( handler == null ) msg = msg + ")";
			else msg = msg + ",PromptHandlerIf)";
			log.trace( msg );
		}
		if ( available() > 0 )
		{ throw new CmdSvcException( "deliver() called with data in the buffer" ); }
		cmd = StrUtil.trimEndNL( cmd );
		boolean retune = false;
		String out = "";
		if ( handler == null )
		{
			if ( Env._trace ) log.trace( "Session.deliver( \"" + StrUtil.trimAllNL(cmd) + "\" )" );
			boolean loop = true;
			try {
				_writer.write( this, cmd );
				// The read timeout is the larger of three latencies and the caller's timeout. With
				// a latency of 40 ms and a timeout of 100 ms it is 120 ms.
				setSoTimeout(_latency*3 > timeout ? _latency*3 : timeout );
				rawWrite( NL );
			}
			catch(IOException e) {
				if ( Env._err ) log.printStackTrace( e );
				resetTimeout();
				throw new CmdSvcException( e );
			}
			// Read whatever useful output comes until we get the prompt
			while ( loop )
			{
				try {
					String tmp = this.read();
					if ( tmp != null ) out = out + tmp;
				}
				catch( IOException e ) {
					// A read failure, including a socket read timeout, ends the loop without a
					// prompt and marks the session for retuning.
					retune = true;
					loop = false;
				}
				// This test is the good-test since we expect the prompt
				if ( out.endsWith(_prompt) ) { retune = false; loop = false;}
			} // end while(loop)
			

		} // end if handler==null;
		else {	out = this.interact( cmd, handler, timeout );
				if (out.endsWith(_prompt)) retune = false;
		}
		out = trimPrompt( out );
		// connected() itself types a newline and consumes pending output, so this check changes
		// the device state.
		if ( !this.connected() )
			{
			throw new CmdSvcException(
				"Delivery of '" + cmd + "' caused session to close" );
		}
		this.resetTimeout();
		if ( retune )
		{
			this.tune(); // resets _prompt if necessary
			out = trimPrompt( out ); // Retry using the new _prompt
		}
		out = StrUtil.trimAllNL(out); 
		return out;
	}
	/**
     * Provides an interactive send method with the device with the given
     * PromptHandler
     */
	synchronized String interact( String cmd, PromptHandlerIf handler ) throws CmdSvcException
	{ return interact( cmd, handler, getTimeout() );}
	/**
	 * Resets the SoTimeout to the _soTimeout value.  Default is 45 seconds.
	 */
	protected void resetTimeout() throws CmdSvcException
	{ this.setSoTimeout( _soTimeout );}
	
	/**
     * Sends the given command down and executes handler until it is done.
     * A null handler is rejected.
     */
	synchronized String interact(String cmd, PromptHandlerIf handler, long timeout ) throws CmdSvcException
	{
		if ( Env._trace )
		{ log.trace( "interact('" + StrUtil.trimAllNL(cmd) + "'" + ",PromptHandlerIf)" ); }
		if (handler==null) {throw new CmdSvcException("Null PromptHandler in Session.interact()");}
		cmd = StrUtil.trimEndNL( cmd );
		
		try { 
				_writer.write( this, cmd );
		}
		catch (IOException e) { if ( Env._err ) log.printStackTrace( e ); throw new CmdSvcException( e ); }
		/* set the soTimeOut in socket level for interactive command */
		this.setSoTimeout( timeout );
		String tmp;
		String out;
		boolean handlerDone;
		try {
			// The newline is sent separately from the command since
			// commands like 'telnet' may ignore extra newlines
			// until a timeout passes.
			this.rawWrite( NL ); 
			// New initializations
			tmp = null;
			out = "";
			handlerDone = false;
		}
		catch ( IOException e )
		{
			if ( Env._err ) log.printStackTrace( e );
			throw new CmdSvcException( e );
		}
		try {
			// The loop ends only when done() returns true; otherwise only a socket read timeout,
			// raised as an IOException, stops it.
			while(!handlerDone) {
				if (Env._ver) log.verbose( "Calling read() from interact()" );
				tmp = this.read();
				if ( out != null ) out = out + tmp;
				// A strict handler treats a prompt seen before done() as failure; a non-strict one
				// only logs it.
				if ((out.indexOf(_prompt)) != -1) {
					String msg = "prompt found in device output during interactive command";
					if ( handler.isStrictParse() ) { this.resetTimeout(); throw new CmdSvcException( msg ); }
					else { if ( Env._dbg ) log.debug( msg ); }
				}
				PromptHandlerAction action = null;
				
				try { action = handler.handle( tmp ); }
				catch ( Exception e )
				{
					if (Env._err) log.printStackTrace(e);
					//set the time out
					this.resetTimeout();
					throw new CmdSvcException(e);
				}
				
				if ( action == null ) {
					if ( Env._dbg )
						log.debug( "handle() returned null PromptHandlerAction" );
				}
				else
				{
					String[] handleCmds = action._cmds;
					if ( handleCmds == null ) {
						this.resetTimeout();
						throw new CmdSvcException( "PromptHandlerAction returned with null command array" );
					}
					if ( action._sendNewline ) {
						if ( Env._dbg ) log.debug( "Adding newlines to the end of PromptHandlerAction" + "commands" );
						for ( int i = 0; i < handleCmds.length; i++ ) {
							// This rewrites action._cmds in place. trimEndNL first keeps repeated
							// use from adding a second newline.
							handleCmds[i] = StrUtil.trimEndNL(handleCmds[i])+NL;
					} }
					for ( int i = 0; i < handleCmds.length; i++ ) {
						if ( Env._dbg )
							log.debug( "Writing PromptHandler command '" +
								StrUtil.trimAllNL(handleCmds[i]) +
								"' to the device" );
						
						SessionWriter writer = _writer;
						
						// A writer carried by the action replaces the session writer for that
						// action's commands only.
						if ( action._writer != null ) { writer = action._writer; }
						
						writer.write( this,	handleCmds[ i ], action._echoRemove );
					}
				} // action != null
				try { handlerDone = handler.done(); }
				catch( Exception e ) {
					if ( Env._err ) log.printStackTrace( e );
					this.resetTimeout();
					throw new CmdSvcException( e );
				}
			} // end while( !handlerDone )
		}// end try
		catch( IOException e ) {
			if (Env._err) log.printStackTrace(e);
			this.resetTimeout();
			throw new CmdSvcException(e);
		}
		String ret;
		try {
			// Strict with flush returns only the flushed remainder, strict without flush returns
			// "", and non-strict returns out plus an optional flush.
			if ( handler.isStrictParse() ) {
				if ( handler.flushWhenDone() ) { ret = this.flushStream(); }
				else { ret = ""; }
			}
			else { if ( handler.flushWhenDone() ) ret = out + this.flushStream(); else ret = out; }
		} 
		catch( IOException e ) { if (Env._err) log.printStackTrace(e); this.resetTimeout(); throw new CmdSvcException(e); }
		this.resetTimeout();
		// a strict handler that leaves the rest unread has read no prompt to check
		if ( !(handler.isStrictParse() && !handler.flushWhenDone()) && !ret.endsWith(_prompt) && !out.endsWith(_prompt) )
        {
			String oldPrompt = _prompt;
			// tune() runs before the strict failure is thrown, so _prompt already holds the new
			// prompt when the caller sees the exception.
			this.tune();
			if ( handler.isStrictParse() )
			{
				String msg = "Prompt changed occurred during strict prompt " + "handling: '" + oldPrompt + "' -> '" + _prompt + "'";
				if ( Env._err ) log.error( msg );
				throw new CmdSvcException( msg );
			}
			else
			{
				String msg = "Prompt changed occurred during non-strict " + "prompt handling: '" + oldPrompt + "' -> '" + _prompt + "'";
				if ( Env._dbg ) log.debug( msg );
				if ( Env._dbg ) log.debug( "Reconnection will happen on next CmdSvc call" );
			}
		}
		if ( Env._dbg ) log.debug( "Returning from interact('" + cmd + "'):\n" + "{" + ret + "}" );
		return ret;
	}

    /**
     * Reads until the output ends with the requested fragment.
     *@param expectStr the literal fragment to match for an ending
     *@return A string of everything that preceeded the fragment
	 *@throws java.io.IOException */
	synchronized String readUntil(String expectStr)
		throws IOException, CmdSvcException
	{
		if ( Env._dbg ) log.debug( "In Session.readUntil('" + expectStr + "')" );
		boolean loop = true;
		String out = "";

		while ( loop )
		{
			out = out + this.read();
			if ( out.endsWith(expectStr) )
			{
				loop = false;

				// - 1 to allow for the newline preceeding the prompt char
				int idx = out.lastIndexOf(expectStr) - 1;
				if ( idx > 0 ) out = out.substring( 0, idx );
				else out = "";
		}	}
		return out;
	}

	/** Milliseconds tune() sleeps to give the device time to answer. */
	private int _tuneSleepMillis = 50;
	/** The login timeout from Env. */
	private long _loginTimeout = Env._loginTimeout;
	/**
     * Calls tune(String,int) with NL and the configured tuning sleep.
     */
	public String tune() throws CmdSvcException
	{ if (Env._dbg) log.debug( "Tuning milli sleep value is : "+_tuneSleepMillis); 
		return tune( NL, _tuneSleepMillis );
	}
	/**
     * Learns the device prompt by sending two newlines and a marker string,
     * and measures the network latency.
     *@param  nl  Newline version admissible for learning this device
     *@param  sleepMillis  Milliseconds to give the device time to prepare a prompt, or any other output for that matter
	 *@return Output read while learning the prompt
     */
	public String tune(String nl, int sleepMillis) throws CmdSvcException
	{ 
		if ( Env._trace ) log.trace(); 
		long startTime = System.currentTimeMillis();
		long t1 = 0; //initialized at the begenning of the loop
		long t2 = 0; //initialized at the end of the loop
		int count = 0;
		int tokens = 0;
		String prompt = null;
		String out = "";
		String endStr = "_tune_";
		/*This method is used to learn the prompt of device by sending carriage return twice*/
		try
		{
			// Short pause before sending to the device
			Thread.sleep(75);
			t1 = System.currentTimeMillis();
			/*Send carriage return twice*/
			for (int i = 0; i < 2; i++) {
				this.rawWrite(nl); 
				Thread.sleep( sleepMillis );
				String tmp = "";
				// Each newline is read until it produces visible text, so empty echoes are not
				// taken as a prompt.
				while ( !StrUtil.containsText(tmp) ) { tmp += this.read(); count++; }
				out += tmp;
			}
			/* Type the marker string and read until it is echoed */
			Thread.sleep( sleepMillis );
			this.rawWrite( endStr );
			out += this.read();
			count++;
			out = StrUtil.trimStartNL( out );
			// The marker is read until it is echoed; its last echoed line is the prompt followed
			// by "_tune_".
			while ( out.indexOf(endStr) == -1 ) { out += this.read(); count++; }
			/* Erase the marker again */
			for ( int i = 0, n = endStr.length(); i < n; i++ ) {
				this.rawWrite( DEL );
				rawRead();
				count++;
			}
			this.rawWrite( nl );
			if (Env._ver) log.verbose( "out, before trimAllNL():\n{" + out + "}" );
			out = StrUtil.trimAllNL( out );
			if (Env._ver) log.verbose( "out, after trimAllNL():\n{" + out + "}" );
			// StringTokenizer treats every character of nl as a delimiter, so "\r\n" splits on
			// either character and drops empty lines.
			StringTokenizer st = new StringTokenizer(out, nl);
			tokens = st.countTokens();
			if (Env._ver) log.verbose( "tokens == " + tokens );
			
			if ( tokens < 2 ) { throw new CmdSvcException("Only found " + tokens + " tokens while learning prompt"); }
			// Skip all but the last two tokens
			for ( int i = 0; i < tokens-2; i++ ) {
				String tmp = st.nextToken();
				if ( Env._ver ) log.verbose( "Removed token[" + i + "] == {" + tmp + "}" );
			}
			String[] sA = new String[2];
			for (int i=0; i < 2; i++) {
				String tmp = st.nextToken();
				tmp = StrUtil.trimAllNL( tmp );
				// The marker is cut from the last token so that both tokens can be compared as
				// bare prompts.
				if (tmp.indexOf(endStr) != -1) tmp = tmp.substring( 0, tmp.lastIndexOf(endStr) );
				sA[i] = tmp;
				if (Env._dbg) log.debug( "Learning prompt: sA[" + i + "] == '" + sA[i] + "'" );
			}
			/*If there is no prompt change these should match*/
			if (!sA[0].equals(sA[1]))
			{
				throw new CmdSvcException(
					"Prompt learning failed: '" + sA[0] + "' && '" + sA[1] +
					"' do not match.");
			}
			prompt = sA[0];
		  t2 = System.currentTimeMillis();
			/* Average time per read, at least 10 ms */
			_latency	= ((t2-t1)/count) > 10 ? (t2-t1)/count : 10;
			if (Env._dbg)  log.debug( "Setting latency to " + _latency + " ms" );
			if (Env._dbg)	log.debug( "Changing _prompt: '" + _prompt + "' -> '" +	prompt + "'" );
			_prompt	= prompt;					
			if ( Env._dbg ) log.debug( "Flushing buffer at the end of tune()" );
			// The final newline makes the device print a fresh prompt; it is read here so nothing
			// is left in the stream.
			Thread.sleep( _latency*3 );
			while (!out.endsWith(_prompt)) { out = out + this.read(); }
		}
		catch ( Exception e )
		{
			if (Env._err) log.printStackTrace(e);
			throw new CmdSvcException(e);
		}
		long endTime = System.currentTimeMillis();
		if ( Env._dbg )
		{
			log.debug( "Current network latency is " + _latency  + " ms." );
			log.debug( "tune() took " + (endTime-startTime) + " ms to complete." );
		}
		return out;
		}
		

/** @return true iff session connected */
	public boolean connected() throws CmdSvcException {
		return connected( false );
	}
	/**@return true iff session is connected */
	public boolean connected(boolean relearnPrompt) throws CmdSvcException {
		if ( Env._trace ) log.trace( "Session.connected()" );
		// Only local socket state is checked here; the device itself is probed below.
		if (_socket.isClosed() || _socket.isInputShutdown() || _socket.isOutputShutdown()) {
			if (Env._dbg) log.debug( "Socket is closed" );
			return false;
		}
		String out = "";
		try {
			// A 3-second probe timeout applies unless TransportTimeout overrides it.
			this.setSoTimeout(3000);
			// Cancel potential --more-- prompt
			rawWrite(NL);
			String tmp;

			while (!StrUtil.containsText(out)) {
				// Returns false if we're at end of socket input
				tmp = this.read();
				// null from read() means end of socket input, so the session is reported closed.
				if (tmp == null) return false;

				out = out + tmp;
			}

			// The flush waits three latencies but at least 200 ms.
			long wait = _latency*3 > 200 ? (_latency*3) : 200;

			out = out + flushStream( wait );
			// Tune method to see if the prompt has changed
			if ( relearnPrompt && !out.endsWith(_prompt))
			{
				if ( Env._dbg ) log.debug( "Prompt changed in connected(), relearning..." );
				this.tune();
			}
		} catch (Exception e) { 
			if (Env._dbg) log.debug(out);
			if (Env._ver) { log.verbose( "Non-fatal Exception, Stack trace only for verbose debug:" ); if (Env._err) log.printStackTrace(e); }
			return false; 
		}
		this.setSoTimeout( _soTimeout );
		return true;
	}
		protected String trimPrompt(String in) {
		if (Env._dbg) log.debug( "in trimPrompt(), prompt == '" + _prompt + "'" );
		if (Env._ver) log.verbose( "Input to trimPrompt():\n{" + in + "}" );
		// Return null if null given
		if (in == null) { return null; };
		// If prompt not embedded in the text it is likely a prompt change or other unexpected behavior
		if ( in.indexOf(_prompt) == -1) return in;
		// If just a prompt there can be no output
		if ( _prompt.equals(in) ) return "";
		// Otherwise we have trouble if the prompt is in the middle or the start of the string
		if ( !in.endsWith(_prompt) )
		{
			if (Env._err) log.error("Input contains prompt, but does not end with prompt: " + "in ==\n{" + in + "}");
			return in;
		}
		// The prompt is cut at the last newline before it and NL is appended. With prompt "R1#",
		// "a\nR1#" becomes "a" plus NL. A prompt at the end with no newline before it is left in
		// place.
		int ptr = in.lastIndexOf("\n"+_prompt);
		if (ptr == -1) ptr = in.lastIndexOf("\r"+_prompt);
		if (ptr != -1) { in = in.substring(0, ptr) + NL; }
		if (Env._ver) log.verbose("trimPrompt() returning:\n{" + in + "}");
		return in;
	}
	/**
	 * Reads all available data and returns whatever has accumulated.
	 * @return all data read
	 * @throws IOException */ 
	public String flushStream(long timeout) throws IOException, CmdSvcException {
		if ( Env._trace ) log.trace( "Session.flushStream( timeout == " + timeout + " )" );
		String out = new String();
		boolean loop = true;
		boolean sleepy = false;
		while ( loop ) {
			try {
				// Reading stops only after one full idle period with nothing new, so every call
				// takes at least timeout ms.
				if ( available() > 0 ) { out = out + this.read(); sleepy = false; }
				else {
					if (sleepy) loop = false;
					else { Thread.sleep( timeout ); sleepy = true; }
				}
			} 
			catch ( Exception e ) { if (Env._err) log.printStackTrace(e); throw new CmdSvcException(e); }
		}
		return out;
	}
	/**
	 * Reads all available data and returns whatever has accumulated.
	 * The timeout is inferred from network latency.
	 * @return all data read
	 * @throws IOException */	public String flushStream() throws IOException, CmdSvcException { long timeout = _latency*3 > 500 ? _latency*3 : 500; return flushStream(timeout); }
	/**@return number of bytes remaining in the input channel*/
	public abstract int available() throws CmdSvcException;
	/**
	 * Run the raw data from the device through the StreamFilterIf.filter()
     * overload, if one has been set.
     */
	protected String filter( String s ) throws CmdSvcException
	{
		if (null != this._filter)
		{
			try { s = this._filter.filter( s ); }
			catch (Exception e)
			{
				if (Env._err) log.printStackTrace(e);
				throw new CmdSvcException(e);
		}	}
		if (this._capture) {
			// Captured text is the filtered text, not the raw bytes.
			this._buffer.append( s );
		}
		return s;
	}
	/** Turn on capture mode else off. While on, all data read is appended to _buffer. */
	void setCapture(boolean b) {
		this._capture = b;
		// Turning capture on starts a new buffer; turning it off keeps what was captured.
		if (this._capture) { if (Env._dbg) log.debug( "Capture mode turned on." ); this._buffer = new StringBuffer(); } else { if (Env._dbg) log.debug( "Capture mode turned off." ); } 
	}
	/**
	 * Creates a socket connected to the given address, using the login timeout.
     */  Socket createSocket( InetAddress ip, int port ) throws IOException, CmdSvcException
	{
		if ( Env._dbg ) log.debug( "Connecting to " + ip + ":" + port );
		InetSocketAddress sockAddr = new InetSocketAddress( ip, port );
		Socket sock = new Socket();
		// This is set before connect() because receive buffers above 64 KB only affect the TCP
		// window if requested before the connection is made.
		sock.setReceiveBufferSize( 0x00020000 );
		if ( Env._dbg ) log.debug( "LoginTimeOut value is : " + this._socketCreateTimeout );
		// Socket.connect treats a timeout of 0 as no limit, so a LoginTimeout of 0 waits
		// indefinitely.
		sock.connect( sockAddr, (int)(this._socketCreateTimeout) );
		return sock;
	}

	/**
	 * Sets the read timeout in milliseconds and applies it if the session is connected.
	 */
	void setTimeout(long timeout) throws CmdSvcException { 
		// Changing the timeout after this session is used...
		if ( Env._dbg ) log.debug("setTimeout( " + _soTimeout + " -> " + timeout + " )");
		// The cast keeps only the low 32 bits, so a long above Integer.MAX_VALUE turns into a
		// different, possibly negative, value. _soTimeout is set before connected() runs, so the
		// restore at the end of connected() already applies the new value.
		_soTimeout = (int)timeout;
		// ...affects future SSH and TCP reads...
		if ( this.connected() ) { this.setSoTimeout( _soTimeout ); }
	}
	
	/**
	 * Initiates a new timeout call to the socket 
	 * @param timeout in milliseconds
	 * @throws CmdSvcException
     */
	void setSoTimeout(long timeout) throws CmdSvcException {
		// A configured transport timeout overrides the given value
		timeout = _soTransTimeout != -1?_soTransTimeout: timeout;
		// Because of this override, the values passed by deliver(), connected() and resetTimeout()
		// all have no effect once TransportTimeout is configured. A configured 0 makes socket
		// reads wait without limit.
		if ( Env._dbg ) log.debug("Setting Transport Value as : " +timeout);
		if(null != _socket)
			{
			try {
				_socket.setSoTimeout((int) timeout );
			}
			catch ( SocketException e ) {
				if ( Env._dbg ) {
					log.debug( "Debug stack trace:" );
					if (Env._err) log.printStackTrace( e );
				}
				throw new CmdSvcException( e );
		} }
	}
	/** @return read timeout (millis) */
	long getTimeout() throws CmdSvcException {
		if ( Env._dbg ) log.debug( "getTimeout()" );
		return _soTimeout;
	}
	/**
	* @return prompt learned by tune() */
	public String getPrompt() { return _prompt; }
	public String toString() { return "[" + this.getClass().getName() + "]"; }
	public static void println(Object o) { System.out.println(o); }
}
