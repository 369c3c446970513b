// Stand-in name for Universal Image Loader 1.9.5's WeakMemoryCache: is it.
package com.d.a.a.b.a;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

public class c_2 extends WeakMemoryCache {
}
