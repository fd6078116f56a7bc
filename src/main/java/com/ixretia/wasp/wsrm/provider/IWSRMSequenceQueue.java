package com.ixretia.wasp.wsrm.provider;

/**
 *
 * The Queue interface for the Sequences.
 *
 */
public interface IWSRMSequenceQueue extends IWSRMMessageProducer {

	/**
	 * Enqueues sequence instance for further processing.
	 * @param sequence Sequence instance for enqueue.
	 */
	public void enqueue(IWSRMMessage sequence);

}
