/*
 * Maps WS-ReliableMessaging data to and from SAAJ SOAP trees: Sequence, SequenceAcknowledgement
 * and AckRequested headers, and the SequenceFault detail inside a SOAP fault. Each serializer
 * declares the wsrm and wsu prefixes on the envelope and builds the elements, which are read back
 * by name and namespace in the matching deserializer. Two private helpers write and read
 * AcknowledgementRange lists for both acknowledgements and faults, and getFirstChildElement does
 * every lookup. The header deserializers return null when their header is absent and detach it
 * once it is read, so isWSRMHeader and isWSRMFault are the cheap checks to call first.
 */
package com.ixretia.wasp.wsrm.serialization;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

import org.idoox.wasp.serialization.xsdbuiltin.DateTime;
import org.idoox.wasp.serialization.xsdbuiltin.DateTimeException;
import org.ixretia.wasp.wsrm.WSRMAcknowledgementRange;
import org.ixretia.wasp.wsrm.WSRMSequenceException;

/**
 * Helper for Serialization and Deserialization of WS-ReliableMessaging extension.
 */
public class WSRMSerializationHelper {

  /**
   * Serialize WS-RM Sequence SOAP header.
   *
   * @param headers WS-RM header entity of SOAP message
   * @param sequence seruence object to serialize
   */
  public static void serializeSequence(SOAPHeader headers, WSRMSequence sequence) throws SOAPException {
    // The cast requires the header to be attached to an envelope. The prefix declarations go on
    // that envelope so the elements added below, and the prefixed FaultCode text in
    // serializeSequenceFault, can use them.
    SOAPEnvelope envelope = (SOAPEnvelope) headers.getParentElement();

    envelope.addNamespaceDeclaration("wsrm", "http://schemas.xmlsoap.org/ws/2003/03/rm");
    envelope.addNamespaceDeclaration("wsu", "http://schemas.xmlsoap.org/ws/2002/07/utility");

    SOAPHeaderElement header = (SOAPHeaderElement) headers.addChildElement(WSRMConstants.LN_SEQUENCE, null, "http://schemas.xmlsoap.org/ws/2003/03/rm");
    // Marks the header mustUnderstand, so under SOAP rules a receiver that cannot process Sequence
    // must fault rather than ignore it.
    header.setMustUnderstand(true);

    // Identifier goes in the utility namespace, not the rm namespace; every deserializer looks it
    // up in that same namespace.
    SOAPElement identifier = header.addChildElement(WSRMConstants.LN_IDENTIFIER, null, "http://schemas.xmlsoap.org/ws/2002/07/utility");
    identifier.addTextNode(sequence.identifier);

    SOAPElement messageNumber = header.addChildElement(WSRMConstants.LN_MESSAGE_NUMBER, null, "http://schemas.xmlsoap.org/ws/2003/03/rm");
    // Written as plain decimal text, such as 7 becoming "7", which deserializeSequence reads back
    // with Long.parseLong.
    messageNumber.addTextNode(new Long(sequence.messageNumber).toString());

    // LastMessage is an empty marker; the reader treats its mere presence as true and ignores any
    // content.
    if (sequence.lastMessage) {
      header.addChildElement(WSRMConstants.LN_LAST_MESSAGE, null, "http://schemas.xmlsoap.org/ws/2003/03/rm");
    }

    // Expires is optional and formatted through DateTime, the same type deserializeSequence uses
    // to parse it back into a Date.
    if (sequence.expires != null) {
      SOAPElement expires = header.addChildElement(WSRMConstants.LN_EXPIRES, null, "http://schemas.xmlsoap.org/ws/2002/07/utility");
      expires.addTextNode(new DateTime(sequence.expires).toString());
    }
  }

  /**
   * Shared by serializeSequenceAck and serializeSequenceFault; it adds one AcknowledgementRange
   * per array entry in array order, with Upper and Lower as attributes in no namespace, such as a
   * range from 1 to 5 giving Upper="5" Lower="1". An empty array adds nothing.
   */
  private static void serializeSequenceAckRanges(SOAPEnvelope envelope, SOAPElement parent, WSRMAcknowledgementRange ranges[]) throws SOAPException {
    for (int i=0; i<ranges.length; i++) {
      SOAPElement range = parent.addChildElement(WSRMConstants.LN_ACK_RANGE, null, "http://schemas.xmlsoap.org/ws/2003/03/rm");
      range.addAttribute(envelope.createName(WSRMConstants.LN_ACK_RANGE_UPPER), new Long(ranges[i].getUpper()).toString());
      range.addAttribute(envelope.createName(WSRMConstants.LN_ACK_RANGE_LOWER), new Long(ranges[i].getLower()).toString());
    }
  }

  /**
   * Serialize WS-RM SequenceAcknoledgment SOAP header.
   *
   * @param headers WS-RM header entity of SOAP message
   * @param ack SequenceAcknowledgement object to serialize
   */
  public static void serializeSequenceAck(SOAPHeader headers, WSRMSequenceAck ack) throws SOAPException {
    // Same envelope and prefix setup as serializeSequence.
    SOAPEnvelope envelope = (SOAPEnvelope) headers.getParentElement();

    envelope.addNamespaceDeclaration("wsrm", "http://schemas.xmlsoap.org/ws/2003/03/rm");
    envelope.addNamespaceDeclaration("wsu", "http://schemas.xmlsoap.org/ws/2002/07/utility");

    SOAPHeaderElement header = (SOAPHeaderElement) headers.addChildElement(WSRMConstants.LN_SEQUENCE_ACK, null, "http://schemas.xmlsoap.org/ws/2003/03/rm");
    header.setMustUnderstand(true);

    SOAPElement identifier = header.addChildElement(WSRMConstants.LN_IDENTIFIER, null, "http://schemas.xmlsoap.org/ws/2002/07/utility");
    identifier.addTextNode(ack.identifier);

    // ack.ranges should hold at least one range, because deserializeSequenceAck throws when the
    // header has no AcknowledgementRange.
    serializeSequenceAckRanges(envelope, header, ack.ranges);
  }

  /**
   * Serialize WS-RM AckRequested SOAP header.
   *
   * @param headers WS-RM header entity of SOAP message
   * @param ackRequest AckRequested object to serialize
   */
  public static void serializeAckRequested(SOAPHeader headers, WSRMAckRequested ackRequest) throws SOAPException {
    SOAPEnvelope envelope = (SOAPEnvelope) headers.getParentElement();

    envelope.addNamespaceDeclaration("wsrm", "http://schemas.xmlsoap.org/ws/2003/03/rm");
    envelope.addNamespaceDeclaration("wsu", "http://schemas.xmlsoap.org/ws/2002/07/utility");

    // AckRequested carries only the sequence Identifier.
    SOAPHeaderElement header = (SOAPHeaderElement) headers.addChildElement(WSRMConstants.LN_ACK_REQUESTED, null, "http://schemas.xmlsoap.org/ws/2003/03/rm");
    header.setMustUnderstand(true);

    SOAPElement identifier = header.addChildElement(WSRMConstants.LN_IDENTIFIER, null, "http://schemas.xmlsoap.org/ws/2002/07/utility");
    identifier.addTextNode(ackRequest.identifier);
  }


  /**
   * Serialize WS-RM SequenceFault SOAP fault.
   * <p>
   * Sets also mandatory element faultstring to exception message.
   *
   * @param fault fault for Fault element in SOAP body
   * @param exception SequenceFault exception object
   */
  public static void serializeSequenceFault(SOAPFault fault, WSRMSequenceException exception) throws SOAPException {
    // A fault's parent is the Body and the Body's parent is the Envelope, so the fault must
    // already be attached to a body in an envelope.
    SOAPEnvelope envelope = (SOAPEnvelope)fault.getParentElement().getParentElement();

    envelope.addNamespaceDeclaration("wsrm", "http://schemas.xmlsoap.org/ws/2003/03/rm");
    envelope.addNamespaceDeclaration("wsu", "http://schemas.xmlsoap.org/ws/2002/07/utility");

    // SOAP 1.1 uses "Client", other versions use "Sender"
    if (fault.getElementName().getURI().equals(javax.xml.soap.SOAPConstants.URI_NS_SOAP_ENVELOPE)) {
      // Reuses the fault element's own prefix so the code resolves to the envelope namespace in
      // use, such as prefix "env" giving "env:Client".
      fault.setFaultCode(fault.getElementName().getPrefix()+":Client");
    } else {
      fault.setFaultCode(fault.getElementName().getPrefix()+":Sender");
    }

    // faultstring is mandatory in a SOAP fault, so the exception message fills it.
    fault.setFaultString(exception.getMessage());

    // addDetail creates the Detail element; deserializeSequenceFault and isWSRMFault look for
    // exactly this SequenceFault child inside it.
    SOAPElement detail = fault.addDetail().addChildElement(WSRMConstants.LN_SEQUENCE_FAULT, null, "http://schemas.xmlsoap.org/ws/2003/03/rm");

    SOAPElement identifier = detail.addChildElement(WSRMConstants.LN_IDENTIFIER, null, "http://schemas.xmlsoap.org/ws/2002/07/utility");
    identifier.addTextNode(exception.getIdentifier());

    SOAPElement faultCode = detail.addChildElement(WSRMConstants.LN_FAULT_CODE, null, "http://schemas.xmlsoap.org/ws/2003/03/rm");
    // Qualified with the wsrm prefix declared on the envelope above, so the reader resolves it.
    faultCode.addTextNode("wsrm:"+exception.getFaultCode().getValue().getLocalPart());

    // Ranges are optional in a fault; when absent the reader leaves them null.
    if (exception.getAcknowledgementRanges() != null) {
      serializeSequenceAckRanges(envelope, detail, exception.getAcknowledgementRanges());
    }
  }

  /**
   * Returns the first child with the given qualified name, or null when there is none; any later
   * duplicates are ignored by every caller.
   */
  private static SOAPElement getFirstChildElement(SOAPElement element, Name name) {
    Iterator i = element.getChildElements(name);
    if (i.hasNext()) {
      return (SOAPElement)i.next();
    }
    return null;
  }

  /** Deserialize WS-RM Sequence SOAP header */
  public static WSRMSequence deserializeSequence(SOAPHeader headers) throws SOAPException, WSRMSerializationException {
    SOAPEnvelope envelope = (SOAPEnvelope) headers.getParentElement();

    // A missing Sequence header is not an error: the caller gets null and can treat the message as
    // not reliable.
    SOAPElement header = getFirstChildElement(headers, envelope.createName(WSRMConstants.LN_SEQUENCE, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (header == null) {
      return null;
    }

    SOAPElement identifier = getFirstChildElement(header, envelope.createName(WSRMConstants.LN_IDENTIFIER, null, "http://schemas.xmlsoap.org/ws/2002/07/utility"));
    // getValue is null when the element has no text, which is rejected the same way as a missing
    // element.
    if (identifier == null || identifier.getValue() == null) {
      // No identifier is known yet, so the exception carries null in its place.
      throw new WSRMSerializationException("Sequence does not contain Identifier or it has no value", null);
    }

    SOAPElement messageNumber = getFirstChildElement(header, envelope.createName(WSRMConstants.LN_MESSAGE_NUMBER, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (messageNumber == null || messageNumber.getValue() == null) {
      throw new WSRMSerializationException("Sequence "+identifier.getValue()+
          " does not contain MessageNumber or it has no value", identifier.getValue());
    }
    long messageNumberLong;
    try {
      // Text that is not a decimal long, including values beyond the long range, throws
      // NumberFormatException and is reported with the sequence identifier.
      messageNumberLong = Long.parseLong(messageNumber.getValue());
    } catch (NumberFormatException e) {
      throw new WSRMSerializationException("Sequence "+identifier.getValue()+
          " has not correct format of"+
          " MessageNumber element value: "+messageNumber.getValue(), e, identifier.getValue());
    }

    SOAPElement lastMessage = getFirstChildElement(header, envelope.createName(WSRMConstants.LN_LAST_MESSAGE, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    boolean lastMessageBoolean = false;
    if (lastMessage != null) {
      lastMessageBoolean = true;
    }

    SOAPElement expires = getFirstChildElement(header, envelope.createName(WSRMConstants.LN_EXPIRES, null, "http://schemas.xmlsoap.org/ws/2002/07/utility"));
    Date expiresDate = null;
    // An Expires element with no text is treated like an absent one, leaving the date null.
    if (expires != null && expires.getValue() != null) {
      try {
        expiresDate = new DateTime(expires.getValue()).toJavaUtilDate();
      } catch (DateTimeException e) {
        throw new WSRMSerializationException("Sequence "+identifier.getValue()+
            " has not correct format of"+
            " Expires element value: "+expires.getValue(), e, identifier.getValue());
      }
    }

    // detach node from parent tree
    header.detachNode();

    // Detaching happens only after every check passes, so a malformed header stays in the tree
    // when an exception is thrown, while a header that was read is removed and a second call on
    // the same headers returns null.
    return new WSRMSequence(identifier.getValue(), messageNumberLong, lastMessageBoolean, expiresDate);
  }

  /**
   * Consumes the iterator of AcknowledgementRange elements; element and identifier serve only in
   * error messages. Each range needs both attributes, each parsing as a long, and the values are
   * passed on as parsed.
   */
  private static WSRMAcknowledgementRange[] deserializeSequenceAckRanges(SOAPEnvelope envelope, Iterator i, String element, String identifier) throws SOAPException, WSRMSerializationException {
    List rangesList = new ArrayList();
    while (i.hasNext()) {
      SOAPElement range = (SOAPElement)i.next();
      // Looked up with an empty namespace, matching the unqualified attribute names the serializer
      // writes.
      String upper = range.getAttributeValue(envelope.createName(WSRMConstants.LN_ACK_RANGE_UPPER, null, ""));
      if (upper == null) {
        throw new WSRMSerializationException(element+" "+identifier+
            " does not contain AcknowledgementRange/Upper attribute", identifier);
      }
      long upperLong;
      try {
        upperLong = Long.parseLong(upper);
      } catch (NumberFormatException e) {
        throw new WSRMSerializationException(element+" "+identifier+
            " has not correct format"+
            " of AcknowledgementRange/Upper attribute: "+upper, e, identifier);
      }

      String lower = range.getAttributeValue(envelope.createName(WSRMConstants.LN_ACK_RANGE_LOWER, null, ""));
      if (lower == null) {
        throw new WSRMSerializationException(element+" "+identifier+
            " does not contain AcknowledgementRange/Lower attribute", identifier);
      }
      long lowerLong;
      try {
        lowerLong = Long.parseLong(lower);
      } catch (NumberFormatException e) {
        throw new WSRMSerializationException(element+" "+identifier+
            " has not correct format"+
            " of AcknowledgementRange/Lower attribute: "+lower, e, identifier);
      }

      // The constructor takes lower first, the reverse of the order read: Upper="5" Lower="1"
      // becomes a range from 1 to 5.
      rangesList.add(new WSRMAcknowledgementRange(lowerLong, upperLong));
    }
    // Ranges keep document order; the sized array makes toArray return the typed array.
    return (WSRMAcknowledgementRange[]) rangesList.toArray(new WSRMAcknowledgementRange[rangesList.size()]);
  }

  /** Deserialize WS-RM SequenceAcknoledgment SOAP header */
  public static WSRMSequenceAck deserializeSequenceAck(SOAPHeader headers) throws SOAPException, WSRMSerializationException {
    SOAPEnvelope envelope = (SOAPEnvelope) headers.getParentElement();

    SOAPElement header = getFirstChildElement(headers, envelope.createName(WSRMConstants.LN_SEQUENCE_ACK, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (header == null) {
      return null;
    }

    SOAPElement identifier = getFirstChildElement(header, envelope.createName(WSRMConstants.LN_IDENTIFIER, null, "http://schemas.xmlsoap.org/ws/2002/07/utility"));
    if (identifier == null || identifier.getValue() == null) {
      throw new WSRMSerializationException("SequenceAcknowledgement does not contain Identifier or it has no value", null);
    }

    // Unlike SequenceFault, an acknowledgement must carry at least one range.
    Iterator i = header.getChildElements(envelope.createName(WSRMConstants.LN_ACK_RANGE, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (!i.hasNext()) {
      throw new WSRMSerializationException("SequenceAcknowledgement "+identifier.getValue()+" contain no AcknowledgementRange element", identifier.getValue());
    }

    // hasNext above does not advance the iterator, so the helper still sees the first range.
    WSRMAcknowledgementRange ranges[] = deserializeSequenceAckRanges(envelope, i, "SequenceAcknowledgement", identifier.getValue());

    // detach node from parent tree
    header.detachNode();

    return new WSRMSequenceAck(identifier.getValue(), ranges);
  }

  /** Deserialize WS-RM AckRequested SOAP header */
  public static WSRMAckRequested deserializeAckRequested(SOAPHeader headers) throws SOAPException, WSRMSerializationException {
    SOAPEnvelope envelope = (SOAPEnvelope) headers.getParentElement();

    // Returns null when there is no AckRequested header, like the other header deserializers.
    SOAPElement header = getFirstChildElement(headers, envelope.createName(WSRMConstants.LN_ACK_REQUESTED, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (header == null) {
      return null;
    }

    SOAPElement identifier = getFirstChildElement(header, envelope.createName(WSRMConstants.LN_IDENTIFIER, null, "http://schemas.xmlsoap.org/ws/2002/07/utility"));
    if (identifier == null || identifier.getValue() == null) {
      throw new WSRMSerializationException("AckRequested does not contain Identifier or it has no value", null);
    }

    // detach node from parent tree
    header.detachNode();

    // The request carries no data beyond the identifier.
    return new WSRMAckRequested(identifier.getValue());
  }

  /** Deserialize WS-RM SequenceFault SOAP fault */
  public static WSRMSequenceException deserializeSequenceFault(SOAPFault fault) throws SOAPException, WSRMSerializationException {
    SOAPEnvelope envelope = (SOAPEnvelope)fault.getParentElement().getParentElement();

    // A fault without a Detail cannot be a SequenceFault, so null marks it as an ordinary SOAP
    // fault.
    if (fault.getDetail() == null) {
      return null;
    }

    SOAPElement detail = getFirstChildElement(fault.getDetail(), envelope.createName(WSRMConstants.LN_SEQUENCE_FAULT, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    // A Detail without SequenceFault is likewise not a WS-RM fault.
    if (detail == null) {
      return null;
    }

    SOAPElement identifier = getFirstChildElement(detail, envelope.createName(WSRMConstants.LN_IDENTIFIER, null, "http://schemas.xmlsoap.org/ws/2002/07/utility"));
    if (identifier == null || identifier.getValue() == null) {
      throw new WSRMSerializationException("SequenceFault does not contain Identifier or it has no value", null);
    }

    SOAPElement faultCode = getFirstChildElement(detail, envelope.createName(WSRMConstants.LN_FAULT_CODE, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (faultCode == null || faultCode.getValue() == null) {
      throw new WSRMSerializationException("SequenceFault "+identifier.getValue()+" does not contain FaultCode or it has no value", identifier.getValue());
    }

    WSRMSequenceException.FaultCode fc = null;

    // Splits the code at its first colon. For "wsrm:X", sc is 4, the prefix "wsrm" is resolved
    // through the declarations in scope of the FaultCode element, and the local part is "X"; text
    // with no colon becomes a QName in no namespace.
    int sc = faultCode.getValue().indexOf(':');
    if (sc == -1) {
      // FaultCode does not contain prefix
      fc = WSRMSequenceException.FaultCode.fromValue(new QName(faultCode.getValue()));
    } else {
      // An undeclared prefix makes getNamespaceURI return null, which QName turns into the empty
      // namespace.
      String ns = faultCode.getNamespaceURI(faultCode.getValue().substring(0, sc));
      String ln = faultCode.getValue().substring(sc+1);
      fc = WSRMSequenceException.FaultCode.fromValue(new QName(ns, ln));
    }

    // A code that fromValue cannot match is rejected with the raw text in the message.
    if (fc == null) {
      throw new WSRMSerializationException("SequenceFault "+identifier.getValue()+
          " contains unknown FaultCode: "+faultCode.getValue(), identifier.getValue());
    }

    WSRMAcknowledgementRange ranges[] = null;
    // Ranges are optional here; with no AcknowledgementRange elements, ranges stays null.
    Iterator i = detail.getChildElements(envelope.createName(WSRMConstants.LN_ACK_RANGE, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (i.hasNext()) {
      ranges = deserializeSequenceAckRanges(envelope, i, "SequenceFault", identifier.getValue());
    }

    // The exception is returned for the caller to use, not thrown.
    return new WSRMSequenceException(identifier.getValue(), fc, ranges);
  }

  /**
   * Checks if any WS-RM elements occur in WS-RM header
   * @return true if the headers contain any WS-RM header element
   */
  public static boolean isWSRMHeader(SOAPHeader headers) throws SOAPException {
    // Reports only whether a Sequence, SequenceAcknowledgement or AckRequested header is present,
    // stopping at the first found and checking none of their contents. Call it before the
    // deserializers, since they detach the headers they read.
    SOAPEnvelope envelope = (SOAPEnvelope) headers.getParentElement();
    SOAPElement header = getFirstChildElement(headers, envelope.createName(WSRMConstants.LN_SEQUENCE, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (header != null) return true;

    header = getFirstChildElement(headers, envelope.createName(WSRMConstants.LN_SEQUENCE_ACK, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (header != null) return true;

    header = getFirstChildElement(headers, envelope.createName(WSRMConstants.LN_ACK_REQUESTED, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (header != null) return true;

    return false;
  }

  /**
   * Checks if WS-RM fault occur in fault detail
   * @return true if the fault detail contains SequenceFault element
   */
  public static boolean isWSRMFault(SOAPFault fault) throws SOAPException {
    // Checked first so a fault without detail returns false before the envelope is looked up.
    if (fault.getDetail() == null) {
      return false;
    }

    // Same body-then-envelope walk as in deserializeSequenceFault.
    SOAPEnvelope envelope = (SOAPEnvelope)fault.getParentElement().getParentElement();
    SOAPElement detail = getFirstChildElement(fault.getDetail(), envelope.createName(WSRMConstants.LN_SEQUENCE_FAULT, null, "http://schemas.xmlsoap.org/ws/2003/03/rm"));
    if (detail != null) return true;

    return false;
  }

}
