// Stand-in for Jenkins core.
package hudson.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Hands on whole lines, each with its terminator, to {@link #eol}. */
public abstract class LineTransformationOutputStream extends OutputStream {
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    /** Receives one line, its terminator included when it has one. */
    protected abstract void eol(byte[] b, int len) throws IOException;

    @Override
    public void write(int b) throws IOException {
        buf.write(b);
        if (b == '\n') {
            forceEol();
        }
    }

    /** Hands on the held-back tail, a line with no newline yet, if there is one. */
    public void forceEol() throws IOException {
        if (buf.size() > 0) {
            eol(buf.toByteArray(), buf.size());
            buf.reset();
        }
    }

    @Override
    public void close() throws IOException {
        forceEol();
    }

    /** Writes the transformed lines to another stream. */
    public abstract static class Delegating extends LineTransformationOutputStream {
        /** The stream that receives the lines. */
        protected final OutputStream out;

        /** @param out the stream that receives the lines */
        protected Delegating(OutputStream out) {
            this.out = out;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            super.close();
            out.close();
        }
    }
}
