package crop;

public abstract class GeometryUtils {

    /**
     * The direction from the first pointer to the second, in degrees.
     */
    public static float angle(float x0, float y0, float x1, float y1) {
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }

    public static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

}
