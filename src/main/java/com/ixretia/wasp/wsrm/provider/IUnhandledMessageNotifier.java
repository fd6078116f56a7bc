package com.ixretia.wasp.wsrm.provider;

/**
 * Behavior associated to one of Sequence's queues - deliver or send. Called out to notify the sender - the source or destination,
 * that the Sequence is not capable to process any more messages.
 *
 */
public interface IUnhandledMessageNotifier {

	/**
	 * Notifies the sender source or destination that the Sequence is not able to process any more messages because of the reason
	 * associated to that kind of queue.
	 */
	public void notifySender();

}
