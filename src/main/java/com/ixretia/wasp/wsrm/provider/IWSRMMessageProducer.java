package com.ixretia.wasp.wsrm.provider;

/**
 * This interface is implemented by queue classes and it's used in several
 * places, where the queue of messages is necessary. The Sequence implementation act as
 * a composition of several message queues so this interface is used here too.
 *
 */
public interface IWSRMMessageProducer {

	/**
	 * @return The next message to be processed.
	 */
	public IWSRMMessage next();

}
