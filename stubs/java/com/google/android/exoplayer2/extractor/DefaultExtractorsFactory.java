// Stand-in for ExoPlayer 2.7 (com.google.android.exoplayer2): the extractor factory handed to ExtractorMediaSource.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
