/*
 * Body content for one part of a multipart upload, built from bytes, a string, an object, a stream
 * or a StreamReader through the with factories. Each variant writes itself to a given output
 * stream. String and object content is turned into UTF-8 bytes at construction, while stream
 * content is copied in chunks at write time and the source stream is closed afterwards.
 */
package in.mpower.getactive.mapp.android.common.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MultiPartContent {

    public static MultiPartContent with(byte[] bytes) {
        return new MultiPartContentBytes(bytes);
    }

    public static MultiPartContent with(InputStream istream) {
        return new MultiPartContentStream(istream);
    }

    public static MultiPartContent with(StreamReader streamReader) {
        return new MultiPartContentStreamReader(streamReader);
    }

    public static MultiPartContent with(String content) {
        return new MultiPartContentString(content);
    }

    public static MultiPartContent with(Object object) {
        return new MultiPartContentObject(object);
    }

    public abstract void writeTo(OutputStream ostream) throws IOException;

    private static class MultiPartContentBytes extends MultiPartContent {
        protected byte[] bytes;

        public MultiPartContentBytes(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void writeTo(OutputStream ostream) throws IOException {
            if (bytes != null) {
                ostream.write(bytes);
            }
        }
    }

    private static class MultiPartContentString extends MultiPartContentBytes {

        public MultiPartContentString(String content) {
            super(null);
            if (content != null) {
                try {
                    bytes = content.getBytes("UTF-8");
                } catch (Exception ignored) {
                }
            }
        }

    }
	
	private static class MultiPartContentObject extends MultiPartContentBytes {

        public MultiPartContentObject(Object object) {
            super(null);
            if (object != null) {
                try {
                    // If JSON conversion fails the error is dropped, bytes stays null and the part
                    // is written empty.
                    bytes = JSONAdapter.toJSON(object).getBytes("UTF-8");
                } catch (Exception ignored) {
                }

            }
        }
    }

    private static class MultiPartContentStreamReader extends MultiPartContentStream {
        private StreamReader streamReader;

        public MultiPartContentStreamReader(StreamReader streamReader) {
            super(null);
            this.streamReader = streamReader;
        }

        @Override
        public void writeTo(OutputStream ostream) throws IOException {
            // A new stream is requested on each write; only failures in getInputStream are wrapped
            // in LocalStreamReadException, while errors during copying pass through as they are.
            try {
                istream = streamReader.getInputStream();
            } catch (IOException ioe) {
                throw new LocalStreamReadException(ioe);
            }

            super.writeTo(ostream);
        }
    }

    private static class MultiPartContentStream extends MultiPartContent {
        protected InputStream istream;

        public MultiPartContentStream(InputStream istream) {
            this.istream = istream;
        }

        @Override
        public void writeTo(OutputStream ostream) throws IOException {
            byte[]  buffer = new byte[4096];
            // flush holds the byte count past which the next flush happens. With full 4096-byte
            // reads: after the first read total is 4096 > 1024, so it flushes and sets flush to
            // 5120; after the second, 8192 > 5120 flushes again.
            int     next, flush = 1024, total = 0;
            try {
                while ((next = istream.read(buffer)) != -1) {
                    ostream.write(buffer, 0, next);
                    total += next;

                    if (total > flush) {
                        ostream.flush();
                        flush = total + 1024;
                    }
                }
            } finally {
                // The source is closed even when copying fails, so stream-backed content can be
                // written only once.
                try { istream.close(); } catch (IOException ioe) {}
            }
        }
    }
}
