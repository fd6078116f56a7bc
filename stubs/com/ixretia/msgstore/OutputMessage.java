/* Stand-in of the host runtime: a stored message written as named string headers, then the body. */
package com.ixretia.msgstore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class OutputMessage {

    private final OutputStream out;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public OutputMessage(OutputStream out) {
        this.out = out;
    }

    public void setStringHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Writes the headers and returns the stream the body goes to. */
    public OutputStream getBody() throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(headers.size());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            data.writeUTF(header.getKey());
            data.writeUTF(header.getValue());
        }
        data.flush();
        return out;
    }
}
