package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.serialization.WSRMSequenceAck;

import org.ixretia.wasp.wsrm.WSRMSequenceException;

/**
 * The Queue which hold the outbound messages, which are already delivered to the client, but the delivery is not
 * acknowledged for some reason. So the all of the item kept by this queue are destinated to be acked by a SequenceAck
 * message.
 *
 */
public interface IWSRMMessageAckWaitQueue extends IWSRMMessageProducer {

	/**
	 * Enqueues the mesage, which is waiting for an acknowledge.
	 * @param message Message for wait.
	 */
	public void enqueue(WSRMSourceMessage message);

	/**
	 * Acknowledges the messages incorporated in the given acknowledgment. All the matching messages get removed from this queue,
	 * after the call of this method. Because of the strict ordering of the messages, all messages with lower message number than
	 * this declared by the acknowledgment, are also removed.
	 * @param ack	Acknow incorporating\acknowledging the message.
	 * @throws WSRMSequenceException Thrown when some fault in processed SequenceAck occurs. E.g. when the acknowledgem incorporates
	 * non-existing message.
	 */
	public void ack(WSRMSequenceAck ack) throws WSRMSequenceException;

	/**
	 * @return Count of messages waiting for acknowledges.
	 */
	public long size();

}
