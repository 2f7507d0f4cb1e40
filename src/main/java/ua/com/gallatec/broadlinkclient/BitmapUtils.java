/*
 * Stateless Android bitmap helpers reached through the single INSTANCE: they scale a bitmap and
 * convert between a bitmap and Base64 PNG text.
 */
package ua.com.gallatec.broadlinkclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public final class BitmapUtils {

    public static final BitmapUtils INSTANCE = new BitmapUtils();
    private BitmapUtils() {
    }

    public Bitmap resizeBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // Rescales unless both factors exceed 1, so an image is not enlarged in both directions at
        // once: 200x100 to 100x100 gives factors 0.5 and 1.0 and is scaled, while 50x50 to 100x100
        // gives 2.0 and 2.0 and returns bm unchanged.
        if (!(scaleHeight > 1) || !(scaleWidth > 1)) {
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);
            // "RECREATE" THE NEW BITMAP
            Bitmap resizedBitmap = Bitmap.createBitmap(
                    bm, 0, 0, width, height, matrix, true);
            bm = resizedBitmap;
        }
        return bm;
    }


    public Bitmap decodeBase64ToBitmap(String input) {
        // The result is null when the bytes are not a decodable image.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

    }

    public String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value 100 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // Base64.DEFAULT wraps output lines with newlines, and the Base64.decode call in
        // decodeBase64ToBitmap accepts that form.
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

        return encodedImage;
    }
}
