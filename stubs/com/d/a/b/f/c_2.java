// Stand-in name for Universal Image Loader 1.9.5's SimpleImageLoadingListener: hands on to it; a() is onLoadingComplete.
package com.d.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class c_2 extends SimpleImageLoadingListener {

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(imageUri, view, loadedImage);
    }

    /** onLoadingComplete(imageUri, view, loadedImage) */
    public void a(String imageUri, View view, Bitmap loadedImage) {
    }
}
