/*
 * Converts images between forms: a reduced-size bitmap decoded from a content URI, raw pixel
 * bytes, PNG bytes, Base64 text, and bytes back into a bitmap. getThumbnail decodes in two passes,
 * first reading only the dimensions and then decoding with a sample size chosen by
 * getPowerOfTwoForSampleRatio.
 */
package com.garmeria;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue", "unused"})
public class ImgUtility {

	public static Bitmap getThumbnail(final Activity activity, final Uri uri) throws IOException {
		InputStream input = activity.getContentResolver().openInputStream(uri);

		final BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;//optional
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		if (input != null) {
			input.close();
		}

		// The bounds-only pass reports -1 dimensions when the stream cannot be decoded, so null is
		// returned before any pixels are read.
		if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
			return null;

		final int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

		// Integer division sets the sample ratio. For a long side of 1200 the ratio is 12, which
		// rounds down to a power of two, 8, so the decoded long side is 150. Images of 300 or less
		// keep ratio 1.
		double ratio = (originalSize > 300) ? (originalSize / 100) : 1.0;

		final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		bitmapOptions.inDither = true;//optional
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
		// The stream is reopened because the bounds pass consumed the first one.
		input = activity.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		if (input != null) {
			input.close();
		}
		return bitmap;
	}

	private static int getPowerOfTwoForSampleRatio(final double ratio) {
		// The result is the largest power of two not above the floored ratio. It is 0 only when
		// the ratio is below 1, which is then raised to 1.
		final int k = Integer.highestOneBit((int) Math.floor(ratio));
		if (k == 0) return 1;
		else return k;
	}

	public static byte[] bitmapToByteArray(Bitmap bmp) {
		// The buffer holds the bare pixel rows with no header or format data, so it needs the
		// width, height and config to be read back.
		ByteBuffer byteBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
		bmp.copyPixelsToBuffer(byteBuffer);
		return byteBuffer.array();
	}

	public static byte[] bitmapToByteArrayCompressed(Bitmap bmp) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		// The caller's bitmap is recycled here and must not be used after this call.
		bmp.recycle();
		return byteArray;
	}

	public static String BitmapToBase64(Bitmap bmp) {
		return Base64.encodeToString(bitmapToByteArray(bmp), Base64.DEFAULT);
	}

	public static String ByteArrayToBase64(byte[] byteArray) {
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	public static Bitmap byteArrayToBitmap(final byte[] byteArray) {
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}
}
