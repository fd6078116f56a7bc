/* Stand-in of the host runtime: the data of one call, shared by its handlers and its application. */
package org.ixretia.wasp.webservice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.sequence.Sequence;

public class CallContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient Map<String, Object> data;

    public CallContext() {
        this(new HashMap<>());
    }

    /** A copy of the given context, its values shared. */
    public CallContext(CallContext other) {
        this(new HashMap<>(other.data));
    }

    private CallContext(Map<String, Object> data) {
        this.data = data;
    }

    public Map getContextData() {
        return data;
    }

    /** Only the values that can be serialized are stored; the rest, sequences too, is re-bound on load. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(serializable(data));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        data = (Map<String, Object>) in.readObject();
    }

    static HashMap<String, Object> serializable(Map<String, Object> values) {
        HashMap<String, Object> kept = new HashMap<>();
        values.forEach((key, value) -> {
            if (value instanceof Serializable && !(value instanceof Sequence)) {
                kept.put(key, value);
            }
        });
        return kept;
    }
}
