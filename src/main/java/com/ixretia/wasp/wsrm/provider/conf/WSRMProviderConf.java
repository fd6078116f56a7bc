package com.ixretia.wasp.wsrm.provider.conf;

/**
 * Both thread limits are returned as Integer objects, so callers should allow for null.
 */
public interface WSRMProviderConf {

    /**
     * Returns maximal number of transmitting threads.
     * 
     * @return maximal number of transmitting threads
     */
    Integer getMaxTransmitingThreads();

    /**
     * Returns maximal number of dispatching threads.
     * 
     * @return maximal number of dispatching threads
     */
    Integer getMaxDispatchingThreads();

}
