package com.philips.guardian.comm.messages;

/**
 * Interface definition for callbacks to be invoked by 'messaging classes' when a 'new' message has
 * been received
 */
public interface MessageReceivedListener
{
	/**
	 * Receives the base type; implementations must check the concrete message class themselves.
	 */
	public void onMessageReceived(MessageBase message);
}
