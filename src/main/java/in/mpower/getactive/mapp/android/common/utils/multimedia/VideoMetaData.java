/*
 * Reads a video's file size, frame rate, bit rate, duration and resolution in one call to get,
 * into an object with no setters. Each field starts at -1 (resolution at null). It stays there
 * when the key is missing or not a number, or when the running API level lacks the key, so callers
 * test for negative values. The retriever is released in a finally block, even when reading
 * throws.
 */
package in.mpower.getactive.mapp.android.common.utils.multimedia;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;

import java.io.File;

public class VideoMetaData {
    private long fileSize = -1;
    private float frameRate = -1;
    private int bitRate = -1;
    private int duration = -1;
    private MediaResolution resolution = null;

    private VideoMetaData() {
    }

    public long getFileSize() {
        return fileSize;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getDuration() {
        return duration;
    }

    public MediaResolution getResolution() {
        return resolution;
    }

    /**
     * Exceptions from setDataSource reach the caller, after the retriever is released.
     */
    public static VideoMetaData get(Context context, Uri input) {
        final MediaMetadataRetriever mediaMetaDataRetriver = new MediaMetadataRetriever();
        try {
        mediaMetaDataRetriver.setDataSource(context, input);
        final VideoMetaData videoMetaData = new VideoMetaData();

        setFrameRate(mediaMetaDataRetriver, videoMetaData);
        setBitRate(mediaMetaDataRetriver, videoMetaData);
        setResolution(mediaMetaDataRetriver, videoMetaData);
        setDuration(mediaMetaDataRetriver, videoMetaData);
        setFileSize(context, input, videoMetaData);

        return videoMetaData;
        } finally {
            try {
                mediaMetaDataRetriver.release();
            } catch (Exception e) {
                // Nothing more can be done if the native resources fail to release.
            }
        }
    }

    /**
     * Needs a file path resolved from the Uri; a null path leaves the size at -1.
     */
    private static void setFileSize(Context context, Uri input, VideoMetaData videoMetaData) {
        final String fileName = CommonUtil.getPath(context, input);
        if (fileName == null) {
            return;
        }
        final File soureFile = new File(fileName);
        videoMetaData.fileSize = soureFile.length();
    }

    private static void setDuration(MediaMetadataRetriever mediaMetaDataRetriver, VideoMetaData videoMetaData) {
        videoMetaData.duration = getInt(mediaMetaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), -1);
    }

    private static void setResolution(MediaMetadataRetriever mediaMetaDataRetriver, VideoMetaData videoMetaData) {
        // Width and height keys are read only from ICE_CREAM_SANDWICH on, and both must parse for
        // a resolution to be set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final int width = getInt(mediaMetaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), -1);
            final int height = getInt(mediaMetaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), -1);

            if (width > -1 && height > -1) {
                videoMetaData.resolution = new MediaResolution(width, height);
            }
        }
    }


    private static void setBitRate(MediaMetadataRetriever mediaMetaDataRetriver, VideoMetaData videoMetaData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            videoMetaData.bitRate = getInt(mediaMetaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE), -1);
        }
    }

    private static void setFrameRate(MediaMetadataRetriever mediaMetaDataRetriver, VideoMetaData videoMetaData) {
        // The capture frame-rate key is read only from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoMetaData.frameRate = getFloat(mediaMetaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE), -1.0f);
        }
    }

    private static float getFloat(String metaDataStr, float defaultValue) {
        if (metaDataStr == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(metaDataStr);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the default for a null or non-numeric string, so a missing key never throws.
     */
    private static int getInt(String metaDataStr, int defaultValue) {
        if (metaDataStr == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(metaDataStr);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }


    @Override
    public String toString() {
        // A duration of 0 is also shown as Unknown, while other fields use a negative test.
        return "duration=" + (duration > 0 ? duration : "Unknown") + " ms"
                + ",frame rate=" + (frameRate < 0 ? "Unknown" : frameRate)
                + ",bitRate=" + (bitRate < 0 ? "Unknown" : bitRate) + " bps"
                + ",fileSize=" + (fileSize < 0 ? "Unknown" : fileSize)
                + ",resolution=" + (resolution == null ? "Unknown" : resolution.toString());
    }
}
