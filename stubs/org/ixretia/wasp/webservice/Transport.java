/*
 * Stand-in of the host runtime: the in-process transport. An address names an endpoint deployed
 * in this JVM; messages cross as bytes, written out and parsed again. Chosen transmissions, counted
 * from 1, are lost, so that resending shows.
 */
package org.ixretia.wasp.webservice;

import java.rmi.RemoteException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.soap.WaspSOAPMessage;

public final class Transport {

    private static final AtomicInteger transmissions = new AtomicInteger();
    private static volatile Set<Integer> lost = Set.of();
    private static volatile boolean loseAll;

    /** @param losses the numbers of the transmissions to lose, or "all" */
    public static void setLosses(String losses) {
        transmissions.set(0);
        loseAll = "all".equals(losses);
        lost = losses == null || loseAll || losses.isBlank() ? Set.of()
                : Set.of(losses.trim().split("\\s*,\\s*")).stream().map(Integer::valueOf).collect(java.util.stream.Collectors.toSet());
    }

    /**
     * @return the endpoint's response, or null when it sends none back
     * @throws RemoteException when the transmission is lost or nothing is deployed at the address
     */
    public static SOAPMessage send(String from, String to, SOAPMessage message) throws RemoteException {
        int transmission = transmissions.incrementAndGet();
        if (loseAll || lost.contains(transmission)) {
            System.out.println("transport: transmission " + transmission + " to " + to + " lost");
            throw new RemoteException("Transmission " + transmission + " to " + to + " lost");
        }
        Processing endpoint = Processing.find(Processing.pathOf(to));
        if (endpoint == null) {
            throw new RemoteException("Nothing deployed at " + to);
        }
        SOAPMessage response = endpoint.receive((SOAPMessage) ((WaspSOAPMessage) message).clone(), from);
        return response == null ? null : (SOAPMessage) ((WaspSOAPMessage) response).clone();
    }
}
