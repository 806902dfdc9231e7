package crop;

import android.graphics.Matrix;
import android.graphics.RectF;

public abstract class CropMatrixUtils {

    /**
     * The four corners, clockwise from the top left, as x, y pairs.
     */
    public static float[] toPoints(RectF rect) {
        return new float[]{rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
    }

    public static RectF boundsOf(float[] points) {
        RectF bounds = new RectF(points[0], points[1], points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            bounds.union(points[i], points[i + 1]);
        }
        return bounds;
    }

    public static void setRectFromPoints(RectF rect, float[] points) {
        rect.set(boundsOf(points));
    }

    /**
     * Scales the crop rect to the largest size that fits in the inset rect, centred in it. False
     * when either rect is empty, for example before the view is laid out.
     */
    public static boolean computeCropMatrix(Matrix cropMatrix, RectF cropRect, RectF insetRect) {
        if (cropRect.isEmpty() || insetRect.isEmpty()) {
            return false;
        }
        float scale = Math.min(insetRect.width() / cropRect.width(), insetRect.height() / cropRect.height());
        cropMatrix.setScale(scale, scale);
        cropMatrix.postTranslate(insetRect.centerX() - cropRect.centerX() * scale, insetRect.centerY() - cropRect.centerY() * scale);
        return true;
    }

    /**
     * Places the picture (its pixels at imageRect in crop coordinates), turned by rotation degrees
     * about the crop's centre, so that its crop region falls on the crop rect that cropMatrix puts
     * on screen. False when the image or the inset rect is empty.
     */
    public static boolean computeImageMatrix(Matrix imageMatrix, RectF cropRect, Matrix cropMatrix, RectF imageRect, RectF insetRect, int rotation) {
        if (imageRect.isEmpty() || insetRect.isEmpty()) {
            return false;
        }
        imageMatrix.setTranslate(imageRect.left, imageRect.top);
        imageMatrix.postRotate(rotation, cropRect.centerX(), cropRect.centerY());
        imageMatrix.postConcat(cropMatrix);
        return true;
    }

}
