/*
 * Stand-in of the host runtime: the host itself. start() sets up what the host gives its modules:
 * the initial references (a daemon Timer, the sequence registry, the handler repository whose two
 * default chains hold the WS-Addressing handler), the effective policy and the transport's losses.
 */
package org.ixretia.wasp;

import com.idoox.wasp.InitialReferencesRegistrar;
import com.ixretia.wsaddressing.WSAddressingHandler;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.idoox.wasp.serialization.xsdbuiltin.DateTime;
import org.idoox.wasp.serialization.xsdbuiltin.DateTimeException;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.PolicyElement;
import org.ixretia.wasp.policy.PolicyUsage;
import org.ixretia.wasp.policy.assertion.ExpirationAssertion;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.sequence.SequenceRegistry;
import org.ixretia.wasp.webservice.Transport;
import org.ixretia.wasp.wsrm.policy.AcknowledgementIntervalAssertion;
import org.ixretia.wasp.wsrm.policy.DeliveryAssurance;
import org.ixretia.wasp.wsrm.policy.DeliveryAssuranceAssertion;
import org.ixretia.wasp.wsrm.policy.ExponentialBackoffAssertion;
import org.ixretia.wasp.wsrm.policy.InactivityTimeoutAssertion;
import org.ixretia.wasp.wsrm.policy.RetransmissionIntervalAssertion;

public final class Wasp {

    private static final Timer TIMER = new Timer("host timer", true);
    private static volatile EffectivePolicy policy = new EffectivePolicy(List.of());

    /** @return this host's address of a path */
    public static String getAbsolutePath(String schema, String path) throws MalformedURLException {
        return new URL(schema, "localhost", path).toString();
    }

    /**
     * Sets the host up from its settings: wsrm.store (the sequence store folder), wsrm.drop (the
     * transmissions to lose) and wsrm.policy.<Assertion> (an OBSERVED assertion of the policy).
     */
    public static void start(java.util.Properties settings) throws DateTimeException {
        String store = settings.getProperty("wsrm.store");
        InitialReferencesRegistrar.addInitialReference("java.util.Timer", TIMER);
        InitialReferencesRegistrar.addInitialReference(ISequenceRegistry.class.getName(),
                new SequenceRegistry(store == null ? null : new File(store)));
        HandlerRepository repository = new HandlerRepository();
        for (String chain : new String[] {"DefaultClientHandlers", "DefaultServerHandlers"}) {
            WaspHandlerInfo addressing = WaspHandlerInfo.create(new WSAddressingHandler(), null);
            addressing.setDirection(1 | 2 | 12);
            repository.getHandlerChain(chain).registerHandler(addressing);
        }
        InitialReferencesRegistrar.addInitialReference("wasp.core.jaxrpc_handler_repository", repository);
        Transport.setLosses(settings.getProperty("wsrm.drop"));
        List<PolicyElement> assertions = new ArrayList<>();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("wsrm.policy.")) {
                assertions.add(assertion(name.substring(12), settings.getProperty(name).trim()));
            }
        }
        policy = new EffectivePolicy(assertions);
    }

    public static EffectivePolicy getPolicy() {
        return policy;
    }

    public static void setPolicy(EffectivePolicy effectivePolicy) {
        policy = effectivePolicy;
    }

    /** Times are in milliseconds, Expires an xsd:dateTime. */
    private static PolicyElement assertion(String name, String value) throws DateTimeException {
        PolicyUsage usage = PolicyUsage.OBSERVED;
        switch (name) {
            case "Expires": return new ExpirationAssertion(new DateTime(value).toJavaUtilDate(), usage);
            case "DeliveryAssurance": return new DeliveryAssuranceAssertion(DeliveryAssurance.valueOf(value), usage);
            case "InactivityTimeout": return new InactivityTimeoutAssertion(Long.parseLong(value), usage);
            case "RetransmissionInterval": return new RetransmissionIntervalAssertion(Long.parseLong(value), usage);
            case "ExponentialBackoff": return new ExponentialBackoffAssertion(usage);
            case "AcknowledgementInterval": return new AcknowledgementIntervalAssertion(Long.parseLong(value), usage);
            default: throw new IllegalArgumentException("No policy assertion " + name);
        }
    }
}
