/*
 * Declares a single operation that turns an input byte array into an output byte array.
 */
package com.philips.guardian.helper.password.encryption;

public interface IEncrypter 
{
	public byte[] encrypt(byte[] planainput);
	
}
