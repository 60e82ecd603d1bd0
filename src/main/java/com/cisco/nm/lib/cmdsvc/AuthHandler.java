package com.cisco.nm.lib.cmdsvc;

import com.cisco.nm.dice.daa.DAA;
import com.cisco.nm.dice.daa.DAARepositoryIf;
import com.cisco.nm.dice.daa.DAAType;
import com.cisco.nm.dice.daa.DAAUsageState;
import com.cisco.nm.lib.cmdsvc.common.IniFileReader;
import com.cisco.nm.lib.cmdsvc.common.LogWrapper;
import com.cisco.nm.lib.cmdsvc.common.StrUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Abstract class handling network device authentication, such as
 * username, password, and enable username/password authentication.  It can be used to
 * Telnet/SSH into a device, perform user/pass auth', "enable", etc.
 *
 * <p> To connect and login to a device, such as by Telnet, use the
 *     method {@link #connect connect}.  For authentication to another device reached
 *     from an existing session, use {@link #bladeSession bladeSession}.  For
 *     "enable" actions, use {@link #enable enable}.</p>
 */
public abstract class AuthHandler
{
    public String[] _userPrompts;
    public String[] _passPrompts;
    public String[] _defaultUserPrompts = null; 
    public String[] _defaultPassPrompts = null;
	public Properties _timeDelays;  
    private LogWrapper  log = LogWrapper.instance(this);
	private final static String INI_FILE = "/objects/cmf/data/TacacsPrompts.ini";    
	private final static String PROP_FILE = "/objects/cmf/data/cmdsvc.properties";    
    public String _iniFileName = null;
    public String _propFileName = null;
    String _deviceId;
	DAARepositoryIf _repository;
    public String _bogusUsername = "U_@o$5h#";
    public String _bogusPassword = "l+*3&yZq";


    private StringBuffer _devAuthOutputSB = new StringBuffer();
    private boolean _devAuthUserPromptSeen = false;
    private boolean _devAuthPassPromptSeen = false;


    AuthHandler()
    {
        super();
    }


    /**
     * Connect and log into a device.
     *
     * @param session Session used to telnet or ssh to a device
     * @param deviceIdentifier Unique identifier to the particular device
     *                         to be logged into, such as IP address
     * @param repository Repository of device-specific access information
     *                   such as usernames and passwords
     * @param auPlatform Platform whose prompts are used for the login
     * @param maxAuthAttempts Maximum number of times to attempt
     *                        authentication before giving up
     *
     * @return True if the login succeeded, false otherwise
     */

    protected boolean connect(Session session, String deviceIdentifier,
                           DAARepositoryIf repository, Platform auPlatform,
                           int maxAuthAttempts)
                throws IOException, CmdSvcException, AuthException
    {
		// Reads this handler's prompt and delay settings, then tries each credential pair from the
		// repository until one logs in or the attempt limit runs out. Returns false when every
		// attempt fails with a CmdSvcException; a missing username or password raises
		// AuthException instead.
		if (Env._trace) log.trace("AuthHandler.connect()");
		
    	IniFileReader iniReader = null;
    	
       	DAA userDaa;
       	String NMSROOT = new String();
    	
       	// Replaced on every connect, so delays from an earlier connect never carry over.
       	this._timeDelays = new Properties();
    	
    	DAAType userType = DAAType.PRIMARY_USERNAME;
       	DAAType passType = DAAType.PRIMARY_PASSWORD;
       
		userDaa = getAttr(repository, deviceIdentifier, userType);
		DAA passDaa = getAttr(repository, deviceIdentifier, passType);
		 
		if (userDaa == null) {
			throw new AuthException("No username specified; unable to connect to device");
		}
			
		if (passDaa == null) {
			throw new AuthException("No password specified; unable to connect to device");
		}
		
       	// The platform's current prompts become its defaults only the first time. Later connects
       	// rebuild from these defaults, so custom prompts are not appended twice.
       	if (auPlatform._defaultUserPrompts == null)
       	{
       	    auPlatform.setDefaultUserPrompts(auPlatform._userPrompts);
   	    }
       	if (auPlatform._defaultPassPrompts == null)
       	{
       	    auPlatform.setDefaultPassPrompts(auPlatform._passPrompts);
   	    }
		
		InputStream is = null;
		try {
			ClassLoader cl = AuthHandler.class.getClassLoader();
			if (cl != null) {
				java.util.Properties md_prop = new java.util.Properties();
				is = cl.getResourceAsStream("md.properties");
				if (is != null) {
					md_prop.load(is);
				}
				NMSROOT = md_prop.getProperty("NMSROOT");
			} else {
				if (Env._dbg) log.debug("ClassLoader gets failed");
			}

			String iniFile = _iniFileName;
			if (iniFile == null && NMSROOT != null) {
				iniFile = NMSROOT + INI_FILE;
			}
			String cmdsvcPropertyFile = _propFileName;
			if (cmdsvcPropertyFile == null && NMSROOT != null) {
				cmdsvcPropertyFile = NMSROOT + PROP_FILE;
			}
	    	FileInputStream fin = null;
	    	if (cmdsvcPropertyFile != null)
	    	{
	    		try
	    		{
	    			if (Env._dbg) log.debug("Loading cmdsvc.properties values");
	    			fin = new FileInputStream(cmdsvcPropertyFile);
	    			// A missing file falls back to empty delays below. Any other IOException is
	    			// caught by the outer catch, which resets only the password prompts.
	    			_timeDelays.load(fin);
	    			
		    		if (Env._dbg && _timeDelays != null)
		    		{
		    			log.debug("##### ReadDelay : " + _timeDelays.getProperty("ReadDelay"));
		    		}
		    	}
		    	catch (FileNotFoundException fne)
		    	{
		    		if (Env._dbg) log.debug("cmdsvc.properties file is not found. Only default timeout/delay values will be used.");
		    		_timeDelays = new Properties();
		    	}
		    	finally
		    	{
		    		if (fin != null)
		    		{
		    			fin.close();
		    		}
		    	}  
		    }
		    else
		    {
		    	if (Env._dbg) log.debug("cmdsvc.properties file is null. Only default timeout/delay values will be used.");
		    	_timeDelays = new Properties();
		    }
			
			if (iniFile != null)
			{
		    	if (Env._dbg) log.debug("Reading custom prompts from " + iniFile);
		    	
		    	iniReader = new IniFileReader(iniFile);
		    	String userPrompts = iniReader.getProperty("TELNET", "USERNAME_PROMPT");
		    	String passPrompts = iniReader.getProperty("TELNET", "PASSWORD_PROMPT");
		
		    	// The value is split on commas and each token is trimmed, so "Login:, User:"
		    	// yields "Login:" and "User:". The custom prompts are appended after the defaults,
		    	// so the defaults are checked first in the matching loops.
		    	if (userPrompts != null && !userPrompts.equals(""))
	    		{
		    	    String[] allUserPrompts = null;
	            	Vector v = new Vector();
		    		StringTokenizer st = new StringTokenizer(userPrompts, ",");
		    		while (st.hasMoreTokens())
		    		{
 	       		        String token = st.nextToken();
		    			token = token.trim();
				    			if (Env._dbg) log.debug("Adding \"" + token + "\" to list of custom username prompts");
	            		v.addElement(token);
	            	}
		    		String[] customUserPrompts = new String[v.size()];
	            	v.copyInto(customUserPrompts);
                    allUserPrompts = new String[auPlatform._defaultUserPrompts.length + customUserPrompts.length];
                    System.arraycopy(auPlatform._defaultUserPrompts, 0, allUserPrompts, 0, auPlatform._defaultUserPrompts.length);
                    System.arraycopy(customUserPrompts, 0, allUserPrompts, auPlatform._defaultUserPrompts.length, customUserPrompts.length);
                    auPlatform.setUserPrompts(allUserPrompts);
	    		}
		    	else
		    	{
	                    if (Env._dbg) log.debug("No Custom UserName Prompts are configured...");
		            String[] allUserPrompts = new String[auPlatform._defaultUserPrompts.length];
		            System.arraycopy(auPlatform._defaultUserPrompts, 0, allUserPrompts, 0, auPlatform._defaultUserPrompts.length);
				    auPlatform.setUserPrompts(allUserPrompts);
		    	}

                    if (passPrompts != null && !passPrompts.equals(""))
                    {
                        String[] allPassPrompts = null;
                        Vector v = new Vector();
                        StringTokenizer st = new StringTokenizer(passPrompts, ",");
                        while (st.hasMoreTokens())
                        {
                           String token = st.nextToken();
                                token = token.trim();
								if (Env._dbg) log.debug("Adding \"" + token + "\" to list of custom password prompts");
                            v.addElement(token);
                        }
                        String[] customPassPrompts = new String[v.size()];
                        v.copyInto(customPassPrompts);
                        allPassPrompts = new String[auPlatform._defaultPassPrompts.length + customPassPrompts.length];
                        System.arraycopy(auPlatform._defaultPassPrompts, 0, allPassPrompts, 0, auPlatform._defaultPassPrompts.length);
                        System.arraycopy(customPassPrompts, 0, allPassPrompts, auPlatform._defaultPassPrompts.length, customPassPrompts.length);
                        auPlatform.setPassPrompts(allPassPrompts);
                    }
                    else
                    {
                        if (Env._dbg) log.debug("No Custom Password Prompts are configured..");
                        String[] allPassPrompts = new String[auPlatform._defaultPassPrompts.length];
                        System.arraycopy(auPlatform._defaultPassPrompts, 0, allPassPrompts, 0, auPlatform._defaultPassPrompts.length);
                        auPlatform.setPassPrompts(allPassPrompts);
                    }
	    		}
	    		else
	    		{
	    			if (Env._dbg) log.debug("IniFile is null. Only default prompts will be used.");
	    			String[] allPassPrompts = new String[auPlatform._defaultPassPrompts.length];
	    			System.arraycopy(auPlatform._defaultPassPrompts, 0, allPassPrompts, 0, auPlatform._defaultPassPrompts.length);
	    			auPlatform.setPassPrompts(allPassPrompts);	    			
	    		}

	    }catch (Exception ex){
	    	if (Env._dbg) log.debug("Encountered non-fatal exception while trying to read custom prompts; " +
		   		"only default device prompts will be used.  Stack trace follows.");
	    	if (Env._dbg) log.printStackTrace(ex);
                // The same reset applies when reading either file fails partway, so the password
                // prompts are never left half-built.
                String[] allPassPrompts = new String[auPlatform._defaultPassPrompts.length];
                System.arraycopy(auPlatform._defaultPassPrompts, 0, allPassPrompts, 0, auPlatform._defaultPassPrompts.length);
                auPlatform.setPassPrompts(allPassPrompts);
	    }finally{
			if (is != null) is.close();
		}
	    	
		// A credential stored with a null value is sent as an empty string.
		String username = (userDaa._value == null) ? "" : userDaa._value;
        String password = (passDaa._value == null) ? "" : passDaa._value;
        
		boolean ok = false;		

		
		//MAX_NOF_DAARETRIES
		DAA daaRetries = this.getValidAttr(repository, deviceIdentifier, DAAType.MAX_NOF_DAARETRIES);
		// A repository value overrides the caller's maxAuthAttempts. A non-numeric value aborts
		// the connect. Zero or a negative value skips the loop, so the method returns false.
		if (daaRetries != null) {
			int retries = -1;
			try {
				retries = Integer.parseInt(daaRetries._value);
			} catch (NumberFormatException e) {
				if (Env._err) log.error(e);
				throw new AuthException("DAA (DAAType.MAX_NOF_DAARETRIES) did not give a numerical value: {" + daaRetries._value + "}");				
			}
			maxAuthAttempts = retries;
			if (Env._dbg) log.debug("DAARepository has MAX_NOF_DAARETRIES defined.  Retries set to " + maxAuthAttempts);
		}	
														
		// The first pass uses the pair fetched above. Each later pass fetches again after the
		// previous pair was marked FAILED.
		for (int i=0; i < maxAuthAttempts && !ok; i++) {
			if (i > 0) {

				/**
				 * Get new credentials
				 */
				try {
					userDaa = getAttr(repository, deviceIdentifier, userType);
					passDaa = getAttr(repository, deviceIdentifier, passType);
				} catch (Exception e) {
					if (Env._err) log.printStackTrace(e);
					throw new AuthException(e);
				}
				if (userDaa == null) {
					throw new AuthException("No username specified; unable to connect to device");
				}
				if (passDaa == null) {
					throw new AuthException("No password specified; unable to connect to device");
				}
				username = (userDaa._value == null) ? "" : userDaa._value;
		        password = (passDaa._value == null) ? "" : passDaa._value;
			}
			try {
				
				// Success is recorded only after the shell request, preLogin and tune all
				// complete. A CmdSvcException in any of these steps marks both credentials FAILED
				// and closes the session before the next try. An IOException leaves the loop
				// without marking either credential.
				session.connect(username, password, auPlatform);
				
				
				if (session instanceof SSHSession) {
			    	((SSHSession)session).requestShell();
			    	
					session.tune();

				}
				
	            // SSH2 sessions also run the platform's preLogin. preLogin receives the device,
	            // repository and credentials through the fields set just below.
	            if (session instanceof SSH2Session)
	            { 
	                ((SSH2Session)session).requestShell();  
	                if (Env._dbg) log.debug("Calling Platform.preLogin()");

					// Give the platform the device and credentials it may need during preLogin
					auPlatform._deviceId = deviceIdentifier;
					auPlatform._repository = repository;
					session._userName=username;
					session._password=password;
                    auPlatform.preLogin(session);
	                
	                session.tune();  
	            }
			    ok = true;
			
			    repository.setUsageState(userDaa, DAAUsageState.SUCCESSFUL);
			    repository.setUsageState(passDaa, DAAUsageState.SUCCESSFUL);

			} catch (CmdSvcException e){

				if (Env._dbg) log.debug("Caught non-fatal CmdSvcException");
				if (Env._err) log.printStackTrace(e);
			
				/**
				 * Set usage states for userDaa and passDaa
				 */

				repository.setUsageState(userDaa, DAAUsageState.FAILED);
				repository.setUsageState(passDaa, DAAUsageState.FAILED);
				session.close();
			} //end try/catch
			
		}  //end for

		return ok;
    }

    /**
     * Authenticate to a further device reached through the current session.
     *
     * @param session Current session established over Telnet or SSH
     * @param command Command used to reach the other device
     * @param deviceIdentifier Unique identifier to the particular device
     *                         to get to, such as IP address
     * @param repository Repository of device-specific access information
     *                   such as usernames and passwords
     * @param maxAuthAttempts Maximum number of times to attempt
     *                        authentication before giving up
     * @param targetPlatform Platform of the device to get to
     *
     * @return True if the authentication attempt is successful or not
     *         required, false otherwise
     */

    public abstract boolean bladeSession(Session session, String command, String deviceIdentifier,
                                DAARepositoryIf repository, int maxAuthAttempts, Platform targetPlatform)
		                        throws IOException, CmdSvcException, AuthException;

    public abstract boolean enable(Session session, int session_priv_level, String deviceIdentifier,
                                DAARepositoryIf repository, int maxAuthAttempts)
		                        throws IOException, CmdSvcException, AuthException;

    /**
     * Reset the privilege level to the default for this device.  For
     * example, on an IOS device, this would perform a reset from level
     * 15 to level 1.  On other platforms, similarly, other actions may
     * be taken.  It is up to the implementation of this method to determine
     * the appropriate actions and to perform them.
     *
     * @param session Current session established over Telnet or SSH
     * @param defaultPrivLevel Default privilege level to be reset to for
     *                         this device.
     *
     * @see #enable(Session, int, String, DAARepositoryIf, int) enable
     */

    public abstract void disable(Session session, int defaultPrivLevel)
                                    throws CmdSvcException;


    /**
     * Retrieve the current privilege level for this session.
     *
     * @param session Current session established over TELNET or SSH
     *
     * @return Current privilege level for this session
     *
     * @see #enable(Session, int, String, DAARepositoryIf, int) enable
     */

    public abstract int getPrivLevel(Session session)
                            throws IOException, CmdSvcException;


    /**
     * The default enable and blade-session actions both go through the state machine in
     * realtimeAuth.
     */
    protected boolean defaultEnable(Session session, String command, int session_priv_level,
                String deviceIdentifier, DAARepositoryIf repository, int maxAuthAttempts, Platform platform)
                throws IOException, CmdSvcException, AuthException
    {
        return realtimeEnable(session, command, session_priv_level,
                              deviceIdentifier, repository, maxAuthAttempts, platform);
    }


    protected boolean defaultBladeSession(Session session, String command, String deviceIdentifier,
                DAARepositoryIf repository, int maxAuthAttempts,
                Platform initialPlatform, Platform targetPlatform)
        throws IOException, CmdSvcException, AuthException
    {
        return realtimeBladeSession(session, command, deviceIdentifier, repository,
                                maxAuthAttempts, initialPlatform, targetPlatform);
    }


   
   
    /**
     * Runs one state-machine cycle per attempt, passing the attempt number from 1 to
     * maxAuthAttempts. A CmdSvcException only moves on to the next attempt; the last one is not
     * logged. AuthException and IOException propagate at once.
     */
    protected boolean realtimeEnable(Session session, String command, int session_priv_level,
                String deviceIdentifier, DAARepositoryIf repository, int maxAuthAttempts, Platform platform)
                throws IOException, CmdSvcException, AuthException
    {
        if (Env._trace) log.trace("AuthHandler.realtimeEnable()");
    	boolean success = false;
    	
        for (int i=1; i<=maxAuthAttempts && !success;i++)
        {
        	try {
	        	AuthData data = new AuthData(session, command, deviceIdentifier, repository,
	                        		DAAType.ENABLE_USERNAME, DAAType.ENABLE_PASSWORD,
	                                i, platform, platform,
	                                true, session_priv_level);
	            success = realtimeAuth(data);
	        	
        	} catch (CmdSvcException e) {
        		if (Env._dbg && i<maxAuthAttempts) log.debug("Caught non-fatal CmdSvcException in enable: Trying Next attempt : " + e);
        	}
        }
        return success;
    }

    protected boolean realtimeBladeSession(Session session, String command, String deviceIdentifier,
                DAARepositoryIf repository, int maxAuthAttempts,
                Platform initialPlatform, Platform targetPlatform)
        throws IOException, CmdSvcException, AuthException
    {
        if (Env._trace) log.trace("AuthHandler.realtimeBladeSession()");

                // Unlike realtimeEnable, this runs a single cycle and hands the whole attempt
                // limit to AuthData.
                AuthData data = new AuthData(session, command, deviceIdentifier, repository,
                                        DAAType.PRIMARY_USERNAME, DAAType.PRIMARY_PASSWORD,
                                maxAuthAttempts, initialPlatform, targetPlatform,
                                false, 0);
            return realtimeAuth(data);

    }


        /**
         * All handlers share one state machine instance. Locking on it lets only one
         * authentication cycle run at a time in this process.
         */
        protected boolean realtimeAuth(AuthData data)
             throws IOException, CmdSvcException, AuthException
        {
            if (Env._trace) log.trace("AuthHandler.realtimeAuth()");

        AuthStateMachine machine = AuthStateMachine.instance();
        synchronized (machine)
        {
            return machine.cycle(data);
        }
    }


    protected boolean discoverEnable(Session session, String command, int session_priv_level,
                String deviceIdentifier, DAARepositoryIf repository, int maxAuthAttempts, Platform platform)
                throws IOException, CmdSvcException, AuthException
    {
        if (Env._trace) log.trace("AuthHandler.discoverEnable()");

        DAAType userType = DAAType.ENABLE_USERNAME;
        DAAType passType = DAAType.ENABLE_PASSWORD;

        return discoverAuth (session, command, deviceIdentifier, repository, userType, passType, maxAuthAttempts);
    }


    protected boolean discoverBladeSession(Session session, String command, String deviceIdentifier,
                DAARepositoryIf repository, int maxAuthAttempts,
                Platform initialPlatform, Platform targetPlatform)
        throws IOException, CmdSvcException, AuthException
    {
        if (Env._trace) log.trace("AuthHandler.discoverBladeSession()");

        DAAType userType = DAAType.PRIMARY_USERNAME;
        DAAType passType = DAAType.PRIMARY_PASSWORD;

        return discoverAuth (session, command, deviceIdentifier, repository, userType, passType, maxAuthAttempts);
    }

    /**
     * Works out by probing whether the device asks for a username and a password, then retries
     * with repository credentials. Each probe through userNeeded or passNeeded sends the command
     * again before the real attempts.
     */
    protected boolean discoverAuth(Session session, String command,  String deviceIdentifier,
                    DAARepositoryIf repository, DAAType userType, DAAType passType,  int maxAuthAttempts)
                            throws IOException, CmdSvcException, AuthException
    {
        if (Env._trace) log.trace("AuthHandler.auth()");

        DAA userDAA = repository.getValidAttr(deviceIdentifier, userType);
        DAA passDAA = repository.getValidAttr(deviceIdentifier, passType);

        if (Env._dbg) log.debug("userDAA == " + AuthState.DAAtoString(userDAA));
        if (Env._dbg) log.debug("passDAA == " + AuthState.DAAtoString(passDAA));

        String username = "";
        String password = "";

        if ( userDAA != null && userDAA._value != null)
        {
            username =  userDAA._value;
        }

        if ( passDAA != null && passDAA._value != null)
        {
            password =  passDAA._value;
        }

        boolean needUser = false;
        boolean needPass = false;

        // Only a type with no valid entry is probed. When none is needed, an entry with a null
        // value is stored so the type is recorded for this device.
        if (userDAA == null)
        {
            needUser = userNeeded(session, command);
            if (needUser)
            {
                try
                {
                    userDAA = getAttr(repository, deviceIdentifier, userType);
                }
                catch (Exception e)
                {
                    if (Env._err) log.printStackTrace(e);
                    throw new AuthException(e);
                }
                if (userDAA == null)
                {
                    throw new AuthException("No username specified; unable to authenticate to device");
                }

                username = userDAA._value;
                // The password is looked up again after a username is found, since passNeeded
                // below is only called when no valid password exists.
                passDAA = repository.getValidAttr(deviceIdentifier, passType);
            }
            else
            {
                if (Env._dbg) log.debug("null userDAA in repository, populating with null value");
                userDAA = new DAA(deviceIdentifier, userType, null);
                repository.setAttr(userDAA);
            }
        }

        if (passDAA == null)
        {
            needPass = passNeeded(session, command, username);

            if (needPass)
            {
                passDAA = getAttr(repository, deviceIdentifier, passType);
                if (passDAA == null)
                {
                    throw new AuthException("No password specified; unable to authenticate to device");
                }
               password = passDAA._value;
            }
            else
            {
                if (Env._dbg) log.debug("null passDAA in repository, populating with null value");
                passDAA = new DAA(deviceIdentifier, passType, null);
                repository.setAttr(passDAA);
            }
        }

        String oldPrompt = session._prompt;
        boolean ok = false;

        // Every attempt sends the command again through devAuth.
        for (int i=0; i<maxAuthAttempts && !ok; i++)
        {
            ok = devAuth(session, command, username, password);

            if (!ok)
            {
                // A failure with neither prompt seen means the output cannot be matched to this
                // handler's prompts. Further retries would not help, so the collected output is
                // thrown with the prompt trimmed.
                if (!_devAuthUserPromptSeen && !_devAuthPassPromptSeen)
                {
                    if (Env._err) log.error("No prompts seen during authentication attempt.  " +
                        "Please make sure that proper credentials are set on the device.");

                    throw new AuthException(
                            session.trimPrompt(_devAuthOutputSB + ""));
                }


                // Usage states are only updated for credentials that were probed as needed.
                // Pre-existing valid entries are left unmarked.
                if (needUser)
                {
                    repository.setUsageState(userDAA, DAAUsageState.FAILED);
                }

                if (needPass)
                {
                    repository.setUsageState(passDAA, DAAUsageState.FAILED);
                }

                if (needUser)
                {
                    userDAA = getAttr(repository, deviceIdentifier, userType);
                    // Running out of credentials ends the retries early with ok still false.
                    if (userDAA == null) break;
                    username = (userDAA._value == null) ? "" : userDAA._value;
                }


                if (needPass)
                {
                    passDAA = getAttr(repository, deviceIdentifier, passType);
                    if (passDAA == null) break;
                    password = (passDAA._value == null) ? "" : passDAA._value;
                }
            }
        }

        if (ok)
        {
            if (needUser)
            {
                repository.setUsageState(userDAA, DAAUsageState.SUCCESSFUL);
            }


            if (needPass)
            {
                repository.setUsageState(passDAA, DAAUsageState.SUCCESSFUL);
            }
        }

        // The session is re-tuned whether or not authentication succeeded, so its prompt reflects
        // where the device ended up.
        session.tune();

        if (session._prompt.equals(oldPrompt))
        {
            if (Env._err) log.error("WARNING: Prompts are identical before and after '" +
                command + "':  prompt == '" + oldPrompt + "'");
        }

        return ok;
    }


    /**
     * Sends the command and answers username and password prompts until the output ends with
     * neither. Returns false if either prompt appeared twice. The three _devAuth fields describe
     * only the most recent call; userNeeded, passNeeded and discoverAuth read them right after it
     * returns.
     */
    protected boolean devAuth(Session session, String command, String username, String password)
                                throws IOException, CmdSvcException, AuthException
    {
        if (Env._trace) log.trace("AuthHandler.devAuth()");

        if (username == null) username = "";
        if (password == null) password = "";
        _devAuthOutputSB = new StringBuffer();
        _devAuthUserPromptSeen = false;
        _devAuthPassPromptSeen = false;

        String out;
        String logStr;

        // With a null command nothing is written, and the loop reads whatever prompt the device
        // already shows.
        if (command != null)
            session.write(command + session.NL);
        else
            if (Env._dbg) log.debug("No command sent in AuthHandler.devAuth()");

        boolean ok = true;
        boolean isUser = false;
        boolean isPass = false;
        boolean loop = true;

        while (loop)
        {
            isPass = false;
            isUser = false;

            // Wait five times the session latency, but at least 500 ms
            long latency = session._latency;
            // For example, a latency of 50 gives 250, raised to 500; a latency of 200 gives 1000.
            long timeout = (5 * latency > 500) ? (5 * latency) : 500;

            out = session.flushStream(timeout);

            _devAuthOutputSB.append(out);

            // Matching here is an exact suffix of the raw output, with no trimming. A prompt
            // followed by trailing whitespace is not matched, unlike in endsWithUserPrompt. User
            // prompts are tested before password prompts.
            for (int i=0; i<_userPrompts.length; i++)
            {
                if (out.endsWith(_userPrompts[i]))
                {
                    isUser = true;
                    if (Env._dbg) log.debug("Found prompt: '" + _userPrompts[i] + "'");
                    break;
                }
            }

            if (!isUser)
            {
                for (int i=0; i<_passPrompts.length; i++)
                {
                    if (out.endsWith(_passPrompts[i]))
                    {
                        isPass = true;
                        if (Env._dbg) log.debug("Found prompt: '" + _passPrompts[i] + "'");
                        break;
                    }
                }
            }

            if (isUser)
            {
                // A repeated prompt marks the call as failed but still answers it. The loop keeps
                // draining prompts until the device stops asking.
                if (_devAuthUserPromptSeen)
                {
                    if (Env._dbg) log.debug("User prompt seen twice; login failed");
                    ok = false;
                    
                    // An empty username is replaced with the fixed placeholder pair, so later
                    // prompts get a non-empty reply.
                    if(username.length() == 0)
                    {
                    	if (Env._dbg) log.debug("Empty username, setting to bogus values");
                    	username = _bogusUsername;
                    	password = _bogusPassword;
                    }
                }
                else
                {
                    _devAuthUserPromptSeen = true;
                }

                session.write(username + session.NL);
            }
            else if (isPass)
            {
                if (_devAuthPassPromptSeen)
                {
                    ok = false;
                    if(password.length() == 0)
                    {
                    	if (Env._dbg) log.debug("Empty password value in credential, setting to bogus values");
                    	username = _bogusUsername;
                    	password = _bogusPassword;
                    }
                }
                else
                {
                    _devAuthPassPromptSeen = true;
                }

                logStr = new String();
                for (int i=0; i < password.length(); i++)
                {
                    logStr = logStr.concat("*");
                }

                // Keep the password out of the raw log
                session.disableRawLog();
                // Raw logging stays off from here until the no-prompt branch turns it back on.
                session.write(password + session.NL, false);
            }
            else
            {
                // Once no prompt is seen, a second read collects any remaining output. The
                // password is cut from that output before it goes to the raw log and the collected
                // log.
                out = session.flushStream(timeout);
                logStr = StrUtil.cutString(out, password);

                session.enableRawLog();
                try{
                	session.rawLog(logStr.getBytes());
                }catch (IOException e) {
					if (Env._err) log.printStackTrace(e);
					throw new CmdSvcException(e);
				}
                _devAuthOutputSB.append(logStr);
                loop = false;
            }
        }

        if (Env._ver) log.verbose("Full Authentication Log for cmd '" + command + "':\n{" +
                _devAuthOutputSB + "}");

        if (Env._dbg) log.debug("Returning " + ok + " from AuthHandler.devAuth()");

        return ok;
    }


    /**
     * Wraps any repository failure, including runtime exceptions, in an AuthException; a missing
     * entry returns null.
     */
    protected DAA getAttr(DAARepositoryIf repository, String deviceIdentifier, DAAType daaType)
                     throws AuthException
    {
        DAA daa = null;

        try
        {
            daa = repository.getAttr(deviceIdentifier,  daaType);
        }
        catch (Exception e)
        {
            if (Env._err) log.printStackTrace(e);
            throw new AuthException(e);
        }

        return daa;
    }


    protected DAA getValidAttr(DAARepositoryIf repository, String deviceIdentifier, DAAType daaType)
                     throws AuthException
    {
        DAA daa = null;

        try
        {
            daa = repository.getValidAttr(deviceIdentifier,  daaType);
        }
        catch (Exception e)
        {
            if (Env._err) log.printStackTrace(e);
            throw new AuthException(e);
        }

        return daa;
    }


    /**
     * Reads from the _deviceId and _repository fields instead of parameters, so they must be set
     * first. A missing entry fails inside the try and is rethrown as an AuthException.
     */
    protected String getDAA(DAAType daaType)
                     throws AuthException
    {
        try
        {
            DAA daa = _repository.getAttr(_deviceId,  daaType);
            return (daa._value == null) ? "" : daa._value;
        }
        catch (Exception e)
        {
            if (Env._err) log.printStackTrace(e);
            throw new AuthException(e);
        }
    }


    /**
     * Probes with an empty username and password. A username is needed only when the probe fails
     * after a username prompt was seen; a successful probe or a failure without that prompt
     * returns false.
     */
    protected boolean userNeeded(Session session, String command)
                throws IOException, CmdSvcException, AuthException
    {
        if (Env._trace) log.trace("AuthHandler.userNeeded()");

        boolean ok = devAuth(session, command, "", "");

        if (ok)
        {
            return false;
        }
        else if (_devAuthUserPromptSeen)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Probes with the known username and an empty password. Failing without any password prompt is
     * treated as an error, not as "not needed".
     */
    protected boolean passNeeded(Session session, String command, String username)
                    throws IOException, CmdSvcException, AuthException
    {
        if (Env._trace) log.trace("AuthHandler.passNeeded()");

        boolean ok = devAuth(session, command, username, "");

        if (ok)
        {
            return false;
        }
        else if (_devAuthPassPromptSeen)
        {
            return true;
        }
        else
        {
            throw new CmdSvcException("No password prompt seen during failed device authentication");
        }
    }


    /**
     * Determine whether a given line is a user prompt.
     *
     * @param in The line to be checked
     *
     * @return True if the line is a user prompt, false otherwise
     *
     * @see #setUserPrompts(String[]) setUserPrompts
     */

    public boolean endsWithUserPrompt(String in)
    {
        // Both the line and each prompt are trimmed before the suffix check, so surrounding
        // whitespace on either side does not matter here.
        for (int i=0; i<_userPrompts.length; i++)
        {
            if (in.trim().endsWith(_userPrompts[i].trim()))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Determine whether a given line is a password prompt.
     *
     * @param in The line to be checked
     *
     * @return True if the line is a password prompt, false otherwise
     *
     * @see #setPassPrompts(String[]) setPassPrompts
     */

    public boolean endsWithPassPrompt(String in)
    {
        for (int i=0; i<_passPrompts.length; i++)
        {
            if (in.trim().endsWith(_passPrompts[i].trim()))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Set the patterns that will represent user prompts to
     * different values.
     *
     * @param prompts Patterns that will match any username
     *                prompt from the device
     *
     */

    public void setUserPrompts(String[] prompts)
    {
    	// A null or empty array is ignored with an error log, so the current prompts stay in
    	// place. The array is kept by reference, not copied.
    	if (prompts == null || prompts.length == 0) {
    		if (Env._err) log.error("Cannot change user prompts to null.");
    	}else 
    		_userPrompts = prompts;
    }


    /**
     * Set the patterns that will represent password prompts to
     * different values.
     *
     * @param prompts Patterns that will match any password
     *                prompt from the device
     *
     */

    public void setPassPrompts(String[] prompts)
    {
    	if (prompts == null || prompts.length == 0) {
    		if (Env._err) log.error("Cannot change password prompts to null.");
    	}else
    		_passPrompts = prompts;
    }


    /**
     * Set the patterns that will represent the default user prompts to
     * different values.  This will only change the default values, not the
     * current set of prompts being used currently.
     *
     * @param prompts Patterns that will match any default username
     *                prompt from the device
     *
     */

    public void setDefaultUserPrompts(String[] prompts)
    {
    	// Like setUserPrompts, a null or empty array keeps the previous defaults. connect relies
    	// on this when it copies a platform's prompts as its defaults.
    	if (prompts == null || prompts.length == 0) {
    		if (Env._err) log.error("Cannot change default user prompts to null.");
    	}else
    		_defaultUserPrompts = prompts;
    }


    /**
     * Set the patterns that will represent the default password prompts to
     * different values.  This will only change the default values, not the
     * current set of prompts being used currently.
     *
     * @param prompts Patterns that will match any default password
     *                prompt from the device
     *
     */

    public void setDefaultPassPrompts(String[] prompts)
    {
    	if (prompts == null || prompts.length == 0) {
    		if (Env._err) log.error("Cannot change default password prompts to null.");
    	}else
    		_defaultPassPrompts = prompts;
    }


    /**
     * Set the name of the file containing the custom prompts in the format
     * used by {@link IniFileReader IniFileReader}.
     * The custom prompts are added after the platform's default prompts
     * when connecting.  If this method is not used, the prompts file under
     * NMSROOT will be used.
     *
     * @param customPromptsFile Name to the file on disk that will be used
     *                          to read in the custom username and password
     *                          prompt information.
     *
     */

    public void setIniFileName(String customPromptsFile)
    {
        this._iniFileName = customPromptsFile;
    }
    
    
    /**
     * Set the name of the file containing the cmdsvc core properties in the format
     * containing values such as 'ReadDelay' and others.
     * If this method is not used, the cmdsvc properties file under
     * NMSROOT will be used.
     *
     * @param cmdsvcPropFile Name to the file on disk containing the properties
     *                   that will be read and used in cmdsvc.
     *
     */
    public void setCmdsvcPropertyLoc(String cmdsvcPropFile)
    {
        this._propFileName = cmdsvcPropFile;
    }
}
