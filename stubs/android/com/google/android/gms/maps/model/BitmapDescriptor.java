package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * Stand-in for the Google Play services app's maps: BitmapDescriptor, a marker's icon: a bitmap, a drawable
 * resource, or the default marker drawn as a small dot of the given hue.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resource;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resource, float hue) {
        this.bitmap = bitmap;
        this.resource = resource;
        this.hue = hue;
    }

    void applyTo(ImageView view) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (resource != 0) {
            view.setImageResource(resource);
        } else {
            float density = view.getResources().getDisplayMetrics().density;
            // A 14 dp dot stands in for the real pin, so the default anchor (0.5, 1) puts the
            // position at the dot's bottom edge, not a pin's tip.
            int size = Math.round(14 * density);
            float radius = size / 2f;
            Bitmap dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dot);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(radius, radius, radius, paint);
            paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
            canvas.drawCircle(radius, radius, radius - 2 * density, paint);
            view.setImageBitmap(dot);
        }
    }
}
