package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.WSRMPolicy;
import com.ixretia.wasp.wsrm.serialization.WSRMSequence;
import com.ixretia.wasp.wsrm.serialization.WSRMSequenceAck;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MessageFactory;

import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.wsrm.WSRMSequenceException;

/**
 * <p>
 * Represents the endpoint, which processes the inbound part of WS-RM converstion.
 * </p>
 * <p>
 * This Sequence pair is an internal entity and represents a part of WS-RM conversation. This part is inbound,
 * the peer is the WS-RM source - the sender of the inbound messages. Every
 * inbound message accepted by WS-RM runtime is wrapped in a IWSRMMessage object
 * and scheduled by Scheduler. Since the queues are processed asynchronously
 * from each other, the synchronization is necessary. Basically it is the aim of this Sequnece -
 * to provide a single point of synchronization management.
 * </p>
 * <p>
 * The use of this Sequence by components is not as easy as possible, but it is required,
 * cause of the intencionaly simplicity of all other Sequence pair objects - Sequence Queues.
 * </p>
 */
public abstract class IWSRMDestinationSequence extends IWSRMSequence {

	/**
	 * <p>
	 * During the inbound processing time some message is enqueued for delivery, further it is said
	 * that the message is <em>associated</em> with this Sequence.
	 * </p>
	 * <p>
	 * The message is read-to-dispatch, but its further delivery will be blocked until all previous
	 * messages of this Sequence are delived or the whole Sequence is expired.
	 * </p>
	 * <p>
	 * If the waitForResponse flag is set then the caller can wait on the returned handle for the
	 * response of the delivery.
	 * </p>
	 * @param message Appropriate destination message.
	 * @param waitForResponse Flag signalising that the caller waits for the response.
	 * @param waitForAck Flag signalising that the caller waits for the acknowledgement.
	 * @return Wait handle that can be used to synchronize the caller and the delivery.
	 * @throws WSRMSequenceException Thrown when Sequence's queue fails
	 */
	abstract IWaitHandle enqueueForDelivery(WSRMDestinationMessage message,boolean waitForResponse, boolean waitForAck) throws WSRMSequenceException;

	/**
	 * Deliver message instace.
	 * @param message Message that should be delivered.
	 */
	abstract void deliverMessage(IWSRMMessage message);

	/**
	 * The message has been delivered, therefore decrements the number associated to the oldest inbound message
	 * waiting for application processing.
	 * @param messageNumber Message number of the delivered message.
	 */
	abstract void messageDelivered(long messageNumber);

	/**
	 * @param bookmark Used bookmark.
	 * @param factory Used MessageFactory instance.
	 */
	abstract void sendSequenceAckToSource(Bookmark bookmark,MessageFactory factory);

	/**
	 * Initializes destination message instance.
	 * @param bookmark Used Bookmark.
	 * @param context Used Context.
	 * @param sequence The message's Sequence header, with its message number and last message flag.
	 * @param client Flag, which signalises that the message is delivered on the client side.
	 * @param fault Flag, which signalises that the message is a fault.
	 * @param policy Policy that applies to this Sequence.
	 * @return Configured WrappedDestinationMessage instance.
	 */
	abstract WSRMDestinationMessage initializeDestinationMessage(Bookmark bookmark,SOAPMessageContext context,WSRMSequence sequence,boolean client,boolean fault, WSRMPolicy policy);

	/**
	 * @return WSRMSequenceAck instance.
	 */
	abstract WSRMSequenceAck createWsrmSequenceAck();

}
