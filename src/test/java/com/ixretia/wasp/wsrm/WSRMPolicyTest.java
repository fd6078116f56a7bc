/*
 * Checks how WSRMPolicy.setupPolicy copies an EffectivePolicy into the public fields of a
 * WSRMPolicy. Observed assertions overwrite the fields, ignored ones leave the defaults of a fresh
 * instance, and other usages make the call throw PolicyException. Each test builds its own
 * WSRMPolicy, so no state is carried from one test to the next.
 */
package com.ixretia.wasp.wsrm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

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
import org.junit.jupiter.api.Test;

class WSRMPolicyTest {

    @Test
    void observedAssertionsSetThePolicy() throws Exception {
        // Any fixed instant works here, because the test only needs the same Date back in
        // policy.expires.
        Date expires = new Date(1893456000000L);
        WSRMPolicy policy = new WSRMPolicy();
        WSRMPolicy.setupPolicy(policy, new EffectivePolicy(List.of(
                new ExpirationAssertion(expires, PolicyUsage.OBSERVED),
                new DeliveryAssuranceAssertion(DeliveryAssurance.InOrder, PolicyUsage.OBSERVED),
                new InactivityTimeoutAssertion(1234, PolicyUsage.OBSERVED),
                new RetransmissionIntervalAssertion(250, PolicyUsage.OBSERVED),
                new ExponentialBackoffAssertion(PolicyUsage.OBSERVED),
                new AcknowledgementIntervalAssertion(75, PolicyUsage.OBSERVED))));

        assertEquals(expires, policy.expires);
        // The InOrder enum value is expected to land in the field as the DA_INORDER constant of
        // WSRMPolicy.
        assertEquals(WSRMPolicy.DA_INORDER, policy.deliveryAssurance);
        assertEquals(1234, policy.inactivityTimeout);
        assertEquals(250, policy.retransmissionInterval);
        // ExponentialBackoff carries no value, so its presence alone is expected to set the flag.
        assertTrue(policy.exponentialBackoff);
        assertEquals(75, policy.acknowledgementInterval);
    }

    @Test
    void ignoredAssertionsKeepTheDefaults() throws Exception {
        WSRMPolicy policy = new WSRMPolicy();
        WSRMPolicy.setupPolicy(policy, new EffectivePolicy(List.of(
                new InactivityTimeoutAssertion(1234, PolicyUsage.IGNORED),
                new RetransmissionIntervalAssertion(250, PolicyUsage.IGNORED),
                new ExponentialBackoffAssertion(PolicyUsage.IGNORED),
                new DeliveryAssuranceAssertion(DeliveryAssurance.AtMostOnce, PolicyUsage.IGNORED))));

        // A second, untouched instance supplies the defaults to compare against, so the test does
        // not hard-code them.
        WSRMPolicy defaults = new WSRMPolicy();
        assertEquals(defaults.deliveryAssurance, policy.deliveryAssurance);
        assertEquals(defaults.inactivityTimeout, policy.inactivityTimeout);
        assertEquals(defaults.retransmissionInterval, policy.retransmissionInterval);
        assertEquals(defaults.exponentialBackoff, policy.exponentialBackoff);
    }

    @Test
    void otherUsagesAreRefused() {
        // REQUIRED on a retransmission interval and REJECTED on a delivery assurance must both be
        // refused, each in its own call.
        assertThrows(PolicyException.class, () -> WSRMPolicy.setupPolicy(new WSRMPolicy(),
                new EffectivePolicy(List.of(new RetransmissionIntervalAssertion(250, PolicyUsage.REQUIRED)))));
        assertThrows(PolicyException.class, () -> WSRMPolicy.setupPolicy(new WSRMPolicy(),
                new EffectivePolicy(List.of(new DeliveryAssuranceAssertion(DeliveryAssurance.AtMostOnce, PolicyUsage.REJECTED)))));
    }
}
