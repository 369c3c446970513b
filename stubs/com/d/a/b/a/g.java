// Stand-in name for Universal Image Loader 1.9.5's QueueProcessingType (e_2.a_2 maps it on).
package com.d.a.b.a;

public enum g {
    FIFO, LIFO
}
