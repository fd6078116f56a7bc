/* Stand-in of the host runtime: why a sequence was aborted. */
package org.ixretia.wasp.sequence;

public class SequenceException extends Exception {

    public SequenceException(String message, Sequence sequence) {
        super(message + ": " + sequence);
    }

    public SequenceException(Throwable cause, Sequence sequence) {
        super(String.valueOf(sequence), cause);
    }
}
