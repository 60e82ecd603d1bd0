package com.cisco.nm.lib.cmdsvc.ssh1;

import com.cisco.nm.lib.cmdsvc.crypto.MiscFunctions;

import java.security.SecureRandom;

/**
 * Creates the session key and encrypts it with the public keys of the
 * remote SSH server; provides access to the clear and encrypted key.
 */
class SessionKey
{
	//these are byte arrays
	byte[] _sessionId = null;
	byte[] _keyPart1 = null;
	byte[] _keyPart2 = null;
	byte[] _sessionKey = null;
	byte[] _encryptedKey = null;
	ConnectData _cd = null;

	/**
	 * Two random 32-byte seeds are hashed and joined into the key. Only the first part is XORed
	 * with the session id before it is encrypted with the server and host public keys.
	 */
	SessionKey( byte[] sessionId, ConnectData cd ) {
		_sessionId = sessionId;
		_cd = cd;
		SecureRandom random = new SecureRandom();
		byte[] seed1 = new byte[ 32 ];
		random.nextBytes( seed1 );
		byte[] seed2 = new byte[ 32 ];
		random.nextBytes( seed2 );
 		_keyPart1 = MiscFunctions.Hash( seed1 );
		_keyPart2 = MiscFunctions.Hash( seed2 );
		_sessionKey = MiscFunctions.AddBytes( _keyPart1, _keyPart2 );
		// we will apply the Xor operator between the SessionKeyPart and the SessionId
		byte[] xoredKeyPart1 = MiscFunctions.Xor( _keyPart1, _sessionId );
		byte[] xoredSessionKey = MiscFunctions.AddBytes( xoredKeyPart1, _keyPart2 );
		_encryptedKey = MiscFunctions.GetEncryptedSessionKey( xoredSessionKey, _cd.server_key_public_exponent,
		_cd.server_key_public_modulus, _cd.host_key_public_exponent, _cd.host_key_public_modulus );
	}

	/**
	 * The key stays available in clear form for the cipher setup.
	 */
	byte[] getKey()  {
		return _sessionKey;
	}
	
	byte[] getEncryptedKey()  {
		return _encryptedKey;
	}

	// Get the Session Key packet and data
	byte[] getPktData( CipherType ciphers ) throws SSHException {
		//Cipher + Cookie + encrypted Key + protocol flags
		byte[] msg = new byte[ 9 + _encryptedKey.length + 4 ];
		int ciph = ciphers.preferredCipher();
		// CIPHER_NONE here means neither 3DES nor DES was offered.
		if( ciph == CipherType.CIPHER_NONE )  {
			throw new SSHException( "Cipher types 3DES & DES unsupported" );
		}
		msg[0] = (byte)ciph;
		int offset = 1;
		int i = 0;
		for( i = 0; i < _cd.anti_spoofing_cookie.length; i++ )
			msg[offset++] = _cd.anti_spoofing_cookie[i];
		for( i = 0; i < _encryptedKey.length; i++ )
			msg[offset++] = _encryptedKey[i];
		for( i = 0; i < _cd.protocol_flags.length; i++ )
			msg[offset++] = _cd.protocol_flags[i];
		return msg;
	}
}
