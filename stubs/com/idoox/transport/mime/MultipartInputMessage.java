/* Stand-in of the host runtime: the body stream of an incoming message. */
package com.idoox.transport.mime;

import com.ixretia.msgstore.InputMessage;

import java.io.FilterInputStream;

public class MultipartInputMessage extends FilterInputStream {

    public MultipartInputMessage(InputMessage message) {
        super(message.getBody());
    }
}
