// Stand-in name for Universal Image Loader 1.9.5's ImageLoader: hands on to it.
package com.d.a.b;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {

    private static final d_2 INSTANCE = new d_2();

    private final ImageLoader loader = ImageLoader.getInstance();

    private d_2() {
    }

    /** ImageLoader.getInstance() */
    public static d_2 a() {
        return INSTANCE;
    }

    /** isInited() */
    public boolean b() {
        return loader.isInited();
    }

    /** init(configuration) */
    public void a(e_2 configuration) {
        loader.init(configuration.configuration);
    }

    /** displayImage(uri, imageView) */
    public void a(String uri, ImageView imageView) {
        loader.displayImage(toUri(uri), imageView);
    }

    /** loadImageSync(uri) */
    public Bitmap a(String uri) {
        return loader.loadImageSync(toUri(uri));
    }

    /** loadImage(uri, listener) */
    public void a(String uri, com.d.a.b.f.c_2 listener) {
        loader.loadImage(toUri(uri), listener);
    }

    /** The callers pass plain file paths too; the loader takes them as file:// URIs. */
    private static String toUri(String uri) {
        if (uri != null && uri.startsWith("/")) {
            return "file://" + uri;
        }
        return uri;
    }
}
