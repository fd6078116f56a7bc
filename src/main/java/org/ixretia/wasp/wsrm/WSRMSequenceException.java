/*
 * Carries a WS-RM sequence fault as a checked exception, with the exception message built from the
 * fault code's local name and the sequence identifier. The nested FaultCode keeps a fixed set of
 * shared instances, and fromValue maps a QName back to one of them, so codes can be compared by
 * identity as well as by equals.
 */
package org.ixretia.wasp.wsrm;

import javax.xml.namespace.QName;

/**
 * A WS-RM SequenceFault: the sequence it names, its fault code and, optionally, the
 * acknowledgement ranges that go with it.
 */
public class WSRMSequenceException extends Exception {

    private final String identifier;
    private final FaultCode faultCode;
    private final WSRMAcknowledgementRange[] ranges;

    public WSRMSequenceException(String identifier, FaultCode faultCode) {
        // Delegates with null ranges, so getAcknowledgementRanges returns null for faults built
        // this way.
        this(identifier, faultCode, null);
    }

    public WSRMSequenceException(String identifier, FaultCode faultCode, WSRMAcknowledgementRange[] ranges) {
        // faultCode is dereferenced before any field is set, so a null code throws
        // NullPointerException; for example UnknownSequence with identifier "urn:x" gives the
        // message "UnknownSequence: urn:x".
        super(faultCode.getValue().getLocalPart() + ": " + identifier);
        this.identifier = identifier;
        this.faultCode = faultCode;
        // The array is held as given, so changes the caller makes to it later show through the
        // getter.
        this.ranges = ranges;
    }

    public String getIdentifier() {
        return identifier;
    }

    public FaultCode getFaultCode() {
        return faultCode;
    }

    public WSRMAcknowledgementRange[] getAcknowledgementRanges() {
        return ranges;
    }

    /**
     * The fault codes of WS-RM 2003/03, each a QName in the rm namespace.
     */
    public static final class FaultCode {

        private static final String NS = "http://schemas.xmlsoap.org/ws/2003/03/rm";

        public static final FaultCode UnknownSequence = new FaultCode("UnknownSequence");
        public static final FaultCode SequenceTerminated = new FaultCode("SequenceTerminated");
        public static final FaultCode InvalidAcknowledgement = new FaultCode("InvalidAcknowledgement");
        public static final FaultCode LastMessageNumberExceeded = new FaultCode("LastMessageNumberExceeded");

        /**
         * Lookup table for fromValue: a constant that is added above but not here makes fromValue
         * return null for its QName.
         */
        private static final FaultCode[] ALL = {
            UnknownSequence, SequenceTerminated, InvalidAcknowledgement, LastMessageNumberExceeded
        };

        private final QName value;

        private FaultCode(String localPart) {
            value = new QName(NS, localPart);
        }

        public QName getValue() {
            return value;
        }

        /**
         * @return the fault code whose QName equals the given one, or null
         */
        public static FaultCode fromValue(QName value) {
            // Linear scan using QName.equals, which compares namespace URI and local part and
            // ignores the prefix.
            for (FaultCode code : ALL) {
                if (code.value.equals(value)) {
                    return code;
                }
            }
            // Null for any QName outside the table, so callers must check before using the result.
            return null;
        }

        public String toString() {
            return value.toString();
        }
    }
}
