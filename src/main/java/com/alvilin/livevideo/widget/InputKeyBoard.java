/*
 * A keyboard layout whose key views are found through a shared table that maps hardware key codes
 * to view ids. Callers attach one click listener to all keys, and then pass incoming key codes to
 * move focus to the matching key or to read its label. Every lookup goes through findViewById, so
 * a key only works once its view is inflated under this layout.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.livevideo.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * On-screen keyboard whose key views are looked up by hardware key code.
 *
 */
public class InputKeyBoard extends ScaleLayoutParamsLinearLayout {

    /**
     * Filled once by the static block and shared by all instances. It holds 38 entries: letters
     * A–Z, digits 0–9, DEL mapped to the del view, and KEYCODE_UNKNOWN mapped to the clear view.
     */
    private static final HashMap<Integer, Integer> KEYCODE_MAP =
            new HashMap<Integer, Integer>();

    public InputKeyBoard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InputKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputKeyBoard(Context context) {
        super(context);
    }

    /**
     * Ids with no matching child view are skipped, so a layout may leave out keys. Calling this
     * again replaces the listener on each key view.
     */
    public void setClicklistenerForKeybordView(View.OnClickListener listener) {
        Collection<Integer> values = KEYCODE_MAP.values();
        Iterator<Integer> iterator = values.iterator();
        View view = null;
        while (iterator.hasNext()) {
            view = findViewById(iterator.next());
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * Also moves focus to the key view. Returns null when the code is unmapped, the view is
     * missing or is not a TextView, or its text is a CharSequence other than String, such as
     * styled text.
     */
    public String getStringByKeyCode(int keyCode) {
        String rst = null;
        if (KEYCODE_MAP.containsKey(keyCode)) {
            View v = findViewById(KEYCODE_MAP.get(keyCode));
            if (v instanceof TextView) {
                v.requestFocus();
                CharSequence cs = ((TextView)v).getText();
                if (cs instanceof String) {
                    rst = (String)cs;
                }
            }
        }
        return rst;
    }

    /**
     * Focus only; unmapped codes and missing views are ignored.
     */
    public void onKeyPressed(int keyCode) {
        if (KEYCODE_MAP.containsKey(keyCode)) {
            View v = findViewById(KEYCODE_MAP.get(keyCode));
            if (v != null) {
                v.requestFocus();
            }
        }
    }

    static {
        KEYCODE_MAP.put(KeyEvent.KEYCODE_A, R.id.a);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_B, R.id.b);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_C, R.id.c);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_D, R.id.d);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_E, R.id.e);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_F, R.id.f);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_G, R.id.g);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_H, R.id.h);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_I, R.id.i);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_J, R.id.j);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_K, R.id.k);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_L, R.id.l);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_M, R.id.m);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_N, R.id.n);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_O, R.id.o);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_P, R.id.p);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_Q, R.id.q);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_R, R.id.r);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_S, R.id.s);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_T, R.id.t);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_U, R.id.u);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_V, R.id.v);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_W, R.id.w);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_X, R.id.x);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_Y, R.id.y);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_Z, R.id.z);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_1, R.id.num_1);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_2, R.id.num_2);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_3, R.id.num_3);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_4, R.id.num_4);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_5, R.id.num_5);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_6, R.id.num_6);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_7, R.id.num_7);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_8, R.id.num_8);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_9, R.id.num_9);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_0, R.id.num_0);
        KEYCODE_MAP.put(KeyEvent.KEYCODE_DEL, R.id.del);
        // KEYCODE_UNKNOWN serves here only as the key under which the clear view's id is stored.
        KEYCODE_MAP.put(KeyEvent.KEYCODE_UNKNOWN, R.id.clear);
    }
}
