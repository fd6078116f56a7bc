package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.WSRMPolicy;
import com.ixretia.wasp.wsrm.serialization.WSRMSequenceAck;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.wsrm.WSRMSequenceException;

/**
 * <p>
 * Represents the endpoint, which processes the outbound part of WS-RM converstion.
 * </p>
 * <p>
 * This Sequence pair is an internal entity and represents a part of WS-RM conversation. This part is outbound,
 * the peer is the WS-RM destination - the receiver of the outbound messages. Every
 * outbound message accepted by WS-RM runtime is wrapped in a IWSRMMessage object
 * and scheduled by Scheduler. Since the queues are processed asynchronously
 * from each other, the synchronization is necessary. Basically it is the aim of this Sequnece -
 * to provide a single point of synchronization management.
 * </p>
 * <p>
 * The use of this Sequence by components is not as easy as possible, but it is required,
 * cause of the intencionaly simplicity of all other Sequence pair objects - Sequence Queues.
 * </p>
 */
public abstract class IWSRMSourceSequence extends IWSRMSequence {

	/**
	 * Enqueues the message for the outbound processing, i.e. will be sent to the client.
	 * The message will not be sent until all previous messages in this Sequnece are sent
	 * or the Sequence is expired.
	 *
	 * @param message Message to be sent.
	 * @param waitForResponse Flag signalising that the caller waits for the response.
	 * @param waitForAck Flag signalising that the caller waits for the acknowledgement.
	 * @return Wait handle if either flag is set, or null.
	 */
	abstract IWaitHandle enqueueForSend(WSRMSourceMessage message,boolean waitForResponse,boolean waitForAck);

	/**
	 * Sends the given message.
	 *
	 * @param message Message to be sent.
	 */
	abstract void sendMessage(WSRMSourceMessage message);

	/**
	 * Retrives acknowledgement for the given message. Current implementation of this
	 * object support the SequenceAck with just one range of message (eg. 2-9), which
	 * obiously accltually acks more messages (mentioned single range ensures, that
	 * the messages are still ordered, yes).
	 *
	 * @param ack Acknowledgements. Any message acknowledged erliear are automatically deleted from the send-buffer.
	 * @throws WSRMSequenceException Thrown when exception occurs e.g. the recvied acknowledgement acks just some unkknown or unsent messages.
	 */
	abstract void ackSentMessage(WSRMSequenceAck ack)  throws WSRMSequenceException;

	/**
	 * Enqueues the message for the resend - its resending will postponed to some waiting for the acknowledgement.
	 *
	 * @param message Message postponed to be resend.
	 */
	abstract void resendLater(IWSRMMessage message);

	/**
	 * Initializes SourceMessage instance.
	 *
	 * @param bookmark Used bookmark.
	 * @param context Used context.
	 * @param fault Flag which signalises that the message is a fault.
	 * @param waitForResponse Flag which signalises that the caller waits for a response or a fault.
	 * @param waitForAck Flag which signalises that the caller waits for the acknowledgement.
	 * @param policy WS-RM policy applied to this Sequence.
	 * @return Created SourceMessage instance.
	 */
	abstract WSRMSourceMessage initializeSourceMessage(Bookmark bookmark, SOAPMessageContext context, boolean fault, boolean waitForResponse,
			boolean waitForAck, WSRMPolicy policy);

}
