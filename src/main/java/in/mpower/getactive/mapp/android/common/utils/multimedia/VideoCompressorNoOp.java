/*
 * Reports compression as unsupported: compress emits one NOTSUPPORTED result and completes, and
 * the size estimate is simply the input's current length.
 */
package in.mpower.getactive.mapp.android.common.utils.multimedia;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

class VideoCompressorNoOp extends VideoCompressor {


    @Override
    public Observable<Result> compress(Settings settings) {
        // Defaults to the io scheduler.
        return compress(settings, Schedulers.io());
    }

    @Override
    public Observable<Result> compress(Settings settings, Scheduler scheduler) {
        return Observable.<Result>just(new Result<Void>(STATUS.NOTSUPPORTED)).subscribeOn(scheduler);
    }

    @Override
    public long estimateCompressedSize(Settings settings) {
        return settings.input.length();
    }
}
