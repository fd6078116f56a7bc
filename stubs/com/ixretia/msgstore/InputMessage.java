/* Stand-in of the host runtime: reads back what OutputMessage wrote, the headers first. */
package com.ixretia.msgstore;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class InputMessage {

    private final InputStream in;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public InputMessage(InputStream in) throws IOException {
        this.in = in;
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--) {
            headers.put(data.readUTF(), data.readUTF());
        }
    }

    public Set<String> getHeaderNames() {
        return headers.keySet();
    }

    public String getStringHeader(String name) {
        return headers.get(name);
    }

    public InputStream getBody() {
        return in;
    }
}
