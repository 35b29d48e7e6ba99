/*
 * Stores app-private data in the app's internal storage: text files through the Context file API,
 * and PNG images in a private directory named by IMAGES_DIR. Every method catches its own
 * exceptions, prints the stack trace and reports failure with a false or null result instead of
 * throwing, so callers must check the return value. The image methods share the same directory
 * lookup, so an image stored under a name is found by loadImage and deleteImage using that same
 * name.
 */
package in.mpower.getactive.mapp.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import in.mpower.getactive.mapp.android.common.utils.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class FileUtility {

	/**
	 * Name passed to getDir; changing it leaves images saved under the old name in a directory
	 * nothing here reads.
	 */
	public static final String IMAGES_DIR = "GA_IMAGES";

	public static boolean writeToFile(Context pContext, String pFileName,
			String pData) {
		boolean success = false;
		FileOutputStream outputStream = null;
		try {
			// MODE_PRIVATE replaces any existing content of the file rather than appending to it.
			outputStream = pContext.openFileOutput(pFileName,
					Context.MODE_PRIVATE);
			// getBytes uses the platform default charset, which the InputStreamReader in
			// readFromFile also uses to decode.
			outputStream.write(pData.getBytes());
			outputStream.close();
			// Set only after close returns, so a failure while flushing on close also yields
			// false.
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(outputStream);
		}

		return success;
	}

	public static String readFromFile(Context pContext, String pFileName) {
		FileInputStream inputStream = null;
		try {
			inputStream = pContext.openFileInput(pFileName);
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);

			StringBuilder data = new StringBuilder();
			String line;
			// readLine drops line terminators, so a stored "a\nb" comes back as "ab".
			while ((line = bufferedReader.readLine()) != null) {
				data.append(line);
			}

			return data.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		// Reached after any failure, including a file that does not exist.
		return null;
	}

	public static boolean storeImage(Context pContext, Bitmap pImage,
			String pImageName) {
		// format: PNG
		// quality: 100
		boolean success = false;
		File directory = pContext.getDir(IMAGES_DIR, Context.MODE_PRIVATE);

		File imagePath = new File(directory, pImageName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imagePath);
			pImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			success = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
		}

		return success;
	}

	public static boolean deleteImage(Context pContext, String pImageName) {
		boolean success = false;

		try {
			File directory = pContext.getDir(IMAGES_DIR, Context.MODE_PRIVATE);
			File f = new File(directory, pImageName);
			success = f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	public static Bitmap loadImage(Context pContext, String pImageName) {
		Bitmap bitmap = null;
		FileInputStream inStream = null;

		try {
			File directory = pContext.getDir(IMAGES_DIR, Context.MODE_PRIVATE);
			File f = new File(directory, pImageName);
			inStream = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(inStream);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inStream);
		}

		return bitmap;
	}

	public static File[] imagesList(Context pContext) {
		File directory = pContext.getDir(IMAGES_DIR, Context.MODE_PRIVATE);
		return directory.listFiles();
	}
}
