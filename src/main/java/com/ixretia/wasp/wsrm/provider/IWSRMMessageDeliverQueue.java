package com.ixretia.wasp.wsrm.provider;

/**
 *
 * Queue which holds the inbound message waiting for delivery to the Webx EJB Runtime.
 *
 */
public interface IWSRMMessageDeliverQueue extends IWSRMMessageProducer{

	/**
	 * Deliver the messag, means handles the message to Webx EJB Runtime in order to be invoked.
	 * @param message Message to deliver.
	 */
	public void deliver(WSRMDestinationMessage message);

	/**
	 * Returns true if the DeliverQueue can currently deliver (is not blocked).
	 * The message is passed to perform further information needed for "can deliver"
	 * decision.
	 * @param message Message which is intentend to be delivered. Can be used to decide whether the queue can handle the message or not.
	 * @return True - can deliver, false - otherwise.
	 */
	public boolean canDeliver(WSRMDestinationMessage message);

}
