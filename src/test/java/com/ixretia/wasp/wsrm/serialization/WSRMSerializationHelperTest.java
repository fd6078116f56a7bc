/*
 * Exercises WSRMSerializationHelper on SAAJ messages: Sequence, SequenceAcknowledgement and
 * AckRequested header elements, and sequence faults in a SOAPFault. Reading a header element
 * removes it, which shows as isWSRMHeader turning false and a second read giving null. Every fault
 * code is round-tripped with and without acknowledgement ranges. Faults without wsrm detail read
 * as null, and malformed headers throw WSRMSerializationException.
 */
package com.ixretia.wasp.wsrm.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.stream.Stream;

import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.wsrm.WSRMAcknowledgementRange;
import org.ixretia.wasp.wsrm.WSRMSequenceException;
import org.ixretia.wasp.wsrm.WSRMSequenceException.FaultCode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class WSRMSerializationHelperTest {

    /**
     * Malformed headers are built by hand in these namespaces so the helper treats them as its own
     * elements and throws, rather than returning null.
     */
    private static final String RM = "http://schemas.xmlsoap.org/ws/2003/03/rm";
    private static final String WSU = "http://schemas.xmlsoap.org/ws/2002/07/utility";

    private static SOAPMessage message() throws Exception {
        return ProviderConnectionFactory.newInstance().createConnection().createMessageFactory("soap11").createMessage();
    }

    @Test
    void sequenceIsWrittenReadBackAndDetached() throws Exception {
        SOAPHeader header = message().getSOAPHeader();
        // A fixed instant whose milliseconds are 123, so assertEquals passes only if the round
        // trip keeps millisecond precision.
        Date expires = new Date(1893456000123L);
        WSRMSerializationHelper.serializeSequence(header, new WSRMSequence("urn:s1", 7, true, expires));
        assertTrue(WSRMSerializationHelper.isWSRMHeader(header));

        WSRMSequence read = WSRMSerializationHelper.deserializeSequence(header);

        assertEquals("urn:s1", read.identifier);
        assertEquals(7, read.messageNumber);
        assertTrue(read.lastMessage);
        assertEquals(expires, read.expires);
        // After it has been read, the Sequence element is no longer in the header.
        assertFalse(WSRMSerializationHelper.isWSRMHeader(header));
        assertNull(WSRMSerializationHelper.deserializeSequence(header));
    }

    @Test
    void sequenceAcknowledgementAndAckRequestedAreWrittenAndReadBack() throws Exception {
        SOAPHeader header = message().getSOAPHeader();
        WSRMSerializationHelper.serializeSequenceAck(header, new WSRMSequenceAck("urn:s2",
                new WSRMAcknowledgementRange[] {new WSRMAcknowledgementRange(1, 3), new WSRMAcknowledgementRange(5, 5)}));
        // Two wsrm elements share one header, and reading one of them must leave the other in
        // place.
        WSRMSerializationHelper.serializeAckRequested(header, new WSRMAckRequested("urn:s3"));

        WSRMSequenceAck ack = WSRMSerializationHelper.deserializeSequenceAck(header);
        assertEquals("urn:s2", ack.identifier);
        // Ranges print as [lower-upper] and come back in the order they were written.
        assertEquals("[1-3] [5-5]", ack.ranges[0] + " " + ack.ranges[1]);
        assertEquals(2, ack.ranges.length);
        assertTrue(WSRMSerializationHelper.isWSRMHeader(header), "AckRequested is still there");
        assertEquals("urn:s3", WSRMSerializationHelper.deserializeAckRequested(header).identifier);
        assertFalse(WSRMSerializationHelper.isWSRMHeader(header));
    }

    static Stream<Arguments> faults() {
        WSRMAcknowledgementRange[] ranges = {new WSRMAcknowledgementRange(2, 4)};
        // Four codes, each paired with null ranges and with the one range [2-4], give eight cases.
        return Stream.of(FaultCode.UnknownSequence, FaultCode.SequenceTerminated,
                FaultCode.InvalidAcknowledgement, FaultCode.LastMessageNumberExceeded)
            .flatMap(code -> Stream.of(Arguments.of(code, null), Arguments.of(code, ranges)));
    }

    @ParameterizedTest
    @MethodSource("faults")
    void sequenceFaultIsWrittenAndReadBack(FaultCode code, WSRMAcknowledgementRange[] ranges) throws Exception {
        SOAPFault fault = message().getSOAPBody().addFault();
        WSRMSerializationHelper.serializeSequenceFault(fault, new WSRMSequenceException("urn:s4", code, ranges));
        assertTrue(WSRMSerializationHelper.isWSRMFault(fault));

        WSRMSequenceException read = WSRMSerializationHelper.deserializeSequenceFault(fault);

        assertEquals("urn:s4", read.getIdentifier());
        assertSame(code, read.getFaultCode());
        // Absent ranges must read back as null, not as an empty array.
        if (ranges == null) {
            assertNull(read.getAcknowledgementRanges());
        } else {
            assertEquals("[2-4]", read.getAcknowledgementRanges()[0].toString());
        }
    }

    /**
     * A fault without detail and a fault whose detail holds only a foreign element are both not
     * sequence faults and read as null. An empty header holds no wsrm header.
     */
    @Test
    void otherFaultsAreNoSequenceFaults() throws Exception {
        SOAPFault withoutDetail = message().getSOAPBody().addFault();
        assertFalse(WSRMSerializationHelper.isWSRMFault(withoutDetail));
        assertNull(WSRMSerializationHelper.deserializeSequenceFault(withoutDetail));

        SOAPFault withDetail = message().getSOAPBody().addFault();
        withDetail.addDetail().addChildElement("Problem", "p", "urn:other").addTextNode("disk full");
        assertFalse(WSRMSerializationHelper.isWSRMFault(withDetail));
        assertNull(WSRMSerializationHelper.deserializeSequenceFault(withDetail));
        assertFalse(WSRMSerializationHelper.isWSRMHeader(message().getSOAPHeader()));
    }

    @Test
    void malformedHeadersAreReported() throws Exception {
        SOAPHeader noIdentifier = message().getSOAPHeader();
        // A Sequence that has a MessageNumber but no Identifier.
        noIdentifier.addChildElement("Sequence", "wsrm", RM).addChildElement("MessageNumber", "wsrm", RM).addTextNode("1");
        assertThrows(WSRMSerializationException.class, () -> WSRMSerializationHelper.deserializeSequence(noIdentifier));

        SOAPHeader badNumber = message().getSOAPHeader();
        sequence(badNumber, "one");
        WSRMSerializationException e = assertThrows(WSRMSerializationException.class,
                () -> WSRMSerializationHelper.deserializeSequence(badNumber));
        // The exception carries the identifier, which is read before the message number fails to
        // parse.
        assertEquals("urn:bad", e.getIdentifier());

        SOAPHeader badExpires = message().getSOAPHeader();
        // An Expires value that cannot be parsed as a date.
        sequence(badExpires, "1").addChildElement("Expires", "wsu", WSU).addTextNode("next tuesday");
        assertThrows(WSRMSerializationException.class, () -> WSRMSerializationHelper.deserializeSequence(badExpires));

        SOAPHeader noRange = message().getSOAPHeader();
        // A SequenceAcknowledgement that has an Identifier but no acknowledgement range.
        noRange.addChildElement("SequenceAcknowledgement", "wsrm", RM).addChildElement("Identifier", "wsu", WSU).addTextNode("urn:bad");
        assertThrows(WSRMSerializationException.class, () -> WSRMSerializationHelper.deserializeSequenceAck(noRange));
    }

    /**
     * Builds a Sequence header with the identifier urn:bad and the given message-number text. It
     * returns the element so callers can add more children.
     */
    private static SOAPElement sequence(SOAPHeader header, String number) throws Exception {
        SOAPElement sequence = header.addChildElement("Sequence", "wsrm", RM);
        sequence.addChildElement("Identifier", "wsu", WSU).addTextNode("urn:bad");
        sequence.addChildElement("MessageNumber", "wsrm", RM).addTextNode(number);
        return sequence;
    }
}
