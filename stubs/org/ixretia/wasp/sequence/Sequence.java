/* Stand-in of the host runtime: a sequence of messages, as applications and providers see it. */
package org.ixretia.wasp.sequence;

import java.io.Serializable;
import java.util.Date;

import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;

public abstract class Sequence implements Serializable {

    public enum State { OPEN, DELIVERED, COMPLETE, BROKEN }

    public enum MessageState { NOT_PRESENT, PRESENT, DELIVERED }

    /** Call context key of the active output sequence. */
    static final String ACTIVE_OUTPUT = "sequence.output.active";

    private final String id;
    private final boolean output;
    State state = State.OPEN;
    long length = -1;
    Date expires;
    boolean expired;
    private boolean lastMessage;
    private boolean explicitConfirmation;

    protected Sequence(String id, boolean output) {
        this.id = id;
        this.output = output;
    }

    /** @return the active output sequence of the thread's call context, or null */
    public static Sequence getActiveOutputSequence() {
        CallContext context = Current.getCallContext();
        return context == null ? null : (Sequence) context.getContextData().get(ACTIVE_OUTPUT);
    }

    public String getID() {
        return id;
    }

    public boolean isOutput() {
        return output;
    }

    public State getState() {
        return state;
    }

    /** @return the number of the last message, -1 while unknown */
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /** @return the highest message number added */
    public abstract long getCurrentLength();

    public abstract MessageState getMessageState(long messageNumber);

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public boolean isExpired() {
        return expired || expires != null && expires.before(new Date());
    }

    /** The application marks that its next message is the last one. */
    public void setLastMessage(boolean lastMessage) {
        this.lastMessage = lastMessage;
    }

    public boolean isLastMessage() {
        return lastMessage;
    }

    /** Set when the host must confirm a delivered message once the application has it. */
    public void setExplicitConfirmation(boolean explicitConfirmation) {
        this.explicitConfirmation = explicitConfirmation;
    }

    public boolean isExplicitConfirmation() {
        return explicitConfirmation;
    }

    public String toString() {
        return (output ? "output" : "input") + " sequence " + id + " " + state;
    }
}
