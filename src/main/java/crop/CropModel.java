package crop;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The crop in its own coordinates: the crop rect starts at the origin, and the image rect is the
 * picture's bounds placed relative to it. The rotation is applied by the image matrix
 * (CropMatrixUtils.computeImageMatrix), so both rects are unrotated.
 */
public class CropModel {

    private final RectF cropRect;
    private final RectF imageRect;

    public CropModel(RectF imageBounds, Rect startCrop, int rotation) {
        cropRect = new RectF(0, 0, startCrop.width(), startCrop.height());
        imageRect = new RectF(imageBounds);
        imageRect.offset(-startCrop.left, -startCrop.top);
    }

    public RectF getCropRect() {
        return new RectF(cropRect);
    }

    public void getCropRectTo(RectF out) {
        out.set(cropRect);
    }

    public RectF getImageRect() {
        return new RectF(imageRect);
    }

}
