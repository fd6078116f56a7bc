/*
 * Holds the reliable-messaging settings that the handler passes to the provider: an expiry date, a
 * bit set of delivery assurances, inactivity, retransmission and acknowledgement intervals, and a
 * backoff switch. The constructor fills in defaults, and setupPolicy then overwrites them in place
 * from an EffectivePolicy, one assertion type at a time. An OBSERVED assertion applies its value,
 * an IGNORED one keeps the current value, and any other usage aborts with a PolicyException. All
 * fields are public and mutable.
 */
package com.ixretia.wasp.wsrm;

import java.io.Serializable;
import java.util.Date;

import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.PolicyException;
import org.ixretia.wasp.policy.PolicyUsage;
import org.ixretia.wasp.policy.assertion.ExpirationAssertion;
import org.ixretia.wasp.wsrm.policy.AcknowledgementIntervalAssertion;
import org.ixretia.wasp.wsrm.policy.DeliveryAssurance;
import org.ixretia.wasp.wsrm.policy.DeliveryAssuranceAssertion;
import org.ixretia.wasp.wsrm.policy.ExponentialBackoffAssertion;
import org.ixretia.wasp.wsrm.policy.InactivityTimeoutAssertion;
import org.ixretia.wasp.wsrm.policy.RetransmissionIntervalAssertion;

public class WSRMPolicy implements Serializable
{
    private static final long serialVersionUID = 406248573112499033L;

    /**
     * These are bit flags combined with OR into deliveryAssurance. They are distinct powers of two
     * so that each can be tested on its own; for example, 1|2|4 = 7 means all three are set.
     */
    public static final int DA_ATMOSTONCE = 1;
    public static final int DA_ATLEASTONCE = 2;
    public static final int DA_INORDER = 4;

    public Date expires;
    public int deliveryAssurance;
    public long inactivityTimeout;
    public long retransmissionInterval;
    public boolean exponentialBackoff;
    public long acknowledgementInterval;

    public WSRMPolicy()
    {
        // Defaults: expiry 365 days from now (31,536,000,000 ms added), all assurance bits (7),
        // inactivity 86,400,000 ms (one day), retransmission 3,000 ms, no backoff and
        // acknowledgement 1,000 ms. The leading 60L keeps the year product in long arithmetic,
        // since the result would overflow an int.
        this.expires = new Date(System.currentTimeMillis() + 60L * 60L * 24L * 365L * 1000L);
        this.deliveryAssurance = DA_ATLEASTONCE | DA_ATMOSTONCE | DA_INORDER;
        this.inactivityTimeout = 60L * 60L * 24L * 1000L;
        this.retransmissionInterval = 3 * 1000L;
        this.exponentialBackoff = false;
        this.acknowledgementInterval = 1000L;
    }

    /**
     * Stops at the first assertion whose usage is neither OBSERVED nor IGNORED. Fields already set
     * by earlier assertions stay changed, because policy is updated in place.
     */
    public static void setupPolicy(WSRMPolicy policy, EffectivePolicy ep) throws PolicyException
    {
        // setup Expires
        ExpirationAssertion expires = (ExpirationAssertion) ep.setSatisfied(new ExpirationAssertion(null, null));
        if (expires != null) {
            if (expires.getUsage().equals(PolicyUsage.OBSERVED)) {
                policy.expires = expires.getExpires();
            } else if (expires.getUsage().equals(PolicyUsage.IGNORED)) {

            } else {
                throw new PolicyException("There is not allowed another than OBSERVED or IGNORED usage for ExpirationAssertion");
            }
        }

        // setup DeliveryAssurance: the observed assurances replace the default ones
        int assurance = 0;
        DeliveryAssuranceAssertion da = (DeliveryAssuranceAssertion) ep
                .setSatisfied(new DeliveryAssuranceAssertion(DeliveryAssurance.ExactlyOnce, null));
        if (da != null) {
            if (da.getUsage().equals(PolicyUsage.OBSERVED)) {
                // ExactlyOnce sets both the AtLeastOnce and the AtMostOnce bits (value 3). It may
                // overlap with the separate AtLeastOnce and AtMostOnce checks below, which is
                // harmless because OR-ing a bit twice changes nothing.
                assurance |= WSRMPolicy.DA_ATLEASTONCE | WSRMPolicy.DA_ATMOSTONCE;
            } else if (da.getUsage().equals(PolicyUsage.IGNORED)) {

            } else {
                throw new PolicyException("There is not allowed another than OBSERVED or IGNORED usage for DeliveryAssuranceAssertion");
            }
        }

        da = (DeliveryAssuranceAssertion) ep
                .setSatisfied(new DeliveryAssuranceAssertion(DeliveryAssurance.AtLeastOnce, null));
        if (da != null) {
            if (da.getUsage().equals(PolicyUsage.OBSERVED)) {
                assurance |= WSRMPolicy.DA_ATLEASTONCE;
            } else if (da.getUsage().equals(PolicyUsage.IGNORED)) {

            } else {
                throw new PolicyException("There is not allowed another than OBSERVED or IGNORED usage for DeliveryAssuranceAssertion");
            }
        }

        da = (DeliveryAssuranceAssertion) ep
                .setSatisfied(new DeliveryAssuranceAssertion(DeliveryAssurance.AtMostOnce, null));
        if (da != null) {
            if (da.getUsage().equals(PolicyUsage.OBSERVED)) {
                assurance |= WSRMPolicy.DA_ATMOSTONCE;
            } else if (da.getUsage().equals(PolicyUsage.IGNORED)) {

            } else {
                throw new PolicyException("There is not allowed another than OBSERVED or IGNORED usage for DeliveryAssuranceAssertion");
            }
        }

        da = (DeliveryAssuranceAssertion) ep
                .setSatisfied(new DeliveryAssuranceAssertion(DeliveryAssurance.InOrder, null));
        if (da != null) {
            if (da.getUsage().equals(PolicyUsage.OBSERVED)) {
                assurance |= WSRMPolicy.DA_INORDER;
            } else if (da.getUsage().equals(PolicyUsage.IGNORED)) {

            } else {
                throw new PolicyException("There is not allowed another than OBSERVED or IGNORED usage for DeliveryAssuranceAssertion");
            }
        }

        // If no delivery assertion was observed, assurance stays 0 and the constructor default of
        // 7 is kept, so this step never writes 0.
        if (assurance != 0) {
            policy.deliveryAssurance = assurance;
        }

        // setup InactivityTimeout
        InactivityTimeoutAssertion it = (InactivityTimeoutAssertion) ep.setSatisfied(new InactivityTimeoutAssertion(
                0L, null));
        if (it != null) {
            if (it.getUsage().equals(PolicyUsage.OBSERVED)) {
                // The observed value is copied without any range check.
                policy.inactivityTimeout = it.getInactivityTimeout();
            } else if (it.getUsage().equals(PolicyUsage.IGNORED)) {

            } else {
                throw new PolicyException("There is not allowed another than OBSERVED or IGNORED usage for InactivityTimeoutAssertion");
            }
        }

        // setup RetransmissionInterval
        RetransmissionIntervalAssertion ri = (RetransmissionIntervalAssertion) ep.setSatisfied(new RetransmissionIntervalAssertion(
                0L, null));
        if (ri != null) {
            if (ri.getUsage().equals(PolicyUsage.OBSERVED)) {
                policy.retransmissionInterval = ri.getRetransmissionInterval();
            } else if (ri.getUsage().equals(PolicyUsage.IGNORED)) {

            } else {
                throw new PolicyException("There is not allowed another than OBSERVED or IGNORED usage for RetransmissionIntervalAssertion");
            }
        }

        // setup ExponentialBackoff
        ExponentialBackoffAssertion eb = (ExponentialBackoffAssertion) ep.setSatisfied(new ExponentialBackoffAssertion(
                null));
        if (eb != null) {
            if (eb.getUsage().equals(PolicyUsage.OBSERVED)) {
                // Only the presence of an observed assertion matters, and it carries no value.
                // IGNORED leaves exponentialBackoff as it was, which is false by default.
                policy.exponentialBackoff = true;
            } else if (eb.getUsage().equals(PolicyUsage.IGNORED)) {

            } else {
                throw new PolicyException("There is not allowed another than OBSERVED or IGNORED usage for ExponentialBackoffAssertion");
            }
        }

        // setup AcknowledgementInterval
        AcknowledgementIntervalAssertion ai = (AcknowledgementIntervalAssertion) ep.setSatisfied(new AcknowledgementIntervalAssertion(
                0L, null));
        if (ai != null) {
            if (ai.getUsage().equals(PolicyUsage.OBSERVED)) {
                policy.acknowledgementInterval = ai.getAcknowledgementInterval();
            }  else if (ai.getUsage().equals(PolicyUsage.IGNORED)) {

            } else {
                throw new PolicyException("There is not allowed another than OBSERVED or IGNORED usage for AcknowledgementIntervalAssertion");
            }
        }
    }

    public String toString()
    {
        // Intervals are shown in whole seconds by integer division, so 1500 ms prints as 1 and
        // anything below 1000 ms prints as 0. Assurance prints as the raw bit sum, for example 7.
        return "expires=" + this.expires +
               ", assurance=" + this.deliveryAssurance +
               ", inactivity[s]=" + this.inactivityTimeout / 1000L +
               ", retransmission[s]=" + this.retransmissionInterval / 1000L +
               ", expBackoff=" + this.exponentialBackoff +
               ", acknowledgement[s]=" + this.acknowledgementInterval / 1000L;
    }
}
