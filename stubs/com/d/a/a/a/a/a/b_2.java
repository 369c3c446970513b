// Stand-in name for Universal Image Loader 1.9.5's LruDiskCache: is it.
package com.d.a.a.a.a.a;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;

import java.io.File;
import java.io.IOException;

public class b_2 extends LruDiskCache {

    public b_2(File cacheDir, com.d.a.a.a.b.c_2 fileNameGenerator, long cacheMaxSize) throws IOException {
        super(cacheDir, fileNameGenerator, cacheMaxSize);
    }
}
