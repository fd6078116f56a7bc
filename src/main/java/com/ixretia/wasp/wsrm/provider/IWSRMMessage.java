package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.WSRMPolicy;

/**
 * <p>
 * Represents the encapsuated SOAP message, provider. This type is internal to WS-RM Provider and it is used in every
 * Sequence Queue scheduled by WS-RM Scheduler.
 * </p>
 * <p>
 * Every WSRMMessage has assigned the message number, which is used to provide
 * message ordering. Two different messages with same message number should
 * never exist - this is an invariant of this interface.
 * </p>
 * <p>
 * Message number is not read only, i.e. its value can be changed.
 * </p>
 *
 */
public interface IWSRMMessage extends Comparable {

	/**
	 * Performs the job of this message. Called by WS-RM Scheduler every time
	 * this message should be processed.
	 */
	public void doItsJob();

	/**
	 * Returns the number of this message The number is unique for every message
	 * in a Sequence.
	 *
	 * @return Message's (unique in Sequence) number.
	 */
	public long getMessageNumber();

	/**
	 * Returns the Wait Handle (synchronization entity) associated to this
	 * message's processing. If the message doesn't have a Wait Handle or
	 * doesn't need any, then null is returned.
	 *
	 * @return Message's Wait Handle. Null if not available.
	 */
	public IWaitHandle getResponseWaitHandle();

	/**
	 * @return WSRM Policy that applies to this message..
	 */
	public WSRMPolicy getPolicy();

}
