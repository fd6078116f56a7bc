/* Stand-in of the host runtime: xsd:dateTime, handing on to javax.xml.datatype. */
package org.idoox.wasp.serialization.xsdbuiltin;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DateTime {

    private final XMLGregorianCalendar value;

    public DateTime(Date date) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        value = factory().newXMLGregorianCalendar(calendar);
    }

    public DateTime(String text) throws DateTimeException {
        try {
            value = factory().newXMLGregorianCalendar(text.trim());
        } catch (IllegalArgumentException e) {
            throw new DateTimeException("Not an xsd:dateTime: " + text, e);
        }
        if (!DatatypeConstants.DATETIME.equals(value.getXMLSchemaType())) {
            throw new DateTimeException("Not an xsd:dateTime: " + text, null);
        }
    }

    public Date toJavaUtilDate() {
        return value.toGregorianCalendar().getTime();
    }

    public String toString() {
        return value.toXMLFormat();
    }

    private static DatatypeFactory factory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
