/*
 * Keeps widget images in a disk cache and shapes them into rounded bitmaps. prefetch downloads
 * each allowed URL into a file named from the URL hash, refreshes the modification time on a hit,
 * and then prune trims the directory to the 48 most recently written or touched files. load reads
 * only from that cache and never uses the network, so an image appears only after an earlier
 * prefetch. cropRound and avatarStack then turn the decoded bitmaps into the shapes the widget
 * layouts draw.
 */
package cn.alnolio.wave.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

// 挂件图片下载与磁盘缓存(圆角裁切)。缓存文件名为 url 的 SHA-1;超过 MAX_FILES 时删除最旧的文件。
final class WidgetImages {
    /**
     * Cap for a single downloaded image, separate from WidgetApi's response cap.
     */
    private static final int MAX_BYTES = 3 * 1024 * 1024;
    private static final int MAX_FILES = 48;

    private WidgetImages() {}

    private static File dir(final Context c) {
        File d = new File(c.getCacheDir(), "wave-widget-img");
        // The directory is created on demand; the result of mkdirs is not checked, so later file
        // operations simply fail one by one.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File fileFor(final Context c, final String url) {
        try {
            // The hex SHA-1 of the UTF-8 URL is 40 characters, so a given URL always maps to the
            // same file.
            byte[] h = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : h) sb.append(String.format("%02x", x));
            return new File(dir(c), sb + ".img");
        } catch (Exception e) {
            // If hashing fails, the name falls back to the hex of String.hashCode, which different
            // URLs can share.
            return new File(dir(c), Integer.toHexString(url.hashCode()) + ".img");
        }
    }

    // 从缓存解码图片,按 minPx 选取 inSampleSize 以降低内存占用;未缓存时返回 null。
    public static Bitmap load(final Context c, final String url, int minPx) {
        if (url == null) return null;
        File f = fileFor(c, url);
        if (!f.exists()) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        // This is a bounds-only decode; a zero or negative size means the file cannot be decoded
        // as an image.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= minPx) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), o2);
    }

    // 下载未缓存的图片(仅 https 或通过 acceptableBaseUrl 的地址),已缓存的更新修改时间,最后清理旧文件。
    public static void prefetch(final Context c, final List<String> urls) {
        for (String u : urls) {
            if (u == null) continue;
            // A URL that is not https is kept only if acceptableBaseUrl accepts it.
            if (!u.startsWith("https://") && !WidgetStore.acceptableBaseUrl(c, u)) continue;
            File f = fileFor(c, u);
            // An empty file counts as missing and is downloaded again.
            if (f.exists() && f.length() > 0) {
                f.setLastModified(System.currentTimeMillis()); // LRU touch
                continue;
            }
            download(u, f);
        }
        // prune runs even when nothing was downloaded.
        prune(c);
    }

    // 先写入 .part 临时文件,完成后再重命名为目标文件。
    private static void download(final String u, final File dest) {
        HttpURLConnection conn = null;
        File tmp = new File(dest.getPath() + ".part");
        try {
            conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            // Any status other than 200 leaves neither a temp file nor a target file.
            if (conn.getResponseCode() != 200) return;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384];
                int n;
                int total = 0;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    // total is checked before writing, so the .part file never exceeds MAX_BYTES;
                    // the catch then deletes it.
                    if (total > MAX_BYTES) throw new IOException("TOO_LARGE");
                    out.write(buf, 0, n);
                }
            }
            // The target appears only once the whole body is written, so load never reads a
            // half-written file.
            if (!tmp.renameTo(dest)) tmp.delete();
        } catch (Exception e) {
            tmp.delete();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void prune(final Context c) {
        File[] list = dir(c).listFiles();
        if (list == null || list.length <= MAX_FILES) return;
        // Sorting by oldest modification time first deletes the least recently written or touched
        // files; with 50 files, the 2 oldest go.
        java.util.Arrays.sort(list, java.util.Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < list.length - MAX_FILES; i++) list[i].delete();
    }

    // 按 CENTER_CROP 缩放裁切为 w×h 的圆角位图;topOnly 时只保留上方两个圆角。
    public static Bitmap cropRound(final Bitmap src, final int w, final int h, final float rad, final boolean topOnly) {
        if (src == null || w <= 0 || h <= 0) return null;
        // Taking the larger ratio makes the scaled image cover w×h. A 200×100 source into 50×50
        // uses scale 0.5, giving 100×50 shifted by -25 horizontally, so the middle 50 columns
        // remain.
        float scale = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
        float sw = src.getWidth() * scale, sh = src.getHeight() * scale;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((w - sw) / 2f, (h - sh) / 2f);
        shader.setLocalMatrix(m);
        p.setShader(shader);
        // The radii are x/y pairs for each corner, clockwise from top-left.
        float[] radii = topOnly
                ? new float[] { rad, rad, rad, rad, 0, 0, 0, 0 } // tl tr br bl
                : new float[] { rad, rad, rad, rad, rad, rad, rad, rad };
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CW);
        cv.drawPath(path, p);
        return out;
    }

    // 把前最多 3 个头像叠放成一张位图,每个头像外有 ringColor 色环,缺图的位置画灰色占位;
    // 全部缺失时返回 null。
    public static Bitmap avatarStack(final Context c, final List<String> urls, final int size,
                              final int overlap, final int ring, final int ringColor) {
        int n = Math.min(urls.size(), 3);
        Bitmap[] drawn = new Bitmap[n];
        int ok = 0;
        for (int i = 0; i < n; i++) {
            // Decoding at twice the target size keeps detail when cropRound scales the image down.
            Bitmap b = load(c, urls.get(i), size * 2);
            drawn[i] = b;
            if (b != null) ok++;
        }
        if (ok == 0) return null;
        int step = size - overlap;
        // step is the horizontal advance between avatars. With size 40, overlap 12 and n 3, step
        // is 28 and the width is 28×2+40 = 96.
        int w = step * (n - 1) + size;
        Bitmap out = Bitmap.createBitmap(w, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(ringColor);
        Paint placeholder = new Paint(Paint.ANTI_ALIAS_FLAG);
        placeholder.setColor(Color.parseColor("#8C8C88"));
        for (int i = 0; i < n; i++) {
            float cx = i * step + size / 2f;
            float cy = size / 2f;
            float r = size / 2f;
            cv.drawCircle(cx, cy, r, ringPaint); // 外环
            // inner is the radius left inside the ring; the photo or placeholder is drawn within
            // it, so the ring shows as a border.
            float inner = r - ring;
            Bitmap b = drawn[i];
            if (b == null) {
                cv.drawCircle(cx, cy, r - ring, placeholder);
                continue;
            }
            int px = (int) (inner * 2);
            Bitmap round = cropRound(b, px, px, inner, false);
            if (round != null) cv.drawBitmap(round, cx - inner, cy - inner, null);
        }
        return out;
    }

    /**
     * Deletes every file in the cache directory, including leftover .part files.
     */
    public static void clear(final Context c) {
        File[] list = dir(c).listFiles();
        if (list != null) for (File f : list) f.delete();
    }
}
