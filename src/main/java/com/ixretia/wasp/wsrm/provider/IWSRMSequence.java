package com.ixretia.wasp.wsrm.provider;

import java.util.Timer;
import java.util.TimerTask;

import org.idoox.wasp.Context;
import org.ixretia.wasp.sequence.ISequence;

/**
 * <p>
 * Represents an abstraction of objects, which provides the sequential execution of the tasks.
 * In general the tasks can be executed in parallel pattern and so the objects should contat
 * some synchronization means.
 * </p>
 * <p>
 * The implementors of this interface are the objects keeping queues of messages an tasks
 * scheduling those for execution. <code> IWSRMSequence </code> Provides the rules for
 * a<em>bounded behavior</em> transaction provided to keep the synchronization
 * in WS-RM Provider.
 * </p>
 * <p>
 * For example the process of message delivering (firing of) is thread safe.
 * We don't want at the same moment more sequence messages delivered to the
 * client simultaneously.
 * </p>
 * <p>
 * As soon as the WS-RM is not expected to process large amount of messages in
 * the same time, this kind of synchronization serves quite quick.
 * </p>
 * <p>
 * The Sequence pair provides some kind of groping of the synchronization means.
 * Cause also queues need to acquire some locks during their processing, we are
 * making use
 * of a synchronization mutex (monitor). Now Sequece object plays
 * the role of this shared monitor. So the queues will never run in the moment
 * their behavior comes in conflict with current Sequence behavior.
 * </p>
 * The Sequence is a Sequence Producer too - it's for the Scheduler
 * next() call, which defines what kind of messages will be runned.
 *
 */
public abstract class IWSRMSequence {

	/**
	 * The shortest delay of an inactivity check, in milliseconds.
	 */
	protected static final long MIN_DELAY = 500;

	/**
	 * One Timer for all sequences, so every SequenceTimerTask runs one at a time on its single
	 * thread, and a slow checkActivity delays the tasks of all other sequences.
	 */
	protected static final Timer timer = (Timer) Context.getInstance("java.util.Timer");

	/**
	 * The TimerTask associated to this Sequence. They
	 * are used to execute maintanance tasks like Sequence expiring.
	 *
	 */
	public static class SequenceTimerTask extends TimerTask {

		/**
		 * The scheduled task keeps the sequence reachable until the task is cancelled or the timer
		 * ends.
		 */
		private final IWSRMSequence sequence;

		public SequenceTimerTask(IWSRMSequence sequence) {

			this.sequence=sequence;

		}

		public void run() {

			// Expiry is checked before scheduling, so schedule() already sees a sequence that has
			// just expired.
			sequence.checkActivity();
			sequence.schedule();

		}


	}

	/**
	 * Called after the object has been loaded from a persistent source - a cache or storage.
	 * @param sequenceRecord Sequence which hold's the data of this instance.
	 *
	 */
	abstract void onSequenceLoad(ISequence sequenceRecord);

	/**
	 * @return Used Sequence instance.
	 */
	abstract ISequence getSequence();

	/**
	 * @return Sequence's (as a Sequence's Producer) desired system-wide uniqire id.
	 */
	abstract String getID();

	/**
	 * Cleanly deletes this Sequence. No data will remain in memory or persistent save. All necessary cleanup will be done.
	 *
	 */
	abstract void destroy();

	/**
	 * Checkes if the Sequence was not used during the last time interval.
	 * After Sequence's expiration no messages of this Sequence will be ever send or received.
	 *
	 */
	abstract void checkActivity();

	/**
	 * Schedules this message producer for execution. Called after checkActivity and also when its really needed exect order in message processing.
	 */
	abstract void schedule();

}
