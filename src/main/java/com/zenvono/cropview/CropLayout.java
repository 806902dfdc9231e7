package com.zenvono.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import java.io.File;

import app.util.BitmapUtils;
import app.util.FileUtils;
import crop.CropSaveState;

/**
 * Holds the CropView and does the crop itself: the source file is read again, the region that the
 * view frames is scaled to the output size and written to a file in the app cache.
 */
public class CropLayout extends FrameLayout {

    public interface OnCropListener {
        void onCropped(Uri output);

        void onBusyChanged(boolean enable);

        void onCropError(String reason);
    }

    private CropView cropView;
    private OnCropListener listener;
    private Uri source;
    private int outputWidth;
    private int outputHeight;
    private String outputFormat;

    public CropLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize() {
        cropView = new CropView(getContext(), null);
        addView(cropView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnCropListener(OnCropListener listener) {
        this.listener = listener;
    }

    public CropView getCropView() {
        return cropView;
    }

    /**
     * The start crop has the output's aspect, as large as the picture allows, centred.
     */
    public void setSource(Uri uri, int outW, int outH) {
        source = uri;
        outputWidth = outW;
        outputHeight = outH;
        Bitmap bitmap = loadSource();
        if (bitmap == null) {
            listener.onCropError("The picture cannot be read");
            return;
        }
        float scale = Math.min(bitmap.getWidth() / (float) outW, bitmap.getHeight() / (float) outH);
        int width = Math.round(outW * scale);
        int height = Math.round(outH * scale);
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        cropView.setImage(bitmap, new Rect(left, top, left + width, top + height), 0);
    }

    /**
     * Scaled to the screen, and mutable so that edits can be drawn into it.
     */
    private Bitmap loadSource() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return BitmapUtils.decodeBitmapScaled(getContext(), new File(source.getPath()), metrics.widthPixels, metrics.heightPixels);
    }

    public void setOutputFormat(String format) {
        outputFormat = format;
    }

    public void setCropSave(CropSaveState cropSave) {
        cropView.setCropSave(cropSave);
    }

    public CropSaveState getCropSave() {
        return cropView.getCropSave();
    }

    public RectF getCropRectAbsolutePosition() {
        return cropView.getCropRectAbsolutePosition();
    }

    public void setProcessing(boolean processing) {
        if (listener != null) {
            listener.onBusyChanged(processing);
        }
    }

    /**
     * The region comes in the pixels of the shown bitmap, so it is scaled to those of the picture
     * read now. Parts of the region outside the picture stay transparent (black in a JPEG).
     */
    public void crop() {
        CropView.CropResult result = cropView.getCropResult();
        Bitmap picture = result != null ? loadSource() : null;
        if (picture == null) {
            setProcessing(false);
            listener.onCropError(result == null ? "Nothing to crop" : "The picture cannot be read");
            return;
        }

        float scale = picture.getWidth() / (float) cropView.bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.setRectToRect(result.mappedRect, new RectF(0, 0, outputWidth, outputHeight), Matrix.ScaleToFit.FILL);
        matrix.preScale(1 / scale, 1 / scale);

        Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        new Canvas(output).drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        boolean png = "png".equalsIgnoreCase(outputFormat);
        File file = FileUtils.createTempFile(getContext(), "crop", png ? "png" : "jpg");
        if (!BitmapUtils.saveBitmap(output, file, 90, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG)) {
            setProcessing(false);
            listener.onCropError("The crop cannot be written");
            return;
        }
        listener.onCropped(Uri.fromFile(file));
    }

}
