// Stand-in name for Picasso 2.5.2 (and its RequestCreator as t.Creator): hands on to it.
package com.e.b;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class t {

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    /** Picasso.with(context) */
    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /** load(resourceId) */
    public Creator a(int resourceId) {
        return new Creator(picasso.load(resourceId));
    }

    public static class Creator {
        private final RequestCreator creator;

        Creator(RequestCreator creator) {
            this.creator = creator;
        }

        /** into(imageView) */
        public void a(ImageView target) {
            creator.into(target);
        }
    }
}
