package in.mpower.getactive.mapp.android.common.utils.multimedia;

import android.content.Context;
import android.os.Looper;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.IOUtils;

import io.reactivex.Observable;
import io.reactivex.Scheduler;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A class representing a video encoder. The class can be used to compress video.
 */
public abstract class VideoCompressor
{
    private static final String LOG_TAG = "VideoCompressor";
    private static VideoCompressor instance = null;
    /**
     * One-shot latch, released by either instanceReady or instanceFailed. It is never reset, so
     * after the first outcome await returns at once.
     */
    private static CountDownLatch latch = new CountDownLatch(1);

    /**
     * Static initializer for the video compressor.
     *
     * @param context - The context in which the compressor is necessary.
     */
    public static void init(Context context)
    {
        GALogger.info(LOG_TAG, "Initing VideoCompressor");
        // The constructed object is not stored here; instance is set only through instanceReady.
        new VideoCompressorFFMPGImpl(context);
    }

    /**
     * Fetch the default implementation of the video compressor. If no instance is ready yet, a
     * no-op video compressor is returned on the main thread, while other threads wait up to 30
     * seconds for the instance to become ready.
     */
    public static VideoCompressor instance()
    {
        if (instance != null)
        {
            return instance;
        }
        // Initialization order problem - if called from UI thread, return a no-op compressor
        else if (Looper.myLooper() == Looper.getMainLooper())
        {
            // The main thread never blocks. Each call gets a new no-op compressor, which is not
            // cached in instance.
            return new VideoCompressorNoOp();
        }
        else
        {
            // Init of VideoCompressorFFMPGImpl is running in background thread,so wait for it to be ready
            try
            {
                // The wait ends on release, after 30 seconds, or on interrupt, and instance is
                // returned as it stands, which can be null.
                latch.await(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return instance != null ? instance : new VideoCompressorNoOp();
            }

            return instance;
        }
    }

    protected VideoCompressor()
    {
    }

    /**
     * Releases waiting threads, which then receive instance as it stands.
     */
    protected static void instanceFailed(VideoCompressor decorated)
    {
        // No-op instance needed. Avoid crashes
        GALogger.warning(LOG_TAG, "Failed to load the default VideoCompressor instance. CPU architecture may not be supported. Compression will be disabled");
        instance = new VideoCompressorNoOp();
        latch.countDown();
    }

    protected static void instanceReady(VideoCompressor decorated)
    {
        GALogger.info(LOG_TAG, "Instance ready for this CPU architecture");
        // Assigned before countDown, so a thread released by await sees the new value.
        instance = decorated;
        latch.countDown();
    }

    /**
     * Compress a video asynchronously based on the settings provided.
     *
     * @param settings - The settings specifying the the source video, destionation and the
     *                 expected av quality of the output video.
     * @return - An observable that emits the result of this operation. Note that a result event
     * may contain a non-zero error code in case errors were encountered while encoding the
     * video.
     */
    public abstract Observable<Result> compress(Settings settings);

    /**
     * Compress a video asynchronously based on the settings provided.
     *
     * @param settings  - The settings specifying the the source video, destionation and the
     *                  expected av quality of the output video.
     * @param scheduler - The scheduler on which the output event callbacks will be received.
     * @return - An observable that emits the result of this operation. Note that a result event
     * may contain a non-zero error code in case errors were encountered while encoding the
     * video.
     */
    public abstract Observable<Result> compress(Settings settings, Scheduler scheduler);

    /**
     * Estimate the output size for the given settings, using the current video compressor
     * implementation.
     *
     * @param settings - A settings instance containing the metadata for the input file and the
     *                 desired output resolution.
     * @return - The output video size in bytes. Zero if estimation was not possible on the video
     */
    public abstract long estimateCompressedSize(Settings settings);

    /**
     * The result of a compression operation, carrying its status and progress.
     */
    public static final class Result<T>
    {
        public String message = null;
        /**
         * code and percentageCompleted stay -1 unless set; only the three-argument constructor
         * sets the percentage.
         */
        public int code = -1;
        public int percentageCompleted = -1;
        public Object data = null;
        public STATUS status;

        public Result(STATUS status, String message)
        {
            this.status = status;
            this.message = message;
        }

        public Result(STATUS progress, String message, int percCompleted)
        {
            this.status = progress;
            this.message = message;
            this.percentageCompleted = percCompleted;
        }

        public Result(STATUS status)
        {
            this(status, null);
        }
    }

    /**
     * A class encapsulating all the settings for a single instance of video encoding.
     */
    public static class Settings
    {
        /**
         * Defaults are 480x360 and a maxBitRate of 524288 (512 * 1024).
         */
        public MediaResolution resolution = new MediaResolution(480, 360);
        public int maxBitRate = 512 * 1024; // Note - this value is the key parameter which decides the video quality. Higher this value, lesser the loss in quality
        public int timeOutMs = -1; // time in milliseconds, after which the encoder should be killed. Default -1 (no timeout)
        public boolean copyInput = false; // during processing, this parameter controls whether the input file should be
        // copied to the temp location as well for debugging.
        public transient Filter filter = new DefaultFilterImpl();

        public File input, output;

        public Settings(File input, File output)
        {
            this.input = input;
            this.output = output;
        }

        public Settings(File input, String outputExt)
        {
            // Output goes to a temp file with the given extension.
            this(input, IOUtils.getTempFile(outputExt));
        }

        public Settings(File input)
        {
            // Output goes to a temp file with extension "tmp".
            this(input, IOUtils.getTempFileWithExt("tmp"));
        }
    }

    /**
     * Default filter implementation - compare the input media bitrate and resolution with the
     * desired max. bitrate and resolution.
     */
    public static class DefaultFilterImpl implements Filter
    {
        /**
         * Default filter implementation - if the current video metadata attributes do not fulfill
         * the encoding requirements, compression is enabled.
         *
         * @param settings - The instance of {@link Settings}, containing the desired resolution.
         * @param metaData - The source file resolution.
         * @return - If compression should occur, <strong>true</strong> is returned,
         * <strong>false</strong> otherwise.
         */
        @Override
        public boolean shouldCompress(Settings settings, VideoMetaData metaData)
        {
            GALogger.info(LOG_TAG, "input metadata=%s", metaData.toString());
            int inBitrate = metaData.getBitRate(), outBitrate = settings.maxBitRate;
            MediaResolution inRes = metaData.getResolution(), outRes = settings.resolution;
            // Compress when either bitrate is unknown (<= 0), either resolution is missing, the
            // input bitrate exceeds the max, or the input is larger than the target in both
            // dimensions. The null test precedes compare, so outRes is never null there. Example
            // with target 480x360: a 640x480 input compresses, while 640x360 does not on
            // resolution alone.
            return inBitrate <= 0 || outBitrate <= 0 || inBitrate > outBitrate || !(inRes != null & outRes != null) || outRes.compare(inRes) < 0;
        }
    }

    /**
     * Function interface for filtering media based on a predicate.
     */
    public interface Filter
    {
        /**
         * Given an instance of {@link in.mpower.getactive.mapp.android.common.utils.multimedia.VideoMetaData} and target quality
         * settings for a video encoder, return a boolean to indicate whether compression should
         * proceed or whether the input media can simply be returned.
         *
         * @param settings - The quality parameters for the compressed video and the file
         *                 locations.
         * @param metaData - The original video attributes computed by sniffing.
         * @return - If compression should occur, <strong>true</strong> is returned,
         * <strong>false</strong> otherwise.
         */
        boolean shouldCompress(Settings settings, VideoMetaData metaData);
    }

    public enum STATUS
    {
        NONE,
        STARTED,
        INPROGRESS,
        COMPLETE,
        ERROR,
        NOTSUPPORTED
    }
}
