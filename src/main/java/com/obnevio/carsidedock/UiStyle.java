/*
 * The dark palette and the rounded card and button backgrounds that the settings screens share.
 * Text colours stay light on the cards; the primary button is blue with dark text, plain buttons
 * grey with light text, and a pressed button darkens.
 */
package com.obnevio.carsidedock;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;

final class UiStyle {
    static final int BG=Color.rgb(22,25,30), TEXT=Color.rgb(236,240,245), MUTED=Color.rgb(150,158,170), BLUE=Color.rgb(75,190,255);
    private UiStyle() {}
    static void card(View v){v.setBackground(round(Color.rgb(40,44,50)));}
    static void button(Button b,boolean primary){StateListDrawable s=new StateListDrawable();s.addState(new int[]{android.R.attr.state_pressed},round(primary?Color.rgb(40,140,200):Color.rgb(45,50,58)));s.addState(new int[0],round(primary?BLUE:Color.rgb(66,72,82)));b.setBackground(s);b.setTextColor(primary?BG:TEXT);b.setAllCaps(false);}
    private static GradientDrawable round(int color){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(10*Resources.getSystem().getDisplayMetrics().density);return g;}
}
