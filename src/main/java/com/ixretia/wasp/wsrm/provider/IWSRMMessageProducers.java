package com.ixretia.wasp.wsrm.provider;

/**
 * <p>
 * This interface is used by the classes, which needs to contain some number of
 * queues e.g. Source -> Send
 * </p>
 * <p>
 * The clients of this interface can use these queues in several different way,
 * some of them can be based on some search method.
 * </p>
 *
 */
public interface IWSRMMessageProducers {

	/**
	 * @return The number of IWSRMMessageProducer(s) in this set.
	 */
	public int getCount();

	/**
	 * @param idx Index of the producer.
	 * @return IWSRMMessageProducer instance on position id. Must be >0 and
	 * less then size.
	 */
	public IWSRMMessageProducer get(int idx);

}
