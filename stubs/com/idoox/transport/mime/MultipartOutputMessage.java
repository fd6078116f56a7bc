/* Stand-in of the host runtime: the body stream of an outgoing message. */
package com.idoox.transport.mime;

import com.ixretia.msgstore.OutputMessage;

import java.io.FilterOutputStream;
import java.io.IOException;

public class MultipartOutputMessage extends FilterOutputStream {

    public MultipartOutputMessage(OutputMessage message) throws IOException {
        super(message.getBody());
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
