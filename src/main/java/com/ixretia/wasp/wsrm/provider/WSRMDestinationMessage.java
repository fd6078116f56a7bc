package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.rpc.handler.SOAPMessageContextFactory;
import com.ixretia.wasp.wsrm.WSRMPolicy;
import com.ixretia.wasp.wsrm.provider.soapmessage.WSRMSoapMessageSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import org.idoox.wasp.Context;
import org.ixretia.logging.Category;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.rpc.handler.ServerBookmark;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

/**
 * <p>
 *	Incapusalting class for an inbound message provider. The incapsulated message is an application message,
 *  not an internal WS-RM one. The real message is kept as a message record of a Sequence
 * </p>
 */
public class WSRMDestinationMessage implements IWSRMMessage {

	/**
	 * Message wrapped by this instance.
	 */
	private ISequence.MessageRecord messageRecord;

	/**
	 * Message's storable data
	 */
	private DestinationMessageData messageData;

	/**
	 * Flag to signal that the message is the last one
	 * in the given conversion.
	 */
	private boolean last;

	/**
	 * Sequence message belongs to.
	 */
	private IWSRMDestinationSequence wsrmSequence;

	/**
	 * Wait hanle returned after enqueuing this instance.
	 */
	private IWaitHandle waitHandle;

	/**
	 * Response from application to be send or dispatched back to the client.
	 */
	private Bookmark.InvocationState response;

	/**
	 * Flag signalising if the application response has been received.
	 */
	private Boolean received;

	private static final WSRMProviderImpl provider= (WSRMProviderImpl)Context.getInstance(WSRMProvider.WSRM_PROVIDER_CONTEXT_KEY);

	private final static Category dbg=Category.getCategory("com.ixretia.wasp.wsrm.provider.WSRMDestinationMessage");

	/**
	 * Performs the serialization\deserialization of message.
	 * Message instance is not serializable, so we have to write writeObject\readObject
	 * methods.
	 */
	protected static final WSRMSoapMessageSerializer messageSerializer =new WSRMSoapMessageSerializer(); 


	/**
 	 * @param message Soap message to be delivered.
	 * @param sequence Sequence message belongs to.
	 * @param bookmark Bookmark to be used in delivery.
	 * @param last Flag to signal that the message is the last one in the given Sequence conversion.
	 * @param messageNumber Unique message number associated to the given message, which would be used in the compisition of the SequenceAcknowledgement message.
	 * @param forClient Whether the resulting output is being used for a client or server.
	 * @param fault Wheter the message is a fault.
	 * @param policy WS RM Policy applied to this message.
	 */
	public WSRMDestinationMessage(WaspSOAPMessage message,Bookmark bookmark,ISequence sequence,IWSRMDestinationSequence wsrmSequence,boolean last,long messageNumber, boolean forClient, boolean fault, WSRMPolicy policy) {

		this.wsrmSequence=wsrmSequence;

		this.last=last;

		// The record belongs to the given sequence; the number set here is what getMessageNumber()
		// returns.
		messageRecord=sequence.createMessageRecord();
		messageRecord.setMessageNumber(messageNumber);

		messageData=new DestinationMessageData();
		messageData.message=message;
		messageData.bookmark=bookmark;
		messageData.client = forClient;
		messageData.fault = fault;
		messageData.policy=policy;
		messageData.last=last;

		// The data travels with the record, so the second constructor can restore it from a loaded
		// record.
		messageRecord.setProviderData(messageData);

	}

	public WSRMDestinationMessage(final ISequence.MessageRecord messageRecord,IWSRMDestinationSequence wsrmSequence,final Processing contextOwner) {

		this.wsrmSequence=wsrmSequence;

		this.messageRecord=messageRecord;

		messageData=(DestinationMessageData)messageRecord.getProviderData();

		last=messageData.last;

		// The bookmark was restored from storage, so it must be bound to the current Processing
		// before use.
		messageData.bookmark.init(contextOwner);

	}



	public void unblock() {
		
		if (waitHandle!=null) {
		
			synchronized (waitHandle) {
				received=Boolean.TRUE;
				waitHandle.notify();
			}
		
		}

	}

	public boolean isLast() {

		return last;

	}

	public void doItsJob() {

		SOAPMessage message;

		// Protect message we should handle. We should store the original state.

		synchronized (messageData.message) {

			message=(SOAPMessage)messageData.message.clone(); // This clone is only way how to prevent that the message can be set to bookmark while we are using it.

		}


		// Works on a copy, so the invocation cannot change the state kept in the stored bookmark.
		Bookmark.CurrentState currentState=(Bookmark.CurrentState)messageData.bookmark.getCurrentState().clone();

		//get AddressingHeaders

		AddressingHeaders inMih = (AddressingHeaders)currentState.getCallContext().getContextData().get("addressing.input");
		// Saved before the call; it becomes the RelatesTo of a server response whose output
		// headers have none. It stays null if the request had no addressing headers.
		String requestId = inMih != null ? inMih.messageID : null;

		
		Bookmark.InvocationState invocationState = new Bookmark.InvocationState(currentState.getCallContext(),currentState.getMessageContextProperties(),message);
		invocationState.setFault( messageData.fault);
		
		// Set before dispatch so that code handling the input sees this message's number on the
		// sequence.
		wsrmSequence.getSequence().setCurrentMessageNumber(getMessageNumber());
		currentState.getCallContext().getContextData().put("sequence.input",wsrmSequence.getSequence());

		ServiceEndpointContext serviceEndpointContext=currentState.getServiceEndpointContext();

		// A client message that someone is waiting for. The result is only handed to the waiter
		// below and is never sent from here.
		if ((messageData.client) && (!(waitHandle==null))) {

			invocationState=messageData.bookmark.handleShortInput(invocationState);

		} else {

			// Async callback on the server: confirmation is left to the bookmark through the
			// confirmer installed here, not done at the end of this method.
			if ((!messageData.client) && (isInAsyncCallbackProcessing(serviceEndpointContext))) {

				setMessageNumberToContext(currentState.getCallContext());
				installMessageConfirmer(currentState.getCallContext());

			}

			invocationState = messageData.bookmark.handleInput(invocationState);
			
		}

		if (invocationState != null){
			invocationState.setOutputSequence(ISequence.getActiveOutputSequence(invocationState.getCallContext().getContextData()));
		}

		// a blocking client call confirms the message explicitly
		boolean containsAsyncreturn = currentState.getCallContext().getContextData().get("runtime.invocation.async.asyncresult") != null;

		// A blocking client call without an async result is confirmed later, outside this method.
		if ( (messageData.client) && (!containsAsyncreturn)) {

			wsrmSequence.getSequence().setExplicitConfirmation(true);

		}

		if (waitHandle!=null) {

			synchronized (waitHandle) {

				response=invocationState;

				received=Boolean.TRUE;

				waitHandle.notify();

			}

		} else {
			// Server side with no waiter: the response goes out reliably when an output sequence
			// is active, and directly otherwise.
			if (!messageData.client && invocationState != null) {
				final SOAPMessageContext outContext=SOAPMessageContextFactory.newInstance();

				((WaspSOAPMessageContext)outContext).initProperties(invocationState.getMessageProperties());


				outContext.setMessage(invocationState.getMessage());

				Map contextData = invocationState.getCallContext().getContextData();

				AddressingHeaders outAddMih = (AddressingHeaders)contextData.get("addressing.output");
				if (outAddMih == null) {

					outAddMih = new AddressingHeaders(null);

				}

				// Keeps any RelatesTo the application already set.
				if (outAddMih.relatesTo.length == 0) {

					outAddMih.setRelatedMessageID(requestId, null);

				}

				contextData.put("addressing.output",outAddMih);
				final ISequence currentSequence=ISequence.getActiveOutputSequence(invocationState.getCallContext().getContextData());


				if (currentSequence!=null) {

					try {

						final EffectivePolicy effectivePolicy=(EffectivePolicy)contextData.get("policy.output");
						// Default policy when no effective output policy is present.
						final WSRMPolicy policy=new WSRMPolicy();
						if (effectivePolicy!=null) {

							WSRMPolicy.setupPolicy(policy,effectivePolicy);

						}
						// Cloned so that setting the response state does not change this message's
						// own bookmark.
						Bookmark bookmark=(Bookmark)messageData.bookmark.clone();
						bookmark.setCurrentState(invocationState);
						provider.deliverOutputMessage(currentSequence,outContext,bookmark,policy,false,false,false,invocationState.isFault());

					} catch (Exception e) {

						// The error is only logged; the input message is still confirmed below.
						dbg.warn("Error delivering output message.",e);

					}

				} else {
					contextData.put("connection.to", invocationState.isFault() ? new Integer(3) : new Integer(2));
					
					try {
						invocationState= messageData.bookmark.handleOutput(invocationState);
					} catch (RemoteException e) {
						// A failed unreliable send is logged and does not stop confirmation.
						dbg.warn("Exception while sending unreliable response",e);
					}

				}

			}

		}

		// Not in an async callback: confirm here unless it is a blocking client call. In an async
		// callback: only faults are confirmed here, and other messages wait for the installed
		// confirmer.
		boolean confirm=false;
		
		if (!isInAsyncCallbackProcessing(serviceEndpointContext))

		{
			confirm=true;

			if ((messageData.client) && (!containsAsyncreturn)) {

				confirm=false;

			}

		} else {

			if (messageData.fault) {

				confirm = true;

			}

		}

		if (confirm) {

			wsrmSequence.messageDelivered(getMessageNumber());

		}

	}

	private final void setMessageNumberToContext(final CallContext callContext) {

		if (callContext!=null) {

			callContext.getContextData().put("serverbookmark.message.number",new Long(getMessageNumber()));

		}

	}

	private final void installMessageConfirmer(final CallContext callContext) {

		//means: the message will be confirmed by the saying on bookmark

		if (callContext!=null) {

			// The confirmer keeps this message reachable and reports its current number when the
			// bookmark calls it.
			callContext.getContextData().put("serverbookmark.message.confirmer",new ServerBookmark.MessageConfirmer() {

				public void confirm() {

					dbg.debug("Conforming message: "+getMessageNumber());
					wsrmSequence.messageDelivered(getMessageNumber());

				}

			});

		}

	}

	public ISequence.MessageRecord getMessageRecord() {

		return messageRecord;

	}


	/**
	 * Each call replaces the previous handle, and only the latest one is notified. It must be
	 * called before doItsJob() for the response to reach a waiter. Calling it also switches
	 * doItsJob() to the waiter path.
	 */
	public IWaitHandle getResponseWaitHandle() {

		waitHandle=new WaitHandle();

		return waitHandle;
	}

	private class WaitHandle implements IWaitHandle {

		public void waitOn() {

			// Locks the handle in the enclosing field, the same monitor that doItsJob() and
			// unblock() notify.
			synchronized(waitHandle) {

				try {

					// received is only ever set to TRUE, so once it is released later waits return
					// at once. The loop also absorbs spurious wakeups.
					while (received==null) {

						waitHandle.wait();

					}

				} catch (InterruptedException ie) {

					// An interrupt ends the wait; getResponse() then returns whatever response
					// holds, possibly null.
					dbg.warn("Wait for respone interrupted",ie);

				}

			}

		}

		public Object getResponse() {

			// The monitor is reentrant, so waitOn() can take the same lock again.
			synchronized(waitHandle) { // Just for safety.

				waitOn();

				return response;

			}

		}

	}

	public int compareTo(Object o) {

		// Only compares with other destination messages; any other type fails the cast.
		final WSRMDestinationMessage wsrmMessage=(WSRMDestinationMessage)o;

		// Orders by message number: 7 against 4 gives 3, and 4 against 7 gives -3.
		return (int)(getMessageNumber()-wsrmMessage.getMessageNumber());

	}

	public long getMessageNumber() {

		return messageRecord.getMessageNumber();

	}

	public String toString() {

		return "Destination message, id=" + getMessageNumber() + ", sequece=" + wsrmSequence.getID();

	}

	public String getDescription() {

		return " |id=" + getMessageNumber() + ", sequece=" + wsrmSequence.getID();
	}

	/* *
	 * This callback is called when the message is stored.
	 */
	public void onStore() {
		//no operation

	}

	public WSRMPolicy getPolicy() {

		return messageData.policy;

	}
    
    
    private final boolean isInAsyncCallbackProcessing(ServiceEndpointContext ctx) {
    
		return (ctx!=null) && (ctx.getContextData().get("serverbookmark.async.callback.service")!=null);

    }
	
	
	
	private static class DestinationMessageData implements Serializable {

		/**
		 * Must stay fixed so that stored records can still be read back.
		 */
		private static final long serialVersionUID = 416248573112499033L;

		private Bookmark bookmark;

		private boolean client;

		private boolean fault;

		private boolean last;

		
		/**
		 * Not written by default serialization; it is stored as a byte array after the other
		 * fields.
		 */
		private transient WaspSOAPMessage message;

		private WSRMPolicy policy;

		private void writeObject(ObjectOutputStream s) throws IOException{

			// readObject must read in the same order: default fields first, then the message
			// bytes.
			s.defaultWriteObject(); //bookmark, client, fault, last, policy

			//message
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			//clone message gets correct IDs (propertied inside)
			WaspSOAPMessage clonedMessage;

			// Same lock as the clone in doItsJob(), so the message is not read while it is being
			// copied.
			synchronized (message) {
				clonedMessage=(WaspSOAPMessage)message.clone();
			}

			messageSerializer.store(clonedMessage, bos);
			bos.close();
			
			s.writeObject( bos.toByteArray() );	

		}

	
		private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {

			s.defaultReadObject();

			byte[] soapMessage = (byte[])s.readObject();

			// Returns a new message instance built from the stored bytes.
			message = messageSerializer.load(new ByteArrayInputStream(soapMessage));
			
		}
		
	}

}
