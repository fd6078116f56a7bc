package com.ixretia.wasp.wsrm.provider;

/**
 * <p>
 * Behavioural interface which represents simple synchronization.
 * Basically the handle contains some kind of Monitor or Semaphor
 * on which the owner thread can wait on. When another thread notifyes
 * the monitor and sets the handle it released. The instance can also
 * keep self some data, which can be interpreted as a response.
 * </p>
 *
 */
public interface IWaitHandle {

	/**
	 * Waits on unsetted handle. If the handle is set then
	 * the method should return immediately.
	 */
	public void waitOn();

	/**
	 * Retrives the stored data. If the handle is in a released
	 * state, this these data are returned immediately. If it is locked
	 * the calling thread waits until it is released. No operation
	 * can wait longer then handle lock, so this will should no be a problem.
	 * @return The stored response data.
	 */
	public Object getResponse();

}
