/*
 * Shows a bitmap under a crop frame and lets the user pan, pinch-scale and rotate the image behind
 * it. setImage builds a CropModel and flags a rebuild. The next onDraw computes cropMatrix, which
 * places the model crop rect in the view, and imageMatrix, which places the image. It also keeps
 * an untouched copy in originalImageMatrix and starts an identity gestureMatrix. Touches apply
 * each gesture to both imageMatrix and gestureMatrix, so getCropResult can undo the gesture and
 * map the frame back to bitmap pixels.
 */
package com.zenvono.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import crop.CropDrawer;
import crop.CropMatrixUtils;
import crop.CropModel;
import crop.CropSaveState;
import crop.GeometryUtils;
import crop.TransformMatrix;
import app.util.AppUtils;
import com.pelveto.app.Debug;

public class CropView extends View {
    public Bitmap bitmap;
    public Paint bitmapPaint;
    /**
     * Colors are ARGB: the fill defaults to fully transparent and the border to opaque white.
     * initPaints reads them once, so changing them later needs another initPaints call.
     */
    public int fillColor = 0x00000000;
    public int borderColor = 0xFFFFFFFF;
    float touchX = 0;
    float touchY = 0;
    PointF midPoint = new PointF();
    float startDistance = 1;
    float startAngle = 0;
    /**
     * These are snapshots taken when a finger goes down. Every move rebuilds from them instead of
     * adding deltas to already moved matrices, so small errors do not pile up.
     */
    TransformMatrix savedImageMatrix = new TransformMatrix();
    TransformMatrix savedGestureMatrix = new TransformMatrix();
    /**
     * 0 means idle, 1 a one-finger pan, and 2 a two-finger scale and rotate.
     */
    int touchMode = 0;
    private int rotation = 0;
    private TransformMatrix cropMatrix;
    private CropModel cropModel;
    private boolean needsInit = false;
    private RectF insetRect;
    private Paint borderPaint;
    private Paint fillPaint;
    private RectF cropRectView;
    private RectF viewRect;
    /**
     * Set to identity at each placement, after which it collects only the user's gestures.
     */
    private Matrix gestureMatrix;
    /**
     * Copy of imageMatrix taken at placement, before any gesture; getCropResult maps between
     * bitmap and view space through it.
     */
    private Matrix originalImageMatrix;
    private int insetX = 0;
    private int insetY = 0;
    private TransformMatrix imageMatrix;
    private int touchSlop = 90;
    /**
     * Used and cleared at the next matrix rebuild in onDraw; only its savedImageMatrix and
     * imageMatrix are read.
     */
    private CropSaveState pendingCropSave;
    private Context context;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private void resetMatrices() {
        imageMatrix = null;
        cropMatrix = null;
        invalidate();
    }

    /**
     * Averages the first two pointers, e.g. (100,200) and (300,400) give (200,300).
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private float angleBetween(MotionEvent event) {
        return GeometryUtils.angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }

    private float distanceBetween(MotionEvent event) {
        return GeometryUtils.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }

    /**
     * The bitmap must be non-null. Placement waits for the next onDraw, which sizes it against the
     * view's current width and height.
     */
    public void setImage(Bitmap bitmap, Rect startCropRect, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;

        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        cropModel = new CropModel(bounds, startCropRect, rotation);
        needsInit = true;
        CropView.this.invalidate();
    }

    public void initPaints() {
        float scale = context.getResources().getDisplayMetrics().density;
        insetX = 0;
        insetY = 0;
        // Scales 45dp to pixels and rounds, e.g. density 2 gives 45*2+0.5=90.5, which truncates to
        // 90.
        touchSlop = (int) (45 * scale + 0.5);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        fillPaint = new Paint();
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(AppUtils.dpToPx(2));
    }

    /**
     * Needs a prior setImage, since cropModel is null until then.
     */
    public RectF getCropRect() {
        return cropModel.getCropRect();
    }

    /**
     * Uses only the scale (indices 0 and 4) and translation (2 and 5) entries of cropMatrix. With
     * scale 2 and translate 10, a crop left of 5 becomes 20. Returns null until the first
     * successful draw.
     */
    public RectF getCropRectAbsolutePosition() {
        if (cropMatrix == null) {
            return null;
        }
        float left, top, right, bottom;
        float[] values = new float[9];
        cropMatrix.getValues(values);
        float scaleX = values[0];
        float scaleY = values[4];
        float translateX = values[2];
        float translateY = values[5];

        RectF cropRect = cropModel.getCropRect();
        left = cropRect.left * scaleX + translateX;
        top = cropRect.top * scaleY + translateY;
        right = left + (cropRect.right - cropRect.left) * scaleX;
        bottom = top + (cropRect.bottom - cropRect.top) * scaleY;

        return new RectF(left, top, right, bottom);
    }

    /**
     * Maps the frame into the image's pre-gesture position, then through the inverse of
     * originalImageMatrix into bitmap space. gestureMatrix is non-null here because it is created
     * in the same step as originalImageMatrix.
     */
    public CropResult getCropResult() {
        // Null until the first successful draw has placed the image.
        if (cropModel == null || originalImageMatrix == null) {
            return null;
        }

        CropResult result = new CropResult();
        RectF imageRect = cropModel.getImageRect();

        // Get the image bounds position on the view
        RectF transformedImageRect = new RectF();
        originalImageMatrix.mapRect(transformedImageRect, imageRect);

        // Get the crop position on the view
        RectF transformedCropRect = new RectF();
        RectF selectedCropRect = cropModel.getCropRect();
        Matrix cropRectMatrix = new Matrix();
        cropRectMatrix.reset();
        // preConcat makes the combined matrix apply cropMatrix first and then the inverse gesture.
        // The frame's view position thus comes out relative to the image as it lay before any pan,
        // scale or rotation.
        if (!gestureMatrix.invert(cropRectMatrix)) {
            // Unable to get the result
            return null;
        }
        cropRectMatrix.preConcat(cropMatrix);
        cropRectMatrix.mapRect(transformedCropRect, selectedCropRect);

        // Takes the axis-aligned bounds of the four mapped corners, since a rotation gesture turns
        // the mapped frame into a tilted quad.
        float[] cropPoints = CropMatrixUtils.toPoints(CropMatrixUtils.boundsOf(CropMatrixUtils.toPoints(transformedCropRect)));
        // Get the image bounds matching the crop position
        Matrix imageMatrixInverse = new Matrix();

        CropMatrixUtils.setRectFromPoints(transformedImageRect, cropPoints);

        RectF bounds = CropMatrixUtils.boundsOf(cropPoints);
        if (bounds.width() == 0 || bounds.height() == 0) {
            // No cropping
            return null;
        }

        imageMatrixInverse.reset();
        if (!originalImageMatrix.invert(imageMatrixInverse)) {
            // Unable to get the result
            return null;
        }

        RectF mappedRect = new RectF();
        // Bounds in view space become bitmap coordinates, which is the region to cut from the
        // source.
        imageMatrixInverse.mapRect(mappedRect, bounds);

        RectF absoluteRect = new RectF();
        cropMatrix.mapRect(absoluteRect, selectedCropRect);

        // cropRect is filled with the model's image rect, and imageMatrix refers to the live
        // matrix that later gestures keep changing.
        result.cropRect = imageRect;
        result.mappedRect = mappedRect;
        result.imageMatrix = imageMatrix;
        result.absoluteRect = absoluteRect;

        return result;
    }

    /**
     * Stores references, not copies, so later gestures change the returned state. Matrices are
     * null before the first draw.
     */
    public CropSaveState getCropSave() {
        CropSaveState params = new CropSaveState();
        params.savedImageMatrix = savedImageMatrix;
        params.imageMatrix = imageMatrix;
        params.cropMatrix = cropMatrix;
        return params;
    }

    public RectF getImageRect() {
        return cropModel.getImageRect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap == null || cropModel == null) {
            return;
        }

        // Clearing the matrices forces the rebuild below for the new image.
        if (needsInit) {
            needsInit = false;
            resetMatrices();
        }

        // A size change refreshes only viewRect and insetRect; matrices built earlier keep their
        // placement until the next setImage.
        if (viewRect == null || (viewRect.width() != getWidth() || viewRect.height() != getHeight())) {
            viewRect = new RectF(0, 0, getWidth(), getHeight());

            insetRect = new RectF(0, 0, getWidth(), getHeight());
            insetRect.inset(insetX, insetY);
        }

        if (imageMatrix == null || cropMatrix == null) {
            this.cropRectView = (cropRectView == null ? new RectF() : cropRectView);
            // Copies the model's crop rect, still in model coordinates, into the reused
            // cropRectView.
            this.cropModel.getCropRectTo(this.cropRectView);

            this.cropMatrix = new TransformMatrix();
            this.cropMatrix.reset();
            // On failure cropMatrix stays null, so nothing is drawn, touches are ignored and the
            // next draw retries.
            if (!CropMatrixUtils.computeCropMatrix(this.cropMatrix, this.cropRectView, insetRect)) {
                Debug.w("CropView failed to get crop matrix");
                this.cropMatrix = null;
                return;
            }

            if (pendingCropSave != null) {
                savedImageMatrix = pendingCropSave.savedImageMatrix;
                imageMatrix = pendingCropSave.imageMatrix;
                pendingCropSave = null;
            } else {
                imageMatrix = new TransformMatrix();
                imageMatrix.reset();
                // cropRectView is still in model coordinates here; it is mapped to view space only
                // after this call.
                if (!CropMatrixUtils.computeImageMatrix(imageMatrix, cropRectView, cropMatrix, cropModel.getImageRect(), insetRect, rotation)) {
                    Debug.w("CropView failed to get image matrix");
                    imageMatrix = null;
                    return;
                }
            }

            originalImageMatrix = new Matrix(imageMatrix);

            // From here on cropRectView holds the frame in view pixels, which the overlay and
            // border use.
            cropMatrix.mapRect(this.cropRectView);
            gestureMatrix = new Matrix();
        }

        // Image first, then the fill outside the frame, then the border on top.
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);

        //Fill remaining area with color
        CropDrawer.drawOverlay(canvas, fillPaint, cropRectView, viewRect);

        //Draw crop rectangle border
        CropDrawer.drawBorder(canvas, borderPaint, cropRectView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored until a draw has built both matrices.
        if (imageMatrix == null || cropMatrix == null) {
            return true;
        }

        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                touchX = event.getX();
                touchY = event.getY();
                savedImageMatrix.set(imageMatrix);
                savedGestureMatrix.set(gestureMatrix);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = 2;

                savedImageMatrix.set(imageMatrix);
                savedGestureMatrix.set(gestureMatrix);

                // These start values make each move measure scale and angle relative to the moment
                // the second finger landed.
                startDistance = distanceBetween(event);
                startAngle = angleBetween(event);

                midPoint(midPoint, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 2) {
                    imageMatrix.set(savedImageMatrix);
                    // The image matrix and gestureMatrix always receive the same scale,
                    // rotation and translation, so the crop result can undo the gesture by
                    // inverting gestureMatrix.
                    gestureMatrix.set(savedGestureMatrix);

                    float degrees = angleBetween(event) - startAngle;
                    float distance = distanceBetween(event);

                    // Example: fingers that started 100px apart and are now 150px apart give a
                    // scale of 1.5 about the midpoint fixed at pointer-down.
                    float scale = distance / startDistance;

                    imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

                    gestureMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

                    imageMatrix.postRotate(degrees % 360, midPoint.x, midPoint.y);
                    gestureMatrix.postRotate(degrees % 360, midPoint.x, midPoint.y);

                    CropView.this.invalidate();
                } else if (touchMode == 1) {
                    // Pans by the total offset from the first touch, applied to the snapshot taken
                    // then.
                    imageMatrix.set(savedImageMatrix);
                    gestureMatrix.set(savedGestureMatrix);
                    imageMatrix.postTranslate(event.getX() - touchX, event.getY() - touchY);
                    gestureMatrix.postTranslate(event.getX() - touchX, event.getY() - touchY);
                    invalidate();
                }
                break;
            // Lifting any finger ends the gesture. The remaining finger does not pan until another
            // finger goes down.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = 0;
                break;
        }

        return true;
    }

    /**
     * Has no effect until the matrices are rebuilt, i.e. on the first draw or after setImage.
     */
    public void setCropSave(CropSaveState params) {
        pendingCropSave = params;
    }

    /**
     * All fields stay null unless getCropResult fills them. mappedRect is in bitmap pixels, and
     * absoluteRect is the frame in view pixels.
     */
    public static class CropResult {
        public RectF cropRect;
        public RectF mappedRect;
        public Matrix imageMatrix;
        public RectF absoluteRect;
    }
}
