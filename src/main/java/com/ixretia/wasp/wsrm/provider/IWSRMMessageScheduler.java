package com.ixretia.wasp.wsrm.provider;

/**
 * <p>
 * Represents the behavior of component which provides order in message
 * processing and further its execution, respecting priorities and get along
 * semaphores.
 * </p>
 * <p>
 * It extends the IWSRMMessageProducer not because it produces the messages, but
 * because it pulls messages from the registered queues using the interface
 * inmplmented by these queues including the IWSRMMessageProducer.
 * Functionality for task feeding is also provided.
 * </p>
 * <p>
 * The implementation can make no guarantee that the messages will be processed
 * in the exact sequence they arrived (reordering or postponing is general can
 * apply). But should respect messaging rules and keep particular message ordering
 * while conserving the messages numbers consistent.
 * </p>
 *
 */
public interface IWSRMMessageScheduler extends IWSRMMessageProducer {

}
