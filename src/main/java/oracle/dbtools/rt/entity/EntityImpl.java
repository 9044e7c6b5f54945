/*
 * Pairs a body stream with its headers as given; body returns the same stream on each call, and
 * close closes the headers and then the body.
 */
package oracle.dbtools.rt.entity;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.apex.utilities.Closeables;

class EntityImpl implements Entity {

    EntityImpl(InputStream body, EntityHeaders headers) {
        this.body = body;
        this.headers = headers;
    }

    @Override
    public InputStream body() throws IOException {
        return body;
    }

    @Override
    public void close() throws IOException {
        Closeables.close(headers);
        Closeables.close(body);
    }

    @Override
    public EntityHeaders headers() {
        return headers;
    }

    @Override
    public String toString() {
        // Uses the stream's own toString, not the body's bytes.
        return headers.toString() + "\r\n" + body.toString();
    }

    private final InputStream body;
    private final EntityHeaders headers;

}
