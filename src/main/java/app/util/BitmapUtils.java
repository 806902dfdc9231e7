/*
 * Bitmap helpers for colour matrices, masking, scaled and mutable decoding, flipping, thumbnails
 * and saving. decodeBitmapScaled first reads the image bounds, picks a power-of-two sample size
 * with calculateInSampleSize, then decodes with one retry at a larger sample on OutOfMemoryError.
 * Immutable results go to makeMutableBitmap, which stages pixels through a FileUtils temp file.
 * Most methods catch OutOfMemoryError and return null or the input bitmap instead of throwing.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.channels.FileChannel;

import app.ResourceIds;

import com.pelveto.app.Debug;

public abstract class BitmapUtils {

    /**
     * Degrees are clamped to -180..180 and the rotation is appended to the matrix's existing
     * transform. Each colour row sums to 1, so greys (R = G = B) stay unchanged.
     */
    public static void rotateHue(ColorMatrix colorMatrix, float degree) {
        degree = Math.min(180f, Math.max(-180f, degree));
        float radian = degree/180f*(float)Math.PI;

        // A zero angle leaves the matrix untouched instead of concatenating an identity.
        if(radian == 0) return;

        float cosVal = (float)Math.cos(radian);
        float sinVal = (float)Math.sin(radian);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        float[] mat = new float[] {
                lumR + cosVal*(1-lumR) + sinVal*(-lumR), lumG + cosVal*(-lumG) + sinVal*(-lumG),
                lumB + cosVal*(-lumB) + sinVal*(1-lumB), 0, 0,
                lumR + cosVal*(-lumR) + sinVal*(0.143f), lumG + cosVal*(1-lumG) + sinVal*(0.14f),
                lumB + cosVal*(-lumB)+sinVal*(-0.283f), 0, 0,
                lumR + cosVal*(-lumR)+sinVal*(-(1-lumR)), lumG + cosVal*(-lumG)+sinVal*(lumG),
                lumB+cosVal*(1-lumB)+sinVal*(lumB), 0, 0,
                0f, 0f, 0f, 1f, 0f,
                0f, 0f, 0f, 0f, 1f };

        colorMatrix.postConcat(new ColorMatrix(mat));
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of bitmap, or null if either input is null or memory
     * runs out.
     */
    public static Bitmap maskBitmap(Bitmap bitmap, Bitmap mask) {
        if(bitmap == null || mask == null) return null;
        Bitmap resultBitmap;

        try {
            resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch(OutOfMemoryError error) {
            error.printStackTrace();
            return null;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // DST_IN keeps the already drawn pixels scaled by the mask's alpha. The mask is drawn at
        // the origin without scaling.
        canvas.drawBitmap(mask, 0, 0, paint);
        return resultBitmap;
    }

    /**
     * Reads outWidth and outHeight, so options must come from a bounds-only decode. Gives the
     * largest power of two that leaves both half-dimensions above the request: 4000x3000 for
     * 1000x1000 gives 2, since 2000/2 is not above 1000.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth) {
            final int halfHeight = height/2;
            final int halfWidth = width/2;

            while((halfHeight/inSampleSize) > reqHeight && (halfWidth/inSampleSize) > reqWidth)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Stages pixels through a memory-mapped temp file so the copy's bytes aren't held on the Java
     * heap. Returns null when out of memory, or the original bitmap when no temp file can be made
     * or on an IOException.
     */
    public static Bitmap makeMutableBitmap(Context context, Bitmap bitmap) {
        try {
            File cacheFile = FileUtils.createTempFile(context, "images", "tmp");
            if(cacheFile == null)
                return bitmap;
            RandomAccessFile randomAccessFile = new RandomAccessFile(cacheFile, "rw");
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            Bitmap.Config config = bitmap.getConfig();
            FileChannel channel = randomAccessFile.getChannel();
            // Maps rowBytes * height bytes of the file for read-write, enough for every pixel row.
            Buffer byteBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes()*bitmapHeight);
            bitmap.copyPixelsToBuffer(byteBuffer);
            System.gc();

            try {
                // The new bitmap has the same size and config and is mutable. The input bitmap is
                // not recycled here.
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, config);
            } catch(OutOfMemoryError error) {
                error.printStackTrace();
                channel.close();
                randomAccessFile.close();
                cacheFile.delete();
                return null;
            }

            // copyPixelsToBuffer advanced the position, so it is reset to read the pixels back
            // from the start.
            byteBuffer.position(0);
            bitmap.copyPixelsFromBuffer(byteBuffer);
            channel.close();
            randomAccessFile.close();
            cacheFile.delete();
            return bitmap;
        } catch(IOException e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    public static Bitmap flipHorizontal(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Mirrors around the y axis; createBitmap shifts the result back into bounds. On
        // OutOfMemoryError the unflipped input is returned.
        matrix.preScale(-1, 1);
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    public static Bitmap decodeBitmap(Context context, File file) {
        return decodeBitmapScaled(context, file, 0, 0);
    }

    public static Bitmap decodeBitmapScaled(Context context, File file, int reqWidth, int reqHeight) {
        String filePath = file.getAbsolutePath();
        Bitmap image = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder for a mutable result, though it may still give an immutable one, which
        // is handled below.
        options.inMutable = true;

        // A zero width or height means a full-size decode with no bounds pass.
        if(reqWidth != 0 && reqHeight != 0) {
            options.inJustDecodeBounds = true;

            try {
                BitmapFactory.decodeFile(filePath, options);
            } catch(OutOfMemoryError error) {
                error.printStackTrace();
                Debug.w("OutOfMemoryError while reading image bounds: " + filePath);

                if(context != null)
                    Toast.makeText(context, ResourceIds.imageLoadErrorMessage, Toast.LENGTH_SHORT).show();

                return null;
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
        }

        try {
            image = BitmapFactory.decodeFile(filePath, options);
        } catch(OutOfMemoryError error) {
            error.printStackTrace();
            Debug.w("OutOfMemoryError while decoding image: " + filePath);

            // One retry with inSampleSize doubled, for example 4 to 8, or 2 after a full-size
            // decode. No retry once it is already 8 or more.
            if(options.inSampleSize < 8) {
                options.inSampleSize = Math.max(options.inSampleSize, 1) * 2;
                Debug.w("Retrying with increased sample size: " + options.inSampleSize);
                try {
                    image = BitmapFactory.decodeFile(filePath, options);
                } catch(OutOfMemoryError error2) {
                    Debug.w("Failed even with increased sample size");
                    if(context != null)
                        Toast.makeText(context, ResourceIds.imageLoadErrorMessage, Toast.LENGTH_SHORT).show();
                }
            } else {
                if(context != null)
                    Toast.makeText(context, ResourceIds.imageLoadErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        // makeMutableBitmap may return null or the same immutable bitmap.
        if(image != null && !image.isMutable())
            image = makeMutableBitmap(context, image);

        return image;
    }

    /**
     * Replaces the whole matrix and adds brightness to R, G and B on the 0..255 scale: 20 turns a
     * channel of 100 into 120.
     */
    public static void setBrightness(ColorMatrix colorMatrix, float brightness) {
        colorMatrix.set(new float[]{1, 0, 0, 0, brightness,
            0, 1, 0, 0, brightness,
            0, 0, 1, 0, brightness,
            0, 0, 0, 1, 0,
        });
    }

    public static void setContrast(ColorMatrix colorMatrix, float contrast) {
        // Scale is contrast + 1 and offset is 127.5 * (1 - scale), so mid-grey stays at 127.5.
        // With contrast 1, 200 becomes 272.5. Contrast 0 gives the identity.
        colorMatrix.set(new float[]{contrast+1, 0, 0, 0, (0.5f*-(contrast+1)+0.5f)*255,
            0, contrast+1, 0, 0, (0.5f*-(contrast+1)+0.5f)*255,
            0, 0, contrast+1, 0, (0.5f*-(contrast+1)+0.5f)*255,
            0, 0, 0, 1, 0,
        });
    }

    public static Bitmap createThumbnail(Bitmap bitmap, int reqWidth, int reqHeight, boolean filter) {
        if(bitmap == null) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if(width > reqWidth || height > reqHeight) {
            if(width > reqWidth) {
                // Uses whole percentages with integer division: 1000x500 into 200x200 gives factor
                // 20 and 200x100. For 300x1000, the width pass gives 200x660, and the height pass
                // gives factor 30 and 60x200.
                int factor = (reqWidth*100)/width;
                height = Math.round(height*factor/100);
                width = reqWidth;
            }

            if(height > reqHeight) {
                int factor = (reqHeight*100)/height;
                width = Math.round(width*factor/100);
                height = reqHeight;
            }
        } else {
            return bitmap;
        }

        // Try normal scaling first
        if(width != 0 && height != 0) {
            try {
                return Bitmap.createScaledBitmap(bitmap, width, height, filter);
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
                // Get scaled with a lower resolution
                try {
                    // The fallback is half the computed size, at least 1 pixel each. If it also
                    // fails, the original bitmap is returned.
                    int reducedWidth = Math.max(width / 2, 1);
                    int reducedHeight = Math.max(height / 2, 1);

                    Debug.w("Retrying thumbnail with reduced size: " + reducedWidth + "x" + reducedHeight);

                    bitmap = Bitmap.createScaledBitmap(bitmap, reducedWidth, reducedHeight, filter);
                } catch(OutOfMemoryError error) {
                    Debug.w("Failed to create thumbnail even with reduced size");
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns Boolean true when the stream was written and closed without an IOException. Returns
     * false for null arguments or an IOException.
     */
    public static Boolean saveBitmap(Bitmap bitmap, File file, int quality, Bitmap.CompressFormat compressFormat) {
        if(file != null && bitmap != null) {
            try {
                FileOutputStream imageOut = new FileOutputStream(file);
                bitmap.compress(compressFormat, quality, imageOut);
                imageOut.close();
                return true;
            } catch(FileNotFoundException e) {
                Debug.w("File not found: " + e.getMessage());
            } catch(IOException e) {
                Debug.w("Error accessing file: " + e.getMessage());
            }
        } else {
            Debug.w("saveBitmap: file or image is null");
        }

        return false;
    }
}
