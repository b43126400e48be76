/*
 * Holds a static helper that crops a bitmap to a centred circle. It first draws an opaque circle
 * on a blank ARGB canvas, then draws the source over it in SRC_IN mode.
 */
package org.jalmeno.yar.walkydoggy.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Picture helpers for the walk screen.
 */
public class ImageUtil {

    /**
     * Cuts the middle of the picture to a circle whose diameter is its shorter side. The result is
     * a new square bitmap, transparent outside the circle.
     */
    public static Bitmap createCircledBitmap(Bitmap bitmap) {
        int diameter = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap circled = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circled);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only the circle's alpha matters here, because SRC_IN keeps source pixels only where the
        // destination is already covered.
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
        // Keeps the picture only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centres the square crop on the longer side. A 400 by 300 picture gives diameter 300,
        // left 50 and top 0, so source columns 50 to 350 are used.
        int left = (bitmap.getWidth() - diameter) / 2;
        int top = (bitmap.getHeight() - diameter) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + diameter, top + diameter),
                new Rect(0, 0, diameter, diameter), paint);
        return circled;
    }
}
