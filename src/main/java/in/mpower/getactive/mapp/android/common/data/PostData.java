/*
 * Request body that writes itself to an output stream, created from bytes, a string, an object, a
 * stream or a StreamReader through the with factories. Byte-based variants report their byte
 * length and write the whole array at once. Stream-based variants report -1 and copy their source
 * in chunks, closing it when done.
 */
package in.mpower.getactive.mapp.android.common.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PostData {

    private int contentLength;

    /**
     * -1 means the length is not known in advance, which is what stream-based bodies report.
     */
    public int getContentLength() {return -1;}

    public static PostData with(byte[] bytes) {
        return new PostDataBytes(bytes);
    }

    public static PostData with(InputStream istream) {
        return new PostDataStream(istream);
    }

    public static PostData with(StreamReader streamReader) {
        return new PostDataStreamReader(streamReader);
    }

    public static PostData with(String content) {
        return new PostDataString(content);
    }

    public static PostData with(Object object) {
        return new PostDataObject(object);
    }

    public abstract void writeTo(OutputStream ostream) throws IOException;

    private static class PostDataBytes extends PostData {
        protected byte[] bytes;

        public PostDataBytes(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Counts encoded bytes, not characters: the string "héllo" gives 6 in UTF-8. Null content
         * gives -1.
         */
        public int getContentLength() {return (bytes == null ? -1 : bytes.length);}

        @Override
        public void writeTo(OutputStream ostream) throws IOException {
            if (bytes != null) {
                ostream.write(bytes);
            }
        }
    }

    private static class PostDataString extends PostDataBytes {

        public PostDataString(String content) {
            super(null);
            if (content != null) {
                try {
                    bytes = content.getBytes("UTF-8");
                } catch (Exception ignored) {
                }
            }
        }
    }
	
	private static class PostDataObject extends PostDataBytes {

        public PostDataObject(Object object) {
            super(null);
            if (object != null) {
                try {
                    // A failed JSON conversion is dropped; bytes stays null, so the length is -1
                    // and nothing is written.
                    bytes = JSONAdapter.toJSON(object).getBytes("UTF-8");
                } catch (Exception ignored) {
                }

            }
        }
    }

    private static class PostDataStreamReader extends PostDataStream {
        private StreamReader streamReader;

        public PostDataStreamReader(StreamReader streamReader) {
            super(null);
            this.streamReader = streamReader;
        }

        @Override
        public void writeTo(OutputStream ostream) throws IOException {
            // Each write asks the reader for a new stream; failure to get it surfaces as
            // LocalStreamReadException, while errors during copying propagate unchanged.
            try {
                istream = streamReader.getInputStream();
            } catch (IOException ioe) {
                throw new LocalStreamReadException(ioe);
            }

            super.writeTo(ostream);
        }
    }

    private static class PostDataStream extends PostData {
        protected InputStream istream;

        public PostDataStream(InputStream istream) {
            this.istream = istream;
        }

        @Override
        public void writeTo(OutputStream ostream) throws IOException {
            byte[]  buffer = new byte[4096];
            // After each read, if the running total passes flush, the output is flushed and the
            // next threshold is set 1024 bytes beyond the total. A 500-byte then a 600-byte read
            // flush once at 1100 and move the threshold to 2124.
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
                // Closing here means a stream body can be written only once; a close failure is
                // ignored.
                try { istream.close(); } catch (IOException ioe) {}
            }
        }
    }
}
