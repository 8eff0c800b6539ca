/*
 * Lets callers hash bytes through the IEncrypter interface by wrapping a supplied MessageDigest,
 * and the static factory builds one backed by MD5.
 */
package com.philips.guardian.helper.password.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestEncrypter  implements IEncrypter
{
	// Algorithm names as required by MessageDigest
	private static final String MD5_MESSAGE_DIGEST_ALGORITHM = "MD5";

	/**
	 * One MessageDigest serves every encrypt call on this instance, and a MessageDigest keeps
	 * internal state between updates.
	 */
	private MessageDigest messageDigest = null;
	
	public MessageDigestEncrypter( MessageDigest messageDigest )
	{
		super();
		
		this.messageDigest = messageDigest;
		
	}
	
	public byte[] encrypt( final byte[] plainInput )
	{
		// digest hashes the whole input and then resets, so successive calls do not mix their
		// inputs.
		return messageDigest.digest( plainInput );
	}
	
	public static MessageDigestEncrypter createMd5Encrypter()
	{
		MessageDigestEncrypter md5Passwordencrypter = null;
		
		try 
		{
			MessageDigest messageDigest = MessageDigest.getInstance( MD5_MESSAGE_DIGEST_ALGORITHM );
			md5Passwordencrypter = new MessageDigestEncrypter( messageDigest );
		} 
		catch (NoSuchAlgorithmException e)
		{
			// MD5 unavailable: null is returned
		}
		
		return md5Passwordencrypter;
	}

}
