/*
 * Builds a four-tab bottom bar of icon-and-label items and restyles whichever tab is marked
 * selected. A tap only reports its tab index through Listener.open and leaves the highlight
 * unchanged, so the owner must call select with the index it actually shows. Three parallel arrays
 * keep each tab's container, label and icon at the same index so select can restyle them together.
 */
package net.garvinix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BottomNavigation extends LinearLayout {

    interface Listener { void open(int index); }

    /**
     * Sized to match the four names; select loops over exactly four indexes, so adding a tab means
     * growing these arrays, the names and that loop together.
     */
    private final LinearLayout[] tabs = new LinearLayout[4];
    private final TextView[] labels = new TextView[4];
    private final ImageView[] icons = new ImageView[4];

    BottomNavigation(Context ctx, Listener listener) {
        super(ctx);
        setOrientation(HORIZONTAL);
        // With right-to-left direction the children fill from the right, so index 0, the first
        // name, sits at the right edge.
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setBackgroundColor(Color.WHITE);
        setElevation(dp(7));
        setPadding(dp(10), dp(7), dp(10), dp(7));
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(70)));

        String[] names = {"الرئيسية", "الجدول", "دفتري", "حسابي"};
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            LinearLayout item = new LinearLayout(ctx);
            item.setOrientation(VERTICAL); item.setGravity(Gravity.CENTER);
            item.setFocusable(true); item.setClickable(true); item.setMinimumHeight(dp(50));
            item.setContentDescription(names[i]);
            // Zero width with weight 1 splits the bar's width equally among the tabs.
            LayoutParams p = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            p.setMargins(dp(3), 0, dp(3), 0); addView(item, p);
            // Icon and label are hidden from accessibility so screen readers announce each tab
            // once, by the container's content description.
            ImageView icon = new ImageView(ctx); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(icon, new LayoutParams(dp(23), dp(23)));
            TextView label = new TextView(ctx); label.setText(names[i]); label.setTextSize(10); label.setGravity(Gravity.CENTER); label.setPadding(0, dp(4), 0, 0); label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); item.addView(label);
            tabs[i] = item; labels[i] = label; icons[i] = icon;
            item.setOnClickListener(v -> listener.open(index));
        }
        // Starts with the first tab highlighted so the bar never appears with no selection.
        select(0);
    }

    /**
     * The chosen tab gets blue bold text, a blue icon and a pale rounded background, and the
     * others get grey text on a transparent background. Each call creates a new icon and
     * background drawable for every tab, and an index outside 0 to 3 leaves all four unselected.
     */
    void select(int selected) {
        for (int i = 0; i < 4; i++) {
            boolean on = i == selected; int color = on ? Color.rgb(8, 121, 217) : Color.rgb(128, 144, 164);
            labels[i].setTextColor(color); labels[i].setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL); icons[i].setImageDrawable(new NavIcon(i, color)); tabs[i].setSelected(on);
            GradientDrawable bg = new GradientDrawable(); bg.setColor(on ? Color.rgb(234, 244, 255) : Color.TRANSPARENT); bg.setCornerRadius(dp(13)); tabs[i].setBackground(bg);
        }
    }

    /**
     * Rounds to whole pixels, e.g. 70 dp at density 2.625 is 183.75, giving 184.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * A stroke-only icon whose shape is chosen by type 0 to 3; any other type draws nothing.
     */
    private static final class NavIcon extends Drawable {
        final int type; final int color; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        NavIcon(int type, int color) { this.type = type; this.color = color; }
        @Override public void draw(Canvas canvas) {
            // Shapes are written on a 24 by 24 grid, and the translate and scale map that grid
            // onto the bounds. For example, 23 dp at density 2 is 46 px, a scale of about 1.92,
            // which also scales the 1.7 stroke. The restore at the end keeps this transform from
            // affecting later drawing.
            canvas.save(); canvas.translate(getBounds().left, getBounds().top); canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f); paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); Path p = new Path();
            switch (type) {
                case 0: p.moveTo(3, 11); p.lineTo(12, 3); p.lineTo(21, 11); p.moveTo(5, 10); p.lineTo(5, 21); p.lineTo(10, 21); p.lineTo(10, 15); p.lineTo(14, 15); p.lineTo(14, 21); p.lineTo(19, 21); p.lineTo(19, 10); canvas.drawPath(p, paint); break;
                case 1: canvas.drawRoundRect(3, 5, 21, 21, 3, 3, paint); canvas.drawLine(3, 11, 21, 11, paint); canvas.drawLine(7, 3, 7, 7, paint); canvas.drawLine(17, 3, 17, 7, paint); canvas.drawLine(8, 16, 10, 16, paint); canvas.drawLine(14, 16, 16, 16, paint); break;
                case 2: p.moveTo(12, 6); p.cubicTo(9, 4, 6, 4, 2, 5); p.lineTo(2, 20); p.cubicTo(6, 19, 9, 19, 12, 21); p.cubicTo(15, 19, 18, 19, 22, 20); p.lineTo(22, 5); p.cubicTo(18, 4, 15, 4, 12, 6); p.lineTo(12, 21); canvas.drawPath(p, paint); break;
                case 3: canvas.drawCircle(12, 7, 4, paint); p.moveTo(4, 21); p.lineTo(4, 19); p.cubicTo(4, 11, 20, 11, 20, 19); p.lineTo(20, 21); canvas.drawPath(p, paint); break;
            }
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
        /**
         * Reported as translucent because only the strokes are painted and the rest of the bounds
         * stays clear.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
