/*
 * Compresses a video file with the FFmpeg binary and reports the outcome as an RxJava Observable
 * of STARTED, INPROGRESS, COMPLETE or ERROR results. The constructor starts loading the binary and
 * tells VideoCompressor whether this instance is ready or failed. On subscription, compress may
 * first copy the input to a temp file, then reads its metadata and lets the settings' filter skip
 * the work. It then builds an ffmpeg argument list and runs it, with callbacks mapped to emitted
 * results. Every run writes to one fixed compressed.mp4 in the working directory, which a
 * successful run copies to settings.output; disposing the subscription kills the running process.
 */
package in.mpower.getactive.mapp.android.common.utils.multimedia;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.Constants;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.IOUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.functions.Cancellable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class VideoCompressorFFMPGImpl extends VideoCompressor {
    private static final String LOG_TAG = "VideoCompressorFFMPGImpl";

    /**
     * Matches an ffmpeg status line holding "time=HH:MM:SS.ff bitrate=" and captures hours,
     * minutes, seconds and fraction as groups 1 to 4 for decodeProgress.
     */
    private static final Pattern pattern = Pattern.compile(".*time=(.*?):(.*?):(.*?)\\.(.*?) bitrate=.*$");

    /**
     * Used to get the shared FFmpeg instance and to read video metadata.
     */
    private Context context;

    VideoCompressorFFMPGImpl(Context context) {
        this.context = context;
        loadffmpeg();
    }

    /**
     * Asks the library to prepare its binary and reports the outcome through callbacks. A
     * successful load registers this instance as ready. An unsupported device throws, which
     * registers it as failed. The load onFailure callback calls neither method.
     */
    private void loadffmpeg() {
        FFmpeg fFmpeg = FFmpeg.getInstance(context);
        try {
            fFmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    VideoCompressor.instanceReady(VideoCompressorFFMPGImpl.this);
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            GALogger.warning(LOG_TAG, "Failed to load ffmpeg", e);
            VideoCompressor.instanceFailed(this);
        }
    }

    @Override
    public Observable<Result> compress(Settings settings) {
        // Defaults to the computation scheduler for the subscribe work.
        return compress(settings, Schedulers.computation());
    }

    @Override
    public Observable<Result> compress(Settings settings, Scheduler scheduler) {
          // Both overloads run the single-pass encode.
          return onePassCompress(settings, scheduler);

    }

    /**
     * Encodes in two runs: the first pass analyses the video into a pass log file and discards its
     * output. The second pass reads that log and writes the result. The first handler chains into
     * the second, and both share one emitter.
     */
    private Observable<Result> twoPassCompress(final Settings settings, Scheduler scheduler) {
        return Observable.create(new ObservableOnSubscribe<Result>() {
            @Override
            public void subscribe(final ObservableEmitter<Result> emitter) throws Exception {
                // Copying first means the metadata and every later step work on the temp copy,
                // which the success handler deletes.
                if (settings.copyInput) {
                    copyInput(settings);
                }
                final VideoMetaData videoMetaData = VideoMetaData.get(context, Uri.fromFile(settings.input));
                if (!shouldCompress(settings, emitter, videoMetaData)) {
                    return; //nothing further to do
                }

                String[] options = createOptionsPass1(settings, videoMetaData);


                final FFmpeg fFmpeg = FFmpeg.getInstance(context);
                // A zero or negative timeout leaves setTimeout uncalled.
                if (settings.timeOutMs > 0) {
                    fFmpeg.setTimeout(settings.timeOutMs);
                }

                // Registered before execute so that disposing at any point kills the ffmpeg
                // process through finish.
                emitter.setCancellable(getCancellable(fFmpeg));

                try {
                    // Results come through the handler callbacks, not from this call.
                    fFmpeg.execute(options, getFirstPassResponseHandler(emitter, fFmpeg, settings, videoMetaData));
                } catch (FFmpegCommandAlreadyRunningException e) {
                    //only one process can be run at any time
                    GALogger.info(LOG_TAG, "Another compression process is already running", e);
                    emitter.onError(e);
                }
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Handles the analysis pass. Success starts the second pass with the same emitter, settings
     * and start time. Failure kills any process, emits ERROR and completes, so the second pass
     * never runs.
     */
    @NonNull
    private ExecuteBinaryResponseHandler getFirstPassResponseHandler(final ObservableEmitter<Result> emitter, final FFmpeg fFmpeg,
                                                                     final Settings settings, final VideoMetaData videoMetaData) {
        return new ExecuteBinaryResponseHandler() {
            // Captured when the handler is built, just before the first execute, so the second
            // handler's log covers both passes.
            long start = System.currentTimeMillis();


            @Override
            public void onStart() {
                emitter.onNext(new Result<Void>(STATUS.STARTED));
            }

            @Override
            public void onProgress(String message) {

            }

            @Override
            public void onFailure(String message) {
                GALogger.info(LOG_TAG, "Video Compress Compression failed in first pass %s", message);
                // Kills anything still running before reporting, then ends the stream here because
                // no second handler exists yet.
                finish(fFmpeg);
                emitter.onNext(new Result<Void>(STATUS.ERROR, message));
                emitter.onComplete();
            }

            @Override
            public void onSuccess(String message) {
                GALogger.info(LOG_TAG, "Video Compress First pass complete. Starting second pass");
                final String[] options = createOptionsPass2(settings, videoMetaData);
                try {
                    // Pass 2 reuses the log written by pass 1, because createOptionsPass2 reads
                    // that log without resetting it.
                    fFmpeg.execute(options, getSecondPassResponseHandler(emitter, fFmpeg, settings, videoMetaData, start));
                } catch (FFmpegCommandAlreadyRunningException e) {
                    GALogger.info(LOG_TAG, "Another compression process is already running", e);
                    emitter.onError(e);
                }

            }

            @Override
            public void onFinish() {

            }
        };
    }

    /**
     * Handles the encoding pass. It copies the temp output to the requested output, logs sizes and
     * deletes the temp input copy. The stream is completed in onFinish.
     */
    @NonNull
    private ExecuteBinaryResponseHandler getSecondPassResponseHandler(final ObservableEmitter<Result> emitter, final FFmpeg fFmpeg,
                                                                      final Settings settings, final VideoMetaData videoMetaData, final long start) {
        return new ExecuteBinaryResponseHandler() {


            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(String message) {
            }

            @Override
            public void onFailure(String message) {
                GALogger.info(LOG_TAG, "Video Compress Compression failed in second pass %s", message);
                emitter.onNext(new Result<Void>(STATUS.ERROR, message));
            }

            @Override
            public void onSuccess(String message) {
                // Removes any old output so the copy writes a fresh file.
                settings.output.delete();
                try {
                    // The flag is false so the file ffmpeg just wrote is read, not deleted.
                    IOUtils.copy(getTmpOutputFile(false), settings.output);
                } catch (IOException e) {
                    // A copy failure takes the same path as an ffmpeg failure and emits ERROR.
                    onFailure("Failed to copy tmp compressed file to output");
                    return;
                }


                // The sizes are only logged. For example, 10,000,000 input bytes and 2,500,000
                // output bytes give a factor of 4.0.
                final int inputSize = (int) settings.input.length();
                final int outputSize = (int) settings.output.length();
                final float compressionFactor = inputSize * 1.0f / outputSize;
                final VideoMetaData outputMetaData = VideoMetaData.get(context, Uri.fromFile(settings.output));
                GALogger.info(LOG_TAG, "Compression success, inputSize=%d, outputSize=%d, compression factor=%.1f, output metadata=%s",
                        inputSize, outputSize, compressionFactor, outputMetaData.toString());

                // settings.input is the temp copy here, so only that copy is deleted.
                if (settings.copyInput) {
                    settings.input.delete();
                }

                emitter.onNext(new Result<Void>(STATUS.COMPLETE, message));
            }

            @Override
            public void onFinish() {
                // Runs after success or failure: it logs the time since the first pass began,
                // kills any remaining process and completes the stream.
                GALogger.info(LOG_TAG, "Video Compress Compression finished in %d ms", System.currentTimeMillis() - start);
                finish(fFmpeg);
                emitter.onComplete();
            }
        };
    }

    /**
     * Encodes in one ffmpeg run and turns its progress lines into percentage results. When
     * copyInput is set, settings.input points at a temp copy for the run. It is pointed back at
     * the caller's file only on failure.
     */
    private Observable<Result> onePassCompress(final Settings settings, Scheduler scheduler) {

        return Observable.create(new ObservableOnSubscribe<Result>() {
            @Override
            public void subscribe(final ObservableEmitter<Result> emitter) throws Exception {
                // Kept before copyInput replaces settings.input, so a failure can restore it.
                final File original = settings.input;
                if (settings.copyInput) {
                    copyInput(settings);
                }

                final VideoMetaData videoMetaData = VideoMetaData.get(context, Uri.fromFile(settings.input));
                if (!shouldCompress(settings, emitter, videoMetaData)) {
                    // shouldCompress has already copied the input to the output and completed the
                    // stream, so only the temp copy is left to remove.
                    if (settings.copyInput) {
                        settings.input.delete();
                    }
                    return; //nothing further to do
                }

                // Building the options also deletes any leftover compressed.mp4 from an earlier
                // run.
                String[] options = createOptions(settings, videoMetaData);


                final FFmpeg fFmpeg = FFmpeg.getInstance(context);
                if (settings.timeOutMs > 0) {
                    fFmpeg.setTimeout(settings.timeOutMs);
                }

                emitter.setCancellable(getCancellable(fFmpeg));

                try {
                    fFmpeg.execute(options, new ExecuteBinaryResponseHandler() {
                        long start = System.currentTimeMillis();


                        @Override
                        public void onStart() {
                            GALogger.info(LOG_TAG, "Compression started");
                            emitter.onNext(new Result<Void>(STATUS.STARTED));
                            // Emits an initial 0% so listeners can show progress before ffmpeg
                            // prints any.
                            emitter.onNext(new Result<Void>(STATUS.INPROGRESS, "", 0));
                        }

                        @Override
                        public void onProgress(String message) {
                            // Lines that don't parse, or whose time is out of range, give -1 and
                            // are dropped.
                            final int progress = decodeProgress(message, videoMetaData);
                            if (progress > -1) {
                                emitter.onNext(new Result<Void>(STATUS.INPROGRESS, message, progress));
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            GALogger.info(LOG_TAG, "Compression failed %s", message);
                            // The caller uploads the input as is after an ERROR, so the
                            // original takes the temp copy's place again.
                            if (settings.copyInput) {
                                settings.input.delete();
                                settings.input = original;
                            }
                            emitter.onNext(new Result<Void>(STATUS.ERROR, message));
                        }

                        @Override
                        public void onSuccess(String message) {
                            // Clears the old output so the copied file replaces it.
                            settings.output.delete();
                            try {
                                // Reads the fixed temp output without deleting it.
                                IOUtils.copy(getTmpOutputFile(false), settings.output);
                            } catch (IOException e) {
                                // Goes through onFailure, which emits ERROR and, with copyInput,
                                // restores the original input.
                                onFailure("Failed to copy tmp compressed file to output");
                                return;
                            }


                            // Sizes are logged only. For example, 8,000,000 input bytes and
                            // 2,000,000 output bytes give a factor of 4.0.
                            final int inputSize = (int) settings.input.length();
                            final int outputSize = (int) settings.output.length();
                            final float compressionFactor = inputSize * 1.0f / outputSize;
                            final VideoMetaData outputMetaData = VideoMetaData.get(context, Uri.fromFile(settings.output));
                            GALogger.info(LOG_TAG, "Compression success, inputSize=%d, outputSize=%d, compression factor=%.1f, output metadata=%s",
                                    inputSize, outputSize, compressionFactor, outputMetaData.toString());

                            // Removes the temp copy; the caller's original file is untouched.
                            if (settings.copyInput) {
                                settings.input.delete();
                            }

                            emitter.onNext(new Result<Void>(STATUS.COMPLETE, message));
                        }

                        @Override
                        public void onFinish() {
                            // Called after both success and failure, so completion and process
                            // cleanup happen in one place.
                            GALogger.info(LOG_TAG, "Compression finished in %d ms", System.currentTimeMillis() - start);
                            finish(fFmpeg);
                            emitter.onComplete();
                        }
                    });
                } catch (FFmpegCommandAlreadyRunningException e) {
                    //only one process can be run at any time
                    GALogger.info(LOG_TAG, "Another compression process is already running", e);
                    emitter.onError(e);
                }

            }
        }).subscribeOn(scheduler);

    }

    /**
     * Wraps finish so that disposing the Observable stops ffmpeg.
     */
    private Cancellable getCancellable(final FFmpeg fFmpeg) {
        return new Cancellable() {
            @Override
            public void cancel() throws Exception {
                finish(fFmpeg);
            }
        };
    }

    /**
     * Kills only when a command is running, so it does nothing after a normal end.
     */
    private void finish(FFmpeg fFmpeg) {
        if (fFmpeg.isFFmpegCommandRunning()) {
            fFmpeg.killRunningProcesses();
        }
    }

    /**
     * Returns an estimated output size in bytes, or -1 when it can't be told. A bit-rate cap with
     * a known source bit rate takes priority. Otherwise the estimate scales the file size by the
     * ratio of pixel counts.
     */
    @Override
    public long estimateCompressedSize(Settings settings) {
        final VideoMetaData videoMetaData = VideoMetaData.get(context, Uri.fromFile(settings.input));
        final int duration = videoMetaData.getDuration();
        final int bitRate = videoMetaData.getBitRate();

        if (duration < 0) {
            return -1; // duration cannot be determined;
        }

        // Duration in ms times bits per second, divided by 8000, gives bytes. For example, 10,000
        // ms at min(2,000,000, 3,000,000) bps gives 10,000 × 2,000,000 / 8000 = 2,500,000.
        if (settings.maxBitRate > 0 && bitRate > 0) {
            final int outputBitrate = Math.min(settings.maxBitRate, bitRate);
            // The 1l factor makes the product long, which keeps it from overflowing int.
            return (duration * 1l * outputBitrate) / 8000;
        }


        // Without a known source resolution, the pixel ratio can't be formed.
        if (videoMetaData.getResolution() == null) {
            return -1;
        } else if (settings.resolution == null) {
            return videoMetaData.getFileSize(); //resolution unchanged
        } else {

            // The size shrinks in proportion to pixel count. For example, 1280×720 from 1920×1080
            // gives 921,600 / 2,073,600 ≈ 0.444, so 9,000,000 bytes becomes 4,000,000.
            final float compressionFactor = settings.resolution.getHeight() * settings.resolution.getWidth() /
                    (videoMetaData.getResolution().getHeight() * videoMetaData.getResolution().getWidth() * 1.0f);

            return Math.round(videoMetaData.getFileSize() * compressionFactor);


        }
    }

    /**
     * Turns an ffmpeg status line into a percentage of the input's duration. It returns -1 when
     * the duration is unknown, the line doesn't match, a field isn't an integer, or the time is
     * out of range.
     */
    private int decodeProgress(String message, VideoMetaData videoMetaData) {
        if (videoMetaData.getDuration() > 0) {
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                try {
                    int hours = Integer.parseInt(matcher.group(1));
                    int minutes = Integer.parseInt(matcher.group(2));
                    int seconds = Integer.parseInt(matcher.group(3));
                    int millis = Integer.parseInt(matcher.group(4));
                    // The fraction is taken as hundredths, so each unit adds 10 ms. For example,
                    // time=00:01:05.50 gives (60 + 5) × 1000 + 500 = 65,500 ms, which is 50% of
                    // 131,000 ms.
                    int currentTimeMs = ((hours * 3600) + (minutes * 60) + seconds) * 1000 + millis * 10;

                    // Rejecting zero and times past the end keeps the result within 0 to 100.
                    if (currentTimeMs <= 0 || currentTimeMs > videoMetaData.getDuration()) {
                        return -1;
                    }

                    return currentTimeMs * 100 / videoMetaData.getDuration();
                } catch (NumberFormatException ignore) {

                }
            }
        }

        return -1;
    }

    /**
     * Returns true to go ahead when there is no filter or the filter accepts. Otherwise it copies
     * the input unchanged to the output, emits COMPLETE with an empty message and completes the
     * stream. The false result tells the caller to stop.
     */
    private boolean shouldCompress(Settings settings, ObservableEmitter<Result> emitter, VideoMetaData videoMetaData) throws IOException {
        if (settings.filter == null) {
            return true;
        } else if (settings.filter.shouldCompress(settings, videoMetaData)) {
            return true;
        } else {
            IOUtils.copy(settings.input, settings.output);
            emitter.onNext(new Result<Void>(STATUS.COMPLETE, ""));
            emitter.onComplete();
            return false;
        }
    }

    /**
     * Copies the input to a temp file and points settings.input at it. The name is kept when it
     * has a dot after its first character, so the extension carries over. Otherwise an "mp4" temp
     * file is used.
     */
    private void copyInput(Settings settings) throws IOException {
        String inputFileName = settings.input.getName();
        File tempFile;

        if (Assert.isValid(inputFileName) && inputFileName.indexOf(".") > 0) {
            tempFile = IOUtils.getTempFile(inputFileName);
        } else {
            tempFile = IOUtils.getTempFileWithExt("mp4");
        }

        IOUtils.copy(settings.input, tempFile);
        settings.input = tempFile;


    }

    /**
     * Appends each argument in the given order, as ffmpeg options are positional.
     */
    private void addOpts(List<String> opts, String... args) {
        for (String arg : args) {
            opts.add(arg);
        }
    }

    /**
     * Builds the single-pass argument list: input, overwrite, optional scaling, optional bit-rate
     * caps, x264 settings, then the temp output last. Scaling is added only when the source
     * resolution is known and compares greater than the requested one.
     */
    private String[] createOptions(Settings settings, VideoMetaData videoMetaData) {
        final List<String> opts = new ArrayList<>();
        final File tmpOuputFile = getTmpOutputFile(true);

        addOpts(opts, "-i", settings.input.getPath(), "-y");

        if (settings.resolution != null) {
            final MediaResolution resolution = videoMetaData.getResolution();
            if (resolution != null && resolution.compare(settings.resolution) > 0) {
                final MediaResolution outputResolution = resolution.scaleTo(settings.resolution);
                addOpts(opts, "-s", outputResolution.toString());
            }
        }

        if (settings.maxBitRate > 0) {
            final int bitRate = videoMetaData.getBitRate();
            // The caps apply when the source bit rate is unknown or above the maximum.
            if (bitRate <= 0 || bitRate > settings.maxBitRate) {
                // Leaves 128 kbit/s for audio out of the cap. For example, maxBitRate 1,048,576
                // gives 1024 − 128 = 896k video plus 128k audio.
                addOpts(opts, "-b:v", ((settings.maxBitRate / 1024) - 128) + "k");
                addOpts(opts, "-b:a", "128k");
            }
        }


        addOpts(opts, "-c:v", "libx264");
        addOpts(opts, "-preset", "ultrafast");
        addOpts(opts, "-crf", "28");
        addOpts(opts, "-movflags", "+faststart");

        addOpts(opts, tmpOuputFile.getPath());

        return opts.toArray(new String[opts.size()]);
    }

    /**
     * Builds the analysis-pass arguments. It resets the pass log, drops audio with -an and sends
     * mp4 output to /dev/null, since only the log is kept.
     */
    private String[] createOptionsPass1(Settings settings, VideoMetaData videoMetaData) {
        final List<String> opts = new ArrayList<>();

        addOpts(opts, "-y", "-i", settings.input.getPath());

        if (settings.resolution != null) {
            final MediaResolution resolution = videoMetaData.getResolution();
            if (resolution != null && resolution.compare(settings.resolution) > 0) {
                final MediaResolution outputResolution = resolution.scaleTo(settings.resolution);
                addOpts(opts, "-s", outputResolution.toString());
            }
        }

        if (settings.maxBitRate > 0) {
            final int bitRate = videoMetaData.getBitRate();
            if (bitRate <= 0 || bitRate > settings.maxBitRate) {
                addOpts(opts, "-b:v", ((settings.maxBitRate / 1024) - 128) + "k");
                addOpts(opts, "-b:a", "128k");
            }
        }


        addOpts(opts, "-c:v", "libx264");
        addOpts(opts, "-preset", "ultrafast");
        addOpts(opts, "-crf", "28");
        addOpts(opts, "-movflags", "+faststart");
        addOpts(opts, "-strict", "-2", "-passlogfile", getTmpLogFile(true).getPath());
        addOpts(opts, "-pass", "1", "-an", "-f", "mp4", "/dev/null");

        return opts.toArray(new String[opts.size()]);
    }

    /**
     * Builds the encoding-pass arguments. The pass log is read without a reset, so it must follow
     * pass 1; the temp output is reset before ffmpeg writes it.
     */
    private String[] createOptionsPass2(Settings settings, VideoMetaData videoMetaData) {
        final List<String> opts = new ArrayList<>();
        final File tmpOuputFile = getTmpOutputFile(true);

        addOpts(opts, "-i", settings.input.getPath());

        if (settings.resolution != null) {
            final MediaResolution resolution = videoMetaData.getResolution();
            if (resolution != null && resolution.compare(settings.resolution) > 0) {
                final MediaResolution outputResolution = resolution.scaleTo(settings.resolution);
                addOpts(opts, "-s", outputResolution.toString());
            }
        }

        if (settings.maxBitRate > 0) {
            final int bitRate = videoMetaData.getBitRate();
            if (bitRate <= 0 || bitRate > settings.maxBitRate) {
                addOpts(opts, "-b:v", ((settings.maxBitRate / 1024) - 128) + "k");
                addOpts(opts, "-b:a", "128k");
            }
        }


        addOpts(opts, "-c:v", "libx264");
        addOpts(opts, "-preset", "ultrafast");
        addOpts(opts, "-crf", "28");
        addOpts(opts, "-movflags", "+faststart");
        addOpts(opts, "-strict", "-2", "-passlogfile", getTmpLogFile(false).getPath());
        addOpts(opts, "-pass", "2");
        addOpts(opts, tmpOuputFile.getPath());

        return opts.toArray(new String[opts.size()]);
    }

    /**
     * Returns the one fixed output path in the working directory. With reset true it deletes any
     * leftover first; with false it returns the path unchanged for reading.
     */
    @NonNull
    private File getTmpOutputFile(boolean reset) {
        final File tmpOuputFile = new File(Constants.getWorkingDirectory(), "compressed.mp4");
        if (reset) {
            if (tmpOuputFile.exists()) {
                tmpOuputFile.delete();
            }
        }
        return tmpOuputFile;
    }

    /**
     * Returns the fixed pass log path. Pass 1 resets it and pass 2 reads it as is.
     */
    private File getTmpLogFile(boolean reset) {
        final File logFile = new File(Constants.getWorkingDirectory(), "ffmpg_log");
        if (reset) {
            if (logFile.exists()) {
                logFile.delete();
            }
        }
        return logFile;
    }


}
