// Stand-in name for Universal Image Loader 1.9.5's ImageLoaderConfiguration (and its Builder as e_2.a_2): hands on to it.
package com.d.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class e_2 {

    final ImageLoaderConfiguration configuration;

    e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    /** ImageLoaderConfiguration.createDefault(context) */
    public static e_2 a(Context context) {
        return new e_2(ImageLoaderConfiguration.createDefault(context));
    }

    /** ImageLoaderConfiguration.Builder */
    public static class a_2 {
        private final ImageLoaderConfiguration.Builder builder;

        public a_2(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        /** threadPriority(priority) */
        public a_2 b(int priority) {
            builder.threadPriority(priority);
            return this;
        }

        /** defaultDisplayImageOptions(options) */
        public a_2 a(c_2 options) {
            builder.defaultDisplayImageOptions(options.options);
            return this;
        }

        /** denyCacheImageMultipleSizesInMemory() */
        public a_2 a() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        /** memoryCache(cache) */
        public a_2 a(com.d.a.a.b.a.c_2 memoryCache) {
            builder.memoryCache(memoryCache);
            return this;
        }

        /** diskCache(cache) */
        public a_2 a(com.d.a.a.a.a.a.b_2 diskCache) {
            builder.diskCache(diskCache);
            return this;
        }

        /** tasksProcessingOrder(type) */
        public a_2 a(com.d.a.b.a.g type) {
            builder.tasksProcessingOrder(type == com.d.a.b.a.g.LIFO
                    ? QueueProcessingType.LIFO : QueueProcessingType.FIFO);
            return this;
        }

        /** threadPoolSize(size) */
        public a_2 a(int threadPoolSize) {
            builder.threadPoolSize(threadPoolSize);
            return this;
        }

        /** build() */
        public e_2 b() {
            return new e_2(builder.build());
        }
    }
}
