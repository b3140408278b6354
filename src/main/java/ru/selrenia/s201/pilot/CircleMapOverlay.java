/*
 * A map overlay that draws a circle around one geo point, with size and fade following the
 * progress field. At progress p the radius is max_radius*p and the paint alpha is (1-p)*255, so
 * 0.25 gives alpha 191 and 1 fades it out. The progress value is read only inside draw.
 */
package ru.selrenia.s201.pilot;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class CircleMapOverlay extends Overlay {
    private final GeoPoint pos;
    private final float max_radius;
    private final RadialGradient radialGradient;
    private final Paint paint;
    private Point screen_pos;
    float progress = 0;
    long animationStartTime = 0;

    public CircleMapOverlay(GeoPoint pos, float max_radius)
    {
        this.pos = pos;
        this.max_radius = max_radius;

        final float[] stops = { 0f, 0.7f, 0.98f, 1f };
        // Alpha is zero at every stop except 0.98, so only a thin ring just inside the edge is
        // visible.
        final int[] colors = { 0x00000000, 0x0086B543, 0xFF86B543, 0x0086B543 };
        radialGradient = new RadialGradient(0f, 0f, max_radius, colors, stops, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setShader(radialGradient);
    }

    @Override
    public BoundingBox getBounds() {
        return super.getBounds();
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        // The geo point is converted to screen pixels on every draw, because panning or zooming
        // moves it; screen_pos is passed back in as the output point.
        screen_pos = projection.toPixels(pos, screen_pos);

        Matrix matrix = new Matrix();
        radialGradient.getLocalMatrix(matrix);
        float ratio = progress;
        // Scaling the gradient by progress keeps its ring at the drawn circle's edge: with
        // max_radius 200 and progress 0.5, both end at 100 px.
        matrix.setScale(ratio, ratio);
        matrix.postTranslate(screen_pos.x, screen_pos.y);
        radialGradient.setLocalMatrix(matrix);
        paint.setAlpha((int)((1.0f - progress) * 255));

        canvas.drawCircle(screen_pos.x, screen_pos.y, max_radius * progress, paint);

        super.draw(canvas, projection);
    }
}
