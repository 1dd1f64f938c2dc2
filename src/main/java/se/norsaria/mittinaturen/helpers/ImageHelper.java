package se.norsaria.mittinaturen.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helpers for loading images from uris and sizing views.
 */
public class ImageHelper {

    /**
     * Returns the file path behind a content: uri (the MediaStore DATA column) or a file: uri.
     * Any other uri, or a content: uri without such a column row, gives uri.toString(), which
     * names no local file.
     */
    public static String getRealPathFromURI(Uri uri, Context context) {
        String path = null;
        if ("content".equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // query may return null, so the cursor is checked before use.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        } else if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        }
        // Callers build a File from the result, so never hand them null.
        return path != null ? path : uri.toString();
    }

    /**
     * Decodes the local image behind uri at about width x height and turns it upright by its
     * EXIF orientation. Throws when the uri names no local image, so callers can fetch it from
     * the web instead.
     */
    public static Bitmap rotateFile(Context context, Uri uri, int width, int height) throws IOException {
        String path = getRealPathFromURI(uri, context);
        // A remote or unresolved uri fails here, before any decoding.
        if (!new File(path).isFile()) {
            throw new FileNotFoundException("No local image for " + uri);
        }

        // First pass reads only the size, to pick a power-of-two sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The sample size doubles while the image halved once more is still at least width x
        // height. For a 4000x3000 image and 800x600, 2 gives 2000x1500 and 4 gives 1000x750, but 8
        // gives 500x375, so the size is 4. An unreadable file leaves outWidth at -1, so the size
        // stays 1.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // The full decode returns null for data BitmapFactory cannot read.
        if (bitmap == null) {
            throw new IOException("Cannot decode " + path);
        }

        // Orientation values other than the three rotations, such as flips, are treated as
        // upright.
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int degrees = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new rotated bitmap; true asks for filtering while rotating.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Converts density-independent pixels to pixels for the given resources' display.
     */
    public static float dpToPixels(int dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

}
