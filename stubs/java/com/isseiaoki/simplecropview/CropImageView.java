// Stand-in for SimpleCropView (com.isseiaoki.simplecropview): an ImageView that loads a bitmap from a URI and crops it to its frame, the largest centred square (the frame cannot be dragged here). Requests run at once on the calling thread.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the image behind a URI into the view, and crops the loaded bitmap, or a fresh decode of
 * the source URI when none is loaded, reporting each outcome to the callback given.
 */
public class CropImageView extends ImageView {
    private Bitmap bitmap;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    public CropRequest crop(Uri sourceUri) {
        return new CropRequest(sourceUri);
    }

    private Bitmap decode(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("no image uri");
        }
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            Bitmap decoded = in == null ? null : BitmapFactory.decodeStream(in);
            if (decoded == null) {
                throw new IOException("cannot decode " + uri);
            }
            return decoded;
        }
    }

    public class LoadRequest {
        private final Uri uri;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        public void execute(LoadCallback callback) {
            try {
                bitmap = decode(uri);
                setImageBitmap(bitmap);
            } catch (IOException | RuntimeException e) {
                if (callback != null) callback.onError(e);
                return;
            }
            if (callback != null) callback.onSuccess();
        }
    }

    public class CropRequest {
        private final Uri sourceUri;

        CropRequest(Uri sourceUri) {
            this.sourceUri = sourceUri;
        }

        public void execute(CropCallback callback) {
            Bitmap cropped;
            try {
                Bitmap source = bitmap != null ? bitmap : decode(sourceUri);
                int side = Math.min(source.getWidth(), source.getHeight());
                cropped = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
            } catch (IOException | RuntimeException e) {
                if (callback != null) callback.onError(e);
                return;
            }
            if (callback != null) callback.onSuccess(cropped);
        }
    }
}
