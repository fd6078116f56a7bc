package com.ixretia.wasp.wsrm.provider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.ixretia.wasp.sequence.ISequence;

/**
 * Keeps the active IWSRMSequence(s) and is responsible for expiring of the dead Sequences.
 *
 */
public abstract class IWSRMSequences {

	/**
	 * Keeps registration order; it is the list that destroy() walks.
	 */
	private final LinkedList sequences = new LinkedList();

	/**
	 * Lookup by ID. Both structures are changed together under this object's lock.
	 */
	private final Map sequenceId2Sequence = new HashMap();

	/**
	 * @param sequenceRecord Record created as a result of the incomming message, defines the Sequence part of the converstion.
	 * @param transmitNotifier Notifier of the sender that transmits the Sequence's messages.
	 * @param deliveryNotifier Notifier of the sender that delivers the Sequence's messages.
	 * @return Created wsrm Sequence.
	 */
	abstract IWSRMSequence createWSRMSequence(ISequence sequenceRecord,IUnhandledMessageNotifier transmitNotifier,IUnhandledMessageNotifier deliveryNotifier);

	/**
	 * 	Destroys itself, i.e. the Sequence(s) they enclose.
	 *
	 */
	public void destroy() {

		synchronized(this) {

			// Every registered sequence is destroyed in registration order before the list is emptied.
			for (final Iterator i = sequences.iterator();i.hasNext();) {

				final IWSRMSequence wsrmSequence = (IWSRMSequence) i.next();

				wsrmSequence.destroy();

			}

			sequences.clear();

		}

	}

	/**
	 * @param id Id of the Sequence searched for.
	 * @return IWSRMSequence instance with given Id or null, if doesn't found any.
	 */
	public IWSRMSequence findSequence(String id) {

		synchronized(this) {

			// Null for an ID never registered or already expired.
			return (IWSRMSequence) sequenceId2Sequence.get(id);

		}

	}

	/**
	 * Notifies a instance of the IWSRMSequence interface about expiring
	 *
	 * @param sequence Sequence, which expired.
	 */
	public void onExpire(IWSRMSequence sequence) {

		synchronized(this) {

			sequences.remove(sequence);
			// getID() must return the same value it did at registration, or the map entry stays
			// behind.
			sequenceId2Sequence.remove(sequence.getID());

		}

	}

	/**
	 * Registers the given Sequence into the set of controlled Sequences. The sequence will no more be wasted by the WSRMSequences unless it is
	 * expired, or some its code explicitly includes it to be removed.
	 *
	 * @param sequence Sequence, which should be registered.
	 */
	public void registerWSRMSequence(IWSRMSequence sequence) {

		synchronized(this) {

			sequences.add(sequence);
			// A second sequence with an ID already present replaces the first in the map, while
			// both remain in the list.
			sequenceId2Sequence.put(sequence.getID(), sequence);

		}

	}

}
