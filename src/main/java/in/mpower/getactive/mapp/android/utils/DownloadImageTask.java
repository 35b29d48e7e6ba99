/*
 * Loads a bitmap into an ImageView off the main thread, first from the DataStoreManager image
 * cache and otherwise from a URL. doInBackground looks up the key, which falls back to the URL
 * itself when none was given, and downloads the image on a miss. onPostExecute then shows any
 * non-null result and writes it back to the cache under the same key. Each instance can be
 * executed only once, as AsyncTask requires.
 */
package in.mpower.getactive.mapp.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import in.mpower.getactive.mapp.android.backend.data.DataStoreManager;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    String _Key;

    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    public DownloadImageTask(ImageView bmImage, String key) {
        this.bmImage = bmImage;
        _Key = key;
    }

    /**
     * Only the first URL is used; a null, empty or blank first URL returns null without touching
     * the cache.
     */
    protected Bitmap doInBackground(String... urls) {
        Bitmap mIcon11 = null;
        if(urls == null || urls.length == 0){
        	return null;
        }
    	
    	String urldisplay = urls[0];
        if (urldisplay == null || urldisplay.trim().length() == 0){
        	return null;
        }
        
        
    	if(_Key == null){
        	_Key = urldisplay;
        }
        
        mIcon11 = DataStoreManager.getImageForKey(_Key);
        if(mIcon11 == null){
	        InputStream in = null;
	        // Any failure to open or decode is swallowed and yields null, and the stream is closed
	        // either way; a null result leaves the image view unchanged.
	        try {
	        	in = new URL(urldisplay).openStream();
	            mIcon11 = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	        } finally {
	        	if (in != null) {
	        		try {
	        			in.close();
	        		} catch (Exception e) {
	        		}
	        	}
	        }
	        
        }
        return mIcon11;
    }

    protected void onPostExecute(Bitmap result) {
    	
    	if(result !=null){
    		bmImage.setImageBitmap(result);
            // Cache hits are stored again under the same key, so this call runs for every non-null
            // result.
            DataStoreManager.storeImageForKey(_Key, result);
    	}
    }
}
