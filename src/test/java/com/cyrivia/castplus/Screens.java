/*
 * Draws an already laid-out view into an ARGB bitmap of its size and saves it as PNG, so the view
 * needs nonzero width and height, because createBitmap rejects zero sizes.
 */
package com.cyrivia.castplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Software-renders a view hierarchy (Robolectric NATIVE graphics) and writes a PNG. */
final class Screens {
    private Screens() {}

    static void writePng(View root, File file) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // getParentFile() returns null for a bare file name, so the file must have a directory
        // part. The result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("compress failed");
        }
    }
}
