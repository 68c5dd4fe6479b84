// Stand-in for Google Maps' MapView: a view holding one in-memory GoogleMap that draws a plain
// background with the map's lines and markers; the real map is drawn by the Google Play services
// app, which Robolectric lacks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final int BACKGROUND = Color.rgb(232, 228, 220);

    // Callbacks are answered on the main looper; onDestroy drops the ones not yet answered.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;
    private boolean resumed;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Creates the map; callbacks asked for before are answered now. */
    public void onCreate(Bundle savedInstanceState) {
        if (map != null) return;
        map = new GoogleMap(this);
        for (OnMapReadyCallback callback : waiting) getMapAsync(callback);
        waiting.clear();
    }

    /** The map is drawn while resumed. */
    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void onDestroy() {
        resumed = false;
        map = null;
        waiting.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /** Nothing is cached that could be freed. */
    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
            return;
        }
        final GoogleMap ready = map;
        handler.post(() -> callback.onMapReady(ready));
    }

    // For the map's own callbacks, so that onDestroy drops them too.
    void postToMain(Runnable action) {
        handler.post(action);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (map != null && width > 0 && height > 0) map.mapLoaded();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only a plain background is painted, with no map tiles, unlike a Google Maps MapView;
        // lines and markers are drawn on it, but only once onCreate has made the map and onResume
        // has run.
        canvas.drawColor(BACKGROUND);
        if (map == null || !resumed) return;
        float density = getResources().getDisplayMetrics().density;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : map.getPolylines()) {
            List<LatLng> points = polyline.getPoints();
            if (polyline.isGeodesic()) points = greatCircles(points);
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF p = map.toScreen(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // Each marker is drawn as a red dot centred on its position, so its icon and anchor are
        // ignored here, whereas a Google Maps MapView draws the marker's icon, a pin by default,
        // placed by its anchor.
        for (Marker marker : map.getMarkers()) {
            PointF p = map.toScreen(marker.getPosition());
            paint.setColor(Color.RED);
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }

        Marker open = map.getInfoWindowMarker();
        if (open != null) {
            PointF p = map.toScreen(open.getPosition());
            paint.setTextSize(14 * density);
            float textWidth = paint.measureText(open.getTitle());
            float pad = 6 * density;
            float bottom = p.y - 10 * density;
            float top = bottom - paint.getTextSize() - 2 * pad;
            paint.setColor(Color.WHITE);
            canvas.drawRect(p.x - textWidth / 2 - pad, top, p.x + textWidth / 2 + pad, bottom, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(open.getTitle(), p.x - textWidth / 2, bottom - pad - paint.descent(), paint);
        }
    }

    // Points every few degrees along the great circle between each pair of points.
    private static List<LatLng> greatCircles(List<LatLng> points) {
        List<LatLng> result = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                double[] a = unitVector(points.get(i - 1));
                double[] b = unitVector(points.get(i));
                double angle = Math.acos(Math.max(-1, Math.min(1, a[0] * b[0] + a[1] * b[1] + a[2] * b[2])));
                int steps = (int) Math.ceil(Math.toDegrees(angle) / 2);
                for (int s = 1; s < steps; s++) {
                    double f = (double) s / steps;
                    double wa = Math.sin((1 - f) * angle) / Math.sin(angle);
                    double wb = Math.sin(f * angle) / Math.sin(angle);
                    double x = wa * a[0] + wb * b[0];
                    double y = wa * a[1] + wb * b[1];
                    double z = wa * a[2] + wb * b[2];
                    result.add(new LatLng(Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x))));
                }
            }
            result.add(points.get(i));
        }
        return result;
    }

    private static double[] unitVector(LatLng point) {
        double lat = Math.toRadians(point.latitude);
        double lon = Math.toRadians(point.longitude);
        return new double[] {Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)};
    }
}
