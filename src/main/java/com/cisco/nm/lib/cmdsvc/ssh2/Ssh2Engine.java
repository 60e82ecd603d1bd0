package com.cisco.nm.lib.cmdsvc.ssh2;

import com.cisco.nm.lib.cmdsvc.Env;
import com.cisco.nm.lib.cmdsvc.common.LogWrapper;
import com.cisco.nm.lib.cmdsvc.common.StrUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Properties;

import javax.crypto.Cipher;

public class Ssh2Engine
  extends Thread
{
  /**
   * Read in connect(); only "DelayAfterConnect" is looked up.
   */
  public Properties _timeDelays = new Properties();
  //////////////////////////////////////////
  // Instance Data
  //////////////////////////////////////////
  private Socket _sock;
  private StreamPair _streams;
  private AuthMgr _authMgr;
  private AuthProviderIf _authProvider;
  private ChannelMgr _channelMgr;

  private byte[] _sessionId;

  /**
   * These four values feed the key exchange hash, so they must hold exactly what went over the
   * wire.
   */
  private Ssh2String _V_C;    // client's version string (CR and NL excluded)
  private Ssh2String _V_S;    // server's version string (CR and NL excluded)
  private Ssh2String _I_C;    // payload of the client's SSH_MSG_KEXINIT
  private Ssh2String _I_S;    // payload of the server's SSH_MSG_KEXINIT
  private KexAlgo _kexAlgo;
  private KeyAlgo _keyAlgo;
  private CipherAlgo _inCipher;
  private CipherAlgo _outCipher;
  private MacAlgo _inMac;
  private MacAlgo _outMac;
  /**
   * Returns a copy so callers cannot change the id used for key derivation.
   */
  byte[] getSessionId()
  {
    int len = _sessionId.length;
    byte[] ba = new byte[len];
    System.arraycopy(_sessionId,0,ba,0,len);
    return ba;
  }

  private MsgQueue _queue = new MsgQueue();

  private Buffer _buf = Buffer.checkout();

  private Object _readLock = new Object();

  LogWrapper log = LogWrapper.instance(this);

  public Ssh2Engine(AuthProviderIf authProvider)
  {
    _authProvider = authProvider;
  }


  /**
   * Reads the server's version line and answers with ours; key exchange and the reader thread wait
   * for authenticate().
   */
  public synchronized void connect(Socket sock)
      throws Ssh2Exception, IOException
  {
    if (_terminated)
    {
      throw new Ssh2Exception("Transport has already been closed");
    }

    if ( Env._trace ) log.trace();
    if ( ! sock.isConnected() )
    {
      throw new Ssh2Exception("Socket has not been connected");
    }

    _sock = sock;
    // Milliseconds to wait before reading; a DelayAfterConnect value that does not parse as an int
    // keeps the 300 default.
    int delayValue = 300;      // default value
    if ( _timeDelays != null )
    {
      String delay = _timeDelays.
          getProperty("DelayAfterConnect");
      if (delay != null)
      {
        try
        {
          delayValue = Integer.parseInt(delay.trim());
        }
        catch (NumberFormatException nfe){}
      }
    }
    if ( Env._dbg ) log.debug("Delay after connect value is " + 
        " : " + delayValue);
    /* make sure the remote side has something for us to read */
    try
    {
      // An interrupted sleep is ignored and connect goes on.
      Thread.sleep(delayValue);
    }
    catch (Exception e){}
    _streams = new StreamPair(_sock);
    verifyVersion();
  }


  public synchronized void write(MsgEncodeIf msg)
      throws Ssh2Exception, IOException
  {
    if (_terminated)
    {
      throw new Ssh2Exception("Transport has already been closed");
    }

    _streams.write(msg);
  }


  /**
   * Blocks until run() queues a message; after the wait loop an empty queue means the engine
   * stopped, which is reported as a closed transport.
   */
  public synchronized Msg read()
      throws Ssh2Exception, IOException
  {
    if (_terminated)
    {
      throw new Ssh2Exception("Transport has already been closed");
    }

    if ( Env._ver ) log.verbose("attempting to get monitor on _readLock");
    synchronized (_readLock)
    {
      // check under the lock, so that a message queued (and notified) in
      // between is not missed; wait until one comes or the engine stops
      while (_queue.isEmpty() && ! _terminate)
      {
        if ( Env._ver ) log.verbose("Ssh2Engine.read() is in "+Thread.currentThread());
        if ( Env._ver ) log.verbose("calling _readLock.wait()");
        try
        {
          _readLock.wait();
        }
        catch (InterruptedException e)
        {
          if ( Env._err ) log.printStackTrace(e);
          throw new Ssh2Exception(e);
        }
        if ( Env._ver ) log.verbose("read() woke up");
      }
    }
    // Reached without a message only when _terminate was set and the queue is still empty.
    if (_queue.isEmpty())
    {
      throw new Ssh2Exception("Transport has already been closed");
    }
    return _queue.dequeue();
  }


  /**
   * The order matters: keys are exchanged and installed while packets are still read inline, and
   * only then does start() hand all reading to run(); a second call throws
   * IllegalThreadStateException from start().
   */
  public synchronized boolean authenticate()
      throws Ssh2Exception, IOException
  {
    if ( Env._trace ) log.trace();
    if (_authMgr == null)
    {
      _authMgr = new AuthMgr(this);
    }

    exchangeKeys();
    initAlgos();
    start();

    return _authMgr.authenticate(_authProvider);
  }


  public synchronized Channel openChannel(MsgChanOpen msg)
      throws Ssh2Exception, IOException
  {
    if (_terminated)
    {
      throw new Ssh2Exception("Transport has already been closed");
    }

    if ( Env._trace ) log.trace("openChannel('"+msg._name+"')");
    if (_channelMgr == null)
    {
      _channelMgr = new ChannelMgr(this);
    }
    //create the Channel object and tell the server about it
    return _channelMgr.openChannel(msg);
  }


  //////////////////////////////
  // Thread Stuff
  //////////////////////////////

  private boolean _terminate = false;
  private boolean _terminated = false;
  // When debugging HangUps, use this variable to determine the poll interval
  private int _pollInterval = 2 * 1000;

  /**
   * The single reader of the socket once started: channel messages go to ChannelMgr, the rest to
   * the queue that read() drains.
   */
  public void run()
  {
    if (_terminated)
    {
      if ( Env._err ) log
          .printStackTrace(new Ssh2Exception("Transport has already been closed")) ;
      return;
    }

    if ( Env._trace ) log.trace("Ssh2Engine Thread starting");

    Buffer buf = Buffer.checkout();
    try
    {
      while (! _terminate)
      {
        if ( Env._ver ) log.verbose("In Ssh2Engine's run() while block");
        if ( Env._ver ) log.verbose("_queue.size() == " + _queue.size());

        if ( Env._ver && _queue.size() > 0 )
        {
          log.verbose("_queue contents:");
          Msg[] msgs = _queue.peekAll();
          for (int i = 0; i < msgs.length; i++ )
          {
            Msg msg = msgs[i];
            log.verbose( i+": " + msg._type );
          }
        }
        if ( com.cisco.nm.lib.cmdsvc.ssh2.Env._dbgThread ) log.verbose("Ssh2Engine.run() is in "+Thread.currentThread());
        buf.clear();
        Msg msg = null;
        Packet p = null;
        // In thread-debug mode the read times out after _pollInterval, leaving p null so the loop
        // can notice _terminate, and the old timeout is put back afterwards.
        if ( com.cisco.nm.lib.cmdsvc.ssh2.Env._dbgThread )
        {
          //set the socket's readTimeout so we don't block indefinitely in read()
          //useful when a dialer monitor thread needs to attempt to break
          //closed the socket
          int origTimeout = 0;
          try
          {
            origTimeout = _sock.getSoTimeout();
            _sock.setSoTimeout(_pollInterval);
          }
          catch (SocketException e)
          {
            if ( Env._err ) log.printStackTrace(e);
          }
          try
          {
            p = _streams.readPacket();
          }
          catch (SocketTimeoutException e){}

          //restore the old soTimeout value
          try
          {
            _sock.setSoTimeout(origTimeout);
          }
          catch (SocketException e)
          {
            if ( Env._err ) log.printStackTrace(e);
          }
        }
        else
        {
          try
          {
            p = _streams.readPacket();
          }
          catch (SocketTimeoutException e)
          {
            if ( Env._ver )
            {
              log.verbose("Informational Stack Trace:\n");
              if ( Env._err ) log
                  .printStackTrace(e);
            }
            // A read timeout is passed to the channels but does not end the loop; other
            // IOExceptions do.
            if (_channelMgr != null)
            {
              _channelMgr.handleIOException(e);
            }
          }
          catch (IOException e)
          {
            if ( Env._err ) log
                .error("Received " + e + " from the socket");
            if ( Env._err ) log
                .printStackTrace(e);

            if (_channelMgr != null)
            {
              _channelMgr.handleIOException(e);
            }

            _terminate = true;
          }
          catch (Ssh2Exception e)
          {
            // _terminate already set means disconnect() closed the streams under us, so the
            // exception is the expected end of the loop.
            if (_terminate)
            {
              // some sort of an expected error was gracefully thrown;
              // fall through the while block and terminate the thread
              if ( Env._dbg )
              {
                log.debug("Expected Ssh2Exception stacktrace:");
                if ( Env._err ) log
                    .printStackTrace(e);
              }
            }
            else
            {
              if ( Env._err ) log
                  .error("Unexpected Ssh2Exception stacktrace:");
              if ( Env._err ) log
                  .printStackTrace(e);
              if ( Env._err ) log
                  .error("Terminating Ssh2Engine.run()...");
              _terminate = true;
              if ( Env._err ) log
                  .error("calling break Ssh2Engine.run()...");
              break;
            }
          }
        }
        if (p != null)
        {
          buf.put(p._payload);
          msg = Msg.parse(buf);
        }
        if (msg != null)
        {
          int code = msg._type._code;
          // Codes from CHANNEL_OPEN through CHANNEL_FAILURE are connection-layer channel messages
          // and skip the queue.
          if (code >= MsgType.SSH_MSG_CHANNEL_OPEN._code && code <= MsgType.SSH_MSG_CHANNEL_FAILURE._code)
          {
            _channelMgr.receive((MsgChan)msg);
            // Wakes a thread waiting on the channel manager for the message just received.
            synchronized (_channelMgr)
            {
              //this could potentially allow another receive()
              //to be done, but that's probably ok...
              _channelMgr.notify();
            }
          }
          else
          {
            if ( Env._ver ) log.verbose("Calling handleMsg()");
            handleMsg(msg);
          }
        }
        // Notifies only when something is queued, so read() wakes to a message rather than to
        // nothing.
        if (! _queue.isEmpty())
        {
          if ( Env._ver ) log
              .verbose("Ssh2Engine's queue.size() == " + _queue.size());
          if ( Env._ver ) log.verbose("Notifying read lock");
          synchronized (_readLock)
          {
            _readLock.notify();
          }
        }
      }//endWhile
      //cleanup before terminating
      cleanup();
    }
    catch (Exception e)
    {
      //these exceptions were caught higher up in the while block,
      //but we want to be 100% sure
      if ( Env._err ) log.printStackTrace(e);
      //a message that could not be parsed or handled ends the thread too:
      //close the streams and channels all the same
      _terminate = true;
      try
      {
        cleanup();
      }
      catch (Exception ce)
      {
        if ( Env._err ) log.printStackTrace(ce);
      }
    }
    // From here on every public method that checks _terminated throws.
    _terminated = true;
    if ( Env._dbg ) log.debug("Ssh2Engine thread terminating...");
  }


  private void handleMsg(Msg msg)
      throws Ssh2Exception, IOException
  {
    if ( Env._dbg ) log.debug("handleMsg(" + msg + ")");
    if (msg._type == MsgType.SSH_MSG_KEXINIT)
    {
      //hold the streams' packet lock, so that no other packet is sent
      //between our KEXINIT and NEWKEYS or while the keys are replaced
      synchronized (_streams)
      {
        exchangeKeys((Msg_KexInit)msg);
        initAlgos();
      }
    }
    else if (msg._type == MsgType.SSH_MSG_IGNORE)
    {
      // SSH_MSG_IGNORE carries no data for the caller and is never queued.
      return;  // drop SSH_MSG_IGNORE
    }
    else
    {
      _queue.enqueue(msg);
    }
  }

  /**
   * The disconnect message is written before the streams close; the read then failing in run() is
   * treated as expected because _terminate is set first.
   */
  public synchronized void disconnect(DisconnectReason reason)
      throws Ssh2Exception, IOException
  {
    if (_terminated)
    {
      throw new Ssh2Exception("Transport has already been closed");
    }

    if ( Env._trace ) log.trace();

    /* Send disconnect msg */
    Msg_Disconnect msg = new Msg_Disconnect(reason);
    write(msg);

    // Shut down Ssh2Engine
    _terminate = true;  // run() will terminate on its next pass
    cleanup();          // further reads/writes will now fail
  }

  //////////////////////////////
  // Helper Methods
  //////////////////////////////

  private void cleanup()
      throws Ssh2Exception, IOException
  {
    if ( Env._trace ) log.trace();
    //release any threads who are currently blocking on the
    //_readLock's lock so an exception may be thrown and the
    //thread may be terminated
    synchronized (_readLock)
    {
      try
      {
        _readLock.notify();
      }
      catch (Exception e){}
    }
    //in the case that "this" is being terminated, make sure that any users
    //of this object block until we're done with cleanup and then
    //throw exceptions because we're in the process of being terminated
    synchronized (this)
    {
      if (_channelMgr != null)
      {
        _channelMgr.terminate();
      }

      if (_streams != null)
      {
        _streams.close();
        _streams = null;
      }
    }
  }


  private void verifyVersion()
      throws Ssh2Exception, IOException
  {
    //receive server side ssh version
    //read the version line alone, up to its LF: the server's first packet
    //may follow in the same read
    byte[] ba = new byte[255];
    int count = 0;
    int b;
    // Reads one byte at a time and stops after LF, so no packet bytes are taken; at most 255 bytes
    // are kept, and trim() then drops the CR.
    while (count < ba.length && (b = _streams.read()) != -1)
    {
      ba[count++] = (byte)b;
      if (b == '\n') break;
    }
    String versionStr = new String(ba, 0, count).trim();
    if ( Env._dbg ) log.debug("SSH version string from device: '" + versionStr + "'");
    _V_S = new Ssh2String(versionStr);

    // Matches anywhere in the line and ignores case; "SSH-1.99" is accepted because such a server
    // also speaks version 2.
    if (versionStr.toUpperCase().indexOf("SSH-2.0") == -1 &&
        versionStr.toUpperCase().indexOf("SSH-1.99") == -1)
    {
      // The streams are closed before throwing, so a failed version check leaves no open
      // connection.
      _streams.close();
      throw new Ssh2Exception("Unsupported SSH: " + versionStr.trim());
    }

    if ( Env._dbg ) log.debug("Server SSH version is compatible");

    String localVer = com.cisco.nm.lib.cmdsvc.ssh2.Env._localVersionStr;
    
    //send client side ssh version
    _streams.write( (localVer +"\n").getBytes() );
    _streams.flush();
    _V_C = new Ssh2String(localVer);
  }


  private void exchangeKeys()
      throws IOException, Ssh2Exception
  {
    exchangeKeys(null);
  }

  // send & receive the SSH_MSG_KEXINIT messages
  private void exchangeKeys(Msg_KexInit sKexInit)
      throws IOException, Ssh2Exception
  {
    Msg_KexInit cKexInit;

    /* C2S: SSH_MSG_KEXINIT */
    cKexInit = new Msg_KexInit();
    // The raw payload of our KEXINIT is kept because the exchange hash covers it.
    _I_C = new Ssh2String(cKexInit.encode());
    Packet pack = Packet.create(_I_C.value(),8);
    _streams.write(pack);

    if (sKexInit == null)
    {
      /* S2C: SSH_MSG_KEXINIT */
      Msg msg;
      pack = _streams.readPacket();
      msg = Msg.parse(pack._payload);
      if (msg._type != MsgType.SSH_MSG_KEXINIT)
      {
        throw new Ssh2Exception(
            "Received " + msg + " instead of KEXINIT");
      }
      sKexInit = (Msg_KexInit)msg;
    }
    _I_S = new Ssh2String(sKexInit._I_S);

    setAlgos(cKexInit, sKexInit);
    if ( Env._dbg ) printAlgos();

    // Exchanges where the server sends a guessed first packet are refused instead of handled.
    if (remoteWillSendGuess(_I_S))
    {
      throw new Ssh2Exception(
          "Guessed KEX packets not supported");
    }

    _kexAlgo.init(_V_C, _V_S, _I_C, _I_S, _keyAlgo);
    _kexAlgo.exchange(_authProvider,_streams);

    /* C2S: SSH_MSG_NEWKEYS */
    Buffer buf = Buffer.checkout();
    buf.clear();
    buf.put(MsgType.SSH_MSG_NEWKEYS);
    pack = Packet.create(buf.getBytes(),8);
    Buffer.checkin(buf);
    // Our NEWKEYS is sent before the server's is read; anything but NEWKEYS next ends the exchange
    // with an exception.
    _streams.write(pack);

    /* S2C: SSH_MSG_NEWKEYS */
    pack = _streams.readPacket();
    if (pack.getType() != MsgType.SSH_MSG_NEWKEYS)
    {
      throw new Ssh2Exception(
          "Expected: SSH_MSG_NEWKEYS; Received: " +
          pack.getType());
    }
    if ( Env._dbg ) log.debug("Received SSH_MSG_NEWKEYS");
  }


  /**
   * Null until connect() has been given a socket.
   */
  public InetAddress getHostIp()
      throws IOException
  {
    if ( Env._trace ) log.trace();

    if (_sock == null)
    {
      return null;
    }
    else
    {
      return _sock.getInetAddress();
    }
  }


  private void setAlgos(Msg_KexInit cmsg, Msg_KexInit smsg)
      throws Ssh2Exception
  {
    if ( Env._trace ) log.trace("setAlgos()");

    //Key Exchange Algorithm//
    Ssh2String cKexStr = cmsg._kexAlgo;
    String[] cKexSA = cKexStr.tokenize(",");
    Ssh2String sKexStr = smsg._kexAlgo;
    String[] sKexSA = sKexStr.tokenize(",");
    //get a list of mutual Key Exchange Algorithms
    String[] mutualKexAlgos = StrUtil.findMatching(cKexSA, sKexSA);
    //if there's no overlap, throw exception
    if (mutualKexAlgos == null)
    {
      throw new Ssh2Exception("No matching KEX Algorithms; " +
          "client(" + cKexStr + "), server(" + sKexStr + ")");
    }
    if ( Env._dbg ) log
        .debug("Mutual Key Exchange Algorithms: " +
               StrUtil.toString(mutualKexAlgos));
    //set chosen algorithm
    _kexAlgo = KexAlgo.getAlgo(mutualKexAlgos[0]);

    //Host Key Algorithm//
    Ssh2String cKeyStr = cmsg._serverHostKeyAlgo;
    String[] cKeySA = cKeyStr.tokenize(",");
    Ssh2String sKeyStr = smsg._serverHostKeyAlgo;
    String[] sKeySA = sKeyStr.tokenize(",");
    String[] mutualKeyAlgos = StrUtil.findMatching(cKeySA, sKeySA);
    if (mutualKeyAlgos == null)
    {
      throw new Ssh2Exception(
          "No matching Host Key Algorithms; " +
          "client(" + cKeyStr + "), server(" + sKeyStr + ")");
    }
    if ( Env._dbg ) log
        .debug("Mutual Host Key Algorithms: " +
               StrUtil.toString(mutualKeyAlgos));
    _keyAlgo = KeyAlgo.getAlgo(mutualKeyAlgos[0]);

    //Client To Server Encryption Algorithms//
    Ssh2String cCiphStr = cmsg._encryptAlgoClientToServer;
    String[] cCiphSA = cCiphStr.tokenize(",");
    Ssh2String sCiphStr = smsg._encryptAlgoClientToServer;
    String[] sCiphSA = sCiphStr.tokenize(",");
    String[] mutualCiphAlgos = StrUtil.findMatching(cCiphSA, sCiphSA);
    if (mutualCiphAlgos == null)
    {
      throw new Ssh2Exception(
          "No matching client->server cipher algorithms; " +
          "client(" + cCiphStr + "), server(" + sCiphStr + ")");
    }
    if ( Env._dbg ) log
        .debug("Mutual client->server Cipher Algorithms: " +
               StrUtil.toString(mutualCiphAlgos));
    _outCipher = CipherAlgo.getAlgo(mutualCiphAlgos[0]);

    //Server To Client Encryption Algorithms//
    cCiphStr = cmsg._encryptAlgoServerToClient;
    cCiphSA = cCiphStr.tokenize(",");
    sCiphStr = smsg._encryptAlgoServerToClient;
    sCiphSA = sCiphStr.tokenize(",");
    mutualCiphAlgos = StrUtil.findMatching(cCiphSA, sCiphSA);

    if (mutualCiphAlgos == null)
    {
      throw new Ssh2Exception(
          "No matching server->client cipher algorithms; " +
          "server(" + sCiphStr + "), client(" + cCiphStr + ")");
    }
    if ( Env._dbg ) log
        .debug("Mutual server->client Cipher Algorithms: " +
               StrUtil.toString(mutualCiphAlgos));
    _inCipher = CipherAlgo.getAlgo(mutualCiphAlgos[0]);

    //MAC Algorithms//
    //client to server
    Ssh2String cMacStr = cmsg._macAlgoClientToServer;
    String[] cMacSA = cMacStr.tokenize(",");
    Ssh2String sMacStr = smsg._macAlgoClientToServer;
    String[] sMacSA = sMacStr.tokenize(",");
    String[] mutualMacAlgos = StrUtil.findMatching(cMacSA, sMacSA);
    if (mutualMacAlgos == null)
    {
      throw new Ssh2Exception(
          "No matching client->server MAC algorithms; " +
          "client(" + cMacStr + "), server(" + sMacStr + ")");
    }
    if ( Env._dbg ) log
        .debug("Mutual client->server Cipher Algorithms: " +
               StrUtil.toString(mutualMacAlgos));
    _outMac = MacAlgo.getAlgo(mutualMacAlgos[0]);

    //server to client
    cMacStr = cmsg._macAlgoServerToClient;
    cMacSA = cMacStr.tokenize(",");
    sMacStr = smsg._macAlgoServerToClient;
    sMacSA = sMacStr.tokenize(",");
    mutualMacAlgos = StrUtil.findMatching(cMacSA, sMacSA);
    if (mutualMacAlgos == null)
    {
      throw new Ssh2Exception(
          "No matching server->client MAC algorithms; " +
          "server(" + sMacStr + "), client(" + cMacStr + ")");
    }
    if ( Env._dbg ) log
        .debug("Mutual server->client Cipher Algorithms: " +
               StrUtil.toString(mutualMacAlgos));
    _inMac = MacAlgo.getAlgo(mutualMacAlgos[0]);

    // Compression Algorithms
    // not used
  }

  private void initAlgos()
      throws Ssh2Exception
  {
    // K and H come from the exchange just finished; each key below is HASH(K || H || letter ||
    // session id), with 'A' through 'F' picking IV, cipher key and MAC key for each direction.
    MPInt K = _kexAlgo.getK();
    Ssh2String H = _kexAlgo.getH();

    // Only the first exchange sets the session id; later re-keys keep it, so key derivation and
    // authentication keep using the first H.
    if (_sessionId == null)
    {
      // sessionId isn't set yet
      //   that means this is our first key exchange
      _sessionId = H.value();
    }
    if ( Env._dbg ) log.debug("_sessionId: " + _sessionId);

    if ( Env._ver ) log.verbose("H.encode():\n" + StrUtil
        .toHexString(H.encode(),20));
    if ( Env._ver ) log.verbose("H.value():\n" + StrUtil
        .toHexString(H.value(),20));
    if ( Env._ver ) log.verbose("sessionId:\n" + StrUtil
        .toHexString(_sessionId,20));

    HashAlgo hash = _kexAlgo.getHashAlgo();

    hash.reset();
    hash.update(K.encode());
    hash.update(H.value());
    hash.update((byte)0x41);      // letter 'A'
    hash.update(_sessionId);
    byte[] outIV = hash.digest();
    if ( Env._ver ) log.verbose("\noutIV:\n"  + StrUtil.toHexString(outIV,20));

    hash.reset();
    hash.update(K.encode());
    hash.update(H.value());
    hash.update((byte)0x42);    // letter 'B'
    hash.update(_sessionId);
    byte[] inIV = hash.digest();
    if ( Env._ver ) log.verbose("\ninIV:\n" + StrUtil.toHexString(inIV,20));

    hash.reset();
    hash.update(K.encode());
    hash.update(H.value());
    hash.update((byte)0x43);    // letter 'C'
    hash.update(_sessionId);
    byte[] outCiphKey = hash.digest();


    // extend the key with HASH(K || H || key so far) until it is long enough
    while (outCiphKey.length < _outCipher.getKeySize())
    {
      if ( Env._dbg ) log
          .debug("outCiphKey.length(" + outCiphKey.length + ") less than _outCipher " +
                 "keysize(" + _outCipher.getKeySize() + ")");
      if ( Env._dbg ) log
          .debug("outCiphKey before adding K2:\n" + StrUtil
		 .toHexString(outCiphKey,20));
      
      hash.reset();
      hash.update(K.encode());
      hash.update(H.value());
      hash.update(outCiphKey);
      outCiphKey = Util.concat(outCiphKey, hash.digest());
    }
    if ( Env._ver ) log.verbose("\noutCiphKey:\n" + StrUtil
        .toHexString(outCiphKey,20));


    hash.reset();
    hash.update(K.encode());
    hash.update(H.value());
    hash.update((byte)0x44);
    hash.update(_sessionId);
    byte[] inCiphKey = hash.digest();
    while (inCiphKey.length < _inCipher.getKeySize())
    {
      if ( Env._ver ) log
          .verbose("inCiphKey.length(" + inCiphKey.length + ") less than _inCipher" +
                   "keysize(" + _inCipher.getKeySize() + ")");
      hash.reset();
      hash.update(K.encode());
      hash.update(H.value());
      hash.update(inCiphKey);
      inCiphKey = Util.concat(inCiphKey, hash.digest());
    }
    if ( Env._ver ) log.verbose("\ninCiphKey:\n" + StrUtil
        .toHexString(inCiphKey,20));

    hash.reset();
    hash.update(K.encode());
    hash.update(H.value());
    hash.update((byte)0x45);
    hash.update(_sessionId);
    byte[] outMacKey = hash.digest();
    if ( Env._ver ) log.verbose("\noutMacKey:\n" + StrUtil
        .toHexString(outMacKey,20));

    hash.reset();
    hash.update(K.encode());
    hash.update(H.value());
    hash.update((byte)0x46);
    hash.update(_sessionId);
    byte[] inMacKey = hash.digest();
    if ( Env._ver ) log.verbose("\ninMacKey:\n" + StrUtil
        .toHexString(inMacKey,20));

    //initialize our ciphers, macs, etc. with the correct keys
    _inCipher.init(Cipher.DECRYPT_MODE, inCiphKey,  inIV);
    _outCipher.init(Cipher.ENCRYPT_MODE, outCiphKey, outIV);
    _inMac.init(inMacKey);
    _outMac.init(outMacKey);

    // Once these are set, the StreamPair encrypts and MACs every following packet with the new
    // keys.
    _streams._inCipher = _inCipher;
    _streams._outCipher = _outCipher;
    _streams._inMac = _inMac;
    _streams._outMac = _outMac;
  }

  private void printAlgos()
  {
    log.debug("_kexAlgo: " + _kexAlgo);
    log.debug("_keyAlgo: " + _keyAlgo);
    log.debug("_inCipher: " + _inCipher);
    log.debug("_outCipher: " + _outCipher);
    log.debug("_inMac: " + _inMac);
    log.debug("_outMac: " + _outMac);
  }


  private boolean remoteWillSendGuess(Ssh2String I_S)
  {
    if ( Env._trace ) log.trace("remoteWillSendGuess()");

    /* first_kex_packet_follows is the 5th byte from the end
     * of the payload (before the reserved uint32).
     * It should be 0 to indicate no guesses */
    byte payload[] = I_S.value();
    // The last four bytes are the reserved uint32, so a 100 byte payload keeps the flag at index
    // 95; a payload under 5 bytes throws ArrayIndexOutOfBoundsException.
    byte b = payload[payload.length - 5];
    if (b == 0)
    {
      if ( Env._dbg ) log.debug("Remote end will not send KEX guess");
      return false;
    }
    if ( Env._dbg ) log.debug("Remote end will send KEX guess");
    return true;
  }

  public int available()
      throws Ssh2Exception, IOException
  {
    if (_terminated)
    {
      throw new Ssh2Exception("Transport has already been closed");
    }
    return _streams.available();
  }

  /**
   * @param authProvider The provider to set.
   */
  public void setAuthProvider(AuthProviderIf authProvider)
  {
    _authProvider = authProvider;
  }
  /**
   * @return The authProvider.
   */
  public AuthProviderIf getAuthProvider()
  {
    return _authProvider;
  }

  /////////////////////////////////////////////////////////////
  // For Testing
  /////////////////////////////////////////////////////////////

  public static void main(String[] args)
      throws Exception
  {
    if (args.length < 5)
    {
      println("Usage: java com.cisco.nm.lib.cmdsvc.ssh2.Test " +
              "[host] [port] [username] [password] [command]");
      System.exit(0);
    }

    LogWrapper log = LogWrapper.instance("Ssh2Engine");

    //parse user input
    InetAddress ip = InetAddress.getByName(args[0]);
    int port = Integer.parseInt(args[1]);
    String username = args[2];
    String password = args[3];
    String command = args[4];

    //connect to ip,port
    InetSocketAddress sockAddr = new InetSocketAddress(ip, port);
    Socket sock = new Socket();
    int timeout = 6000;
    sock.connect(sockAddr, timeout);
    sock.setSoTimeout(timeout);

    DefaultAuthData authData =
	new DefaultAuthData(username,password,null,null,null,null);
    DefaultAuthProvider authProvider = new DefaultAuthProvider(authData);

    Ssh2Engine eng = new Ssh2Engine(authProvider);

    eng.connect(sock);
    // Called directly because authenticate() would also start run(), which would compete for the
    // same packets.
    eng.exchangeKeys();
    eng.initAlgos();

    ////READ/WRITE FROM STREAMS////
    //get streams from Ssh2Engine
    StreamPair streams = eng._streams;

    ////ASK TO USE "ssh-userauth" SERVICE////
    //try to use the userauth service
    streams.write(new Msg_ServiceRequest("ssh-userauth"));
    // The pause gives the device time to answer; only bytes already available are read.
    Thread.sleep(500);
    //read results
    while (streams.available() > 0)
    {
      Msg m = eng.directRead();
      if ( Env._ver ) log.verbose("Read from stream:\n" + m);
    }

    ////ATTEMPT TO AUTHENTICATE////
    //try to just authenticate with the service
    streams.write(new MsgAuthReq_None(new Ssh2String(username),
                                      "ssh-connection"));
    Thread.sleep(500);
    //read results
    while (streams.available() > 0)
    {
      Msg m = eng.directRead();
      if ( Env._ver ) log.verbose("Read from stream:\n" + m);
    }


    ////ATTEMPT TO AUTHENTICATE////
    //try to authenticate with the password
    streams.write(new MsgAuthReq_Password(new Ssh2String(username),
                                          "ssh-connection",
                                          new Ssh2String(password)));
    Thread.sleep(500);
    //read results
    while (streams.available() > 0)
    {
      Msg m = eng.directRead();
      if ( Env._ver ) log.verbose("Read from stream:\n" + m);
    }

    ////REQUEST A CHANNEL////
    MsgChanOpen msg = new MsgChanOpen_Session();
    // Every later channel request uses the same local channel number 0.
    msg._channelId = new UInt32(0);
    streams.write(msg);
    Thread.sleep(500);
    //read results
    while (streams.available() > 0)
    {
      Msg m = eng.directRead();
      if ( Env._ver ) log.verbose("Read from stream:\n" + m);
    }

    ////REQUEST A PSEUDO TERMINAL////
    MsgChanReq_Pty pty = new MsgChanReq_Pty();
    pty._channelId = new UInt32(0);
    streams.write(pty);
    Thread.sleep(500);
    //read results
    while (streams.available() > 0)
    {
      Msg m = eng.directRead();
      if ( Env._ver ) log.verbose("Read from stream:\n" + m);
    }


    ////REQUEST A SHELL////
    MsgChanReq_Shell shell = new MsgChanReq_Shell();
    shell._channelId = new UInt32(0);
    streams.write(shell);
    Thread.sleep(500);
    //read results
    while (streams.available() > 0)
    {
      Msg m = eng.directRead();
      if ( Env._ver ) log.verbose("Read from stream:\n" + m);
    }


    ////SEND THE COMMAND////
    MsgChan_Data data = new MsgChan_Data(command.trim()+"\n");
    data._channelId = new UInt32(0);
    streams.write(data);
    Thread.sleep(1000);
    //read results
    while (streams.available() > 0)
    {
      Msg m = eng.directRead();
      if ( Env._ver ) log.verbose("Read from stream:\n" + m);
    }
  }

  /**
   * Reads and parses one packet inline, bypassing the queue; channel data is also printed to
   * stdout.
   */
  private Msg directRead()
      throws Exception
  {
    if ( Env._trace ) log.trace();
    Buffer buf = Buffer.checkout();
    Packet p = _streams.readPacket();
    buf.clear();
    buf.put(p._payload);
    Msg msg = Msg.parse(buf);
    Buffer.checkin(buf);
    if (msg instanceof MsgChan_Data)
      print(new String(((MsgChan_Data)msg)._data.value()));
    return msg;
  }


  public static void println(Object o)
  {
    System.out.println(o);
  }


  public static void print(Object o)
  {
    System.out.print(o);
  }

}//end class
