/*
 * Static bitmap helpers that write a bitmap to a file, clip a bitmap to rounded corners, and
 * decode a file into a fixed-size thumbnail, subsampling to keep memory low.
 */
package com.mirilio.fj.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtils {

    /** 把图片按给定质量保存到文件(png 后缀存 PNG,其余存 JPEG) */
    public static void saveImageToSD(String filePath, Bitmap bitmap, int quality) throws IOException {
        // The suffix check ignores case, so "a.PNG" is also saved as PNG; for PNG the quality
        // argument has no effect.
        Bitmap.CompressFormat format = filePath.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream fos = new FileOutputStream(filePath);
        try {
            bitmap.compress(format, quality, fos);
            fos.flush();
        } finally {
            // Closed in finally so the file handle is released even when compress or flush throws.
            fos.close();
        }
    }

    /** 圆角图片 */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Draws the rounded shape first, onto the transparent output, to serve as a mask.
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        // SRC_IN keeps bitmap pixels only where the mask was drawn, so the corners outside the
        // rounded rectangle stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** 按宽高取缩略图,读取失败返回 null */
    public static Bitmap loadImgThumbnail(String filePath, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only width and height and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        int sample = 1;
        // Doubles the sample size while the image, halved once more, would still be at least w by
        // h. For example, a 4000x3000 file with w and h of 200 goes to 2, 4, then 8, and stops at
        // 8 because 3000/16 is 187; the decode is then about 500x375.
        while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
        if (bitmap == null) {
            return null;
        }
        // Crops and scales the decoded image to exactly w by h, recycling the intermediate bitmap.
        return ThumbnailUtils.extractThumbnail(bitmap, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
