package com.ixretia.wasp.wsrm.provider;

import org.ixretia.wasp.sequence.ISequence;

/**
 * Provides access to the Sequence implementation used internally to hold data of a WS-RM sequence.
 *
 */
public interface ISequenceHolder {

	/**
	 * Returns Sequence which holds data of the inbound part of WS-RM conversation.
	 * @return Inbound part of WS-RM conversation.
	 */
	public ISequence getSourceSequence();

	/**
	 * Returns Sequence which holds data of the outbound part of WS-RM conversation.
	 * @return Outbound part of WS-RM conversation.
	 */
	public ISequence getDestinationSequence();

}
