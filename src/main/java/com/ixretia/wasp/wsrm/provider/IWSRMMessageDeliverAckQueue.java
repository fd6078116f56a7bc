package com.ixretia.wasp.wsrm.provider;

/**
 *
 *	This interface provides the mean for informing of WS-RM engine about new messages.
 *
 */
public interface IWSRMMessageDeliverAckQueue {

	/**
	 * Enqueue the message for ack.
	 * @param message Message used in ack process.
	 */
	public void enqueueMessageForAck(IWSRMMessage message);

	/**
	 * The message waiting for ack has been accknowledged, therefore
	 * the associated threads are notified.
	 * @param messageNumber Message to ack.
	 */
	public void ackMessage(long messageNumber);


}
