package com.ixretia.wasp.wsrm.provider;

/**
 *
 * Queue which contains the outbound message waiting to be send to the client.
 *
 */
public interface IWSRMMessageSendQueue extends IWSRMMessageProducer {

	/**
	 * Enqueues message for send in order to act like an output buffer).
	 * @param message Message to send, means to deliver to some client.
	 */
	public void enqueue(IWSRMMessage message);

	/**
	 * @return Size of the queue, means the message number that waits to be send.
	 */
	public long size();

}
