/*
 * Builds one of three intro screens in code, choosing it from a page key string: "1" gives the
 * first page, "2" the second, and anything else the third. The key is set directly on the field by
 * newInstance, written to the saved state in onSaveInstanceState and read back in onCreate, so it
 * survives re-creation only through that bundle. Each page stacks an image loaded by Picasso with
 * white centred text in a vertical LinearLayout. Every size is multiplied by getDensityScale. On
 * the third page, the buttons and tapping the image can end the intro by setting a preference flag
 * and finishing the host activity.
 */
package com.calbelix.ioslocker15;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calbelix.ioslocker15.utils.AppLog;

public final class IntroFragment extends Fragment {
    /**
     * A fragment re-created without saved state keeps this default, which matches neither "1" nor
     * "2" and so shows the third page.
     */
    private String content = "???";

    /**
     * The key goes straight into the field rather than into fragment arguments, so only
     * onSaveInstanceState carries it across re-creation.
     */
    public static IntroFragment newInstance(String content) {
        IntroFragment fragment = new IntroFragment();

        fragment.content = content;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key string here must match the one written in onSaveInstanceState exactly, or the
        // default "???" stays in place.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("TestFragment:Content")) {
            content = savedInstanceState.getString("TestFragment:Content");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null key, for example from newInstance(null), makes content.equals throw here.
        if (content.equals("1"))
            return createFirstPage();
        else if (content.equals("2"))
            return createSecondPage();
        else
            return createThirdPage();

    }

    private View createFirstPage() {
        AppLog.info("Screen Density: " + getDensityScale());

        TextView t1 = new TextView(getActivity());
        t1.setGravity(Gravity.CENTER);
        t1.setTextColor(Color.WHITE);
        t1.setText(getString(R.string.intro_msg1a));
        // Since getDensityScale returns 1.0, either branch gives 16 * 1.0 = 16sp.
        if (getResources().getDisplayMetrics().density > 1.0f) {
            t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * getDensityScale());
        } else {
            t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * getDensityScale());
        }


        TextView t2 = new TextView(getActivity());
        t2.setGravity(Gravity.CENTER);
        t2.setTextColor(Color.WHITE);
        t2.setText(getString(R.string.intro_msg1b));
        t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * getDensityScale());
        // Padding values are raw pixels, not scaled by density.
        t2.setPadding(20, 0, 20, 0);

        ImageView iv = new ImageView(getActivity());
        // Picasso loads the drawable in the background and sets it on iv later, so the view can be
        // returned before the image appears.
        Picasso.with(getActivity()).load(R.drawable.intro1).into(iv);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setPadding(20, 0, 20, 0);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layout1 = new LinearLayout(getActivity());
        layout1.setLayoutParams(layoutParam);
        layout1.setGravity(Gravity.CENTER);
        layout1.setOrientation(LinearLayout.VERTICAL);
        // Children stack top to bottom in the order added: image, then the two text lines.
        layout1.addView(iv);
        layout1.addView(t1);
        layout1.addView(t2);

        return layout1;
    }

    /**
     * Same structure as the first page, using the intro_msg2 strings and the intro2 image.
     */
    private View createSecondPage() {
        TextView t1 = new TextView(getActivity());
        t1.setGravity(Gravity.CENTER);
        t1.setTextColor(Color.WHITE);
        t1.setText(getString(R.string.intro_msg2a));
        if (getResources().getDisplayMetrics().density > 1.0f) {
            t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * getDensityScale());
        } else {
            t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * getDensityScale());
        }


        TextView t2 = new TextView(getActivity());
        t2.setGravity(Gravity.CENTER);
        t2.setTextColor(Color.WHITE);
        t2.setText(getString(R.string.intro_msg2b));
        t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * getDensityScale());
        t2.setPadding(20, 0, 20, 0);

        ImageView iv = new ImageView(getActivity());
        Picasso.with(getActivity()).load(R.drawable.intro2).into(iv);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setPadding(20, 0, 20, 0);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layout2 = new LinearLayout(getActivity());
        layout2.setLayoutParams(layoutParam);
        layout2.setGravity(Gravity.CENTER);
        layout2.setOrientation(LinearLayout.VERTICAL);
        layout2.addView(iv);
        layout2.addView(t1);
        layout2.addView(t2);

        return layout2;
    }

    /**
     * The density check has an empty body, so every display gets 1.0 and each size multiplied by
     * it keeps its base value, such as 25 * 1.0 = 25sp.
     */
    public float getDensityScale() {
        if (getResources().getDisplayMetrics().density < 1.0f) {
        }
        return 1.0f;
    }

    /**
     * The third page shows a fixed heading, a message, the image and, on displays with density
     * above 1.0, one more info line.
     */
    private View createThirdPage() {
        TextView btext1 = new TextView(getActivity());
        btext1.setGravity(Gravity.CENTER);
        btext1.setText("My Secret");
        btext1.setTextColor(Color.WHITE);
        btext1.setTypeface(null, Typeface.ITALIC);
        if (getResources().getDisplayMetrics().density > 1.0f) {
            btext1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25 * getDensityScale());
        } else {
            btext1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25 * getDensityScale());
        }

        btext1.setPadding(20, 20, 20, 10);

        TextView t1 = new TextView(getActivity());
        t1.setGravity(Gravity.CENTER);
        t1.setText(getString(R.string.intro_msg3a));
        t1.setTypeface(null, Typeface.ITALIC);
        t1.setTextColor(Color.WHITE);
        t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25 * getDensityScale());
        t1.setPadding(20, 0, 20, 0);

        ImageView iv = new ImageView(getActivity());
        Picasso.with(getActivity()).load(R.drawable.intro3).into(iv);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (getResources().getDisplayMetrics().density > 1.0f) {
            iv.setPadding(20, 0, 20, 0);
        } else {
            iv.setPadding(20, 0, 20, 0);
        }

        Button btnLater = new Button(getActivity());
        btnLater.setText(getString(R.string.later));
        // setHeight and setWidth take pixels, so these come out as 9 px and 180 px at scale 1.0.
        btnLater.setHeight((int) (9 * getDensityScale()));
        btnLater.setWidth((int) (180 * getDensityScale()));
        btnLater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // apply() writes the flag asynchronously; the activity finishes right after, and
                // getActivity() must still return the host at click time.
                App.getPreferences().edit().putBoolean("isintrodone", true).apply();
                getActivity().finish();
            }
        });


        Button btnNow = new Button(getActivity());
        btnNow.setText(getString(R.string.set_now));
        btnNow.setHeight((int) (9 * getDensityScale()));
        btnNow.setWidth((int) (180 * getDensityScale()));
        // This listener is set on the image iv, so tapping the image marks the intro done and
        // closes the activity just as btnLater does.
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.getPreferences().edit().putBoolean("isintrodone", true).apply();
                getActivity().finish();
            }
        });

        TextView info1 = new TextView(getActivity());
        TextView info2 = new TextView(getActivity());
        // info1 and info2 get text and styling only on displays with density above 1.0; otherwise
        // they stay empty TextViews.
        if (getResources().getDisplayMetrics().density > 1.0f) {
            info1.setGravity(Gravity.CENTER);
            info1.setText(getString(R.string.intro_msg3b));
            info1.setTextColor(Color.WHITE);
            info1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * getDensityScale());
            info1.setPadding(20, 0, 20, 10);

            info2.setGravity(Gravity.CENTER);
            info2.setTextColor(Color.WHITE);
            info2.setText(getString(R.string.intro_msg3c));
            info2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * getDensityScale());
            info2.setPadding(20, 0, 20, 20);
        }
//Linear layout for buttons
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A horizontal row holding btnLater then btnNow side by side.
        LinearLayout linear4 = new LinearLayout(getActivity());
        linear4.setLayoutParams(layoutParam);
        linear4.setGravity(Gravity.CENTER);
        linear4.setOrientation(LinearLayout.HORIZONTAL);
        linear4.addView(btnLater);
        linear4.addView(btnNow);


        //Linear layout for screen
        LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layout3 = new LinearLayout(getActivity());
        layout3.setLayoutParams(layoutParam2);
        layout3.setGravity(Gravity.CENTER);
        layout3.setOrientation(LinearLayout.VERTICAL);
        layout3.addView(btext1);
        layout3.addView(t1);
        layout3.addView(iv);
        // Uses the same density test as the block that filled info1, so an empty info1 is never
        // added.
        if (getResources().getDisplayMetrics().density > 1.0f) {
            layout3.addView(info1);
        }


        return layout3;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same key that onCreate checks, so the page choice survives re-creation.
        outState.putString("TestFragment:Content", content);
    }
}
