/*
 * Static drawing steps for a crop screen: a shade around the crop rect and a border on it.
 */
package crop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public abstract class CropDrawer {

    /**
     * Fills the view outside the crop rect: above, below, then left and right of it.
     */
    public static void drawOverlay(Canvas canvas, Paint paint, RectF cropRect, RectF viewRect) {
        // The top and bottom strips span the full width, while the side strips cover only the
        // crop's height, so no area is painted twice and a translucent paint stays even.
        canvas.drawRect(viewRect.left, viewRect.top, viewRect.right, cropRect.top, paint);
        canvas.drawRect(viewRect.left, cropRect.bottom, viewRect.right, viewRect.bottom, paint);
        canvas.drawRect(viewRect.left, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, viewRect.right, cropRect.bottom, paint);
    }

    public static void drawBorder(Canvas canvas, Paint paint, RectF cropRect) {
        canvas.drawRect(cropRect, paint);
    }

}
