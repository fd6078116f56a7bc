package org.ixretia.wasp.wsrm.policy;

/**
 * The delivery assurances of the WS-RM policy assertion.
 */
public enum DeliveryAssurance {
    ExactlyOnce, AtLeastOnce, AtMostOnce, InOrder
}
