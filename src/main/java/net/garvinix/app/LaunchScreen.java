/*
 * Shows a full-screen start screen over a blue gradient, with centred text, a banner image read
 * from the app's assets, a spinner and a status line. It has two states: loading shows the spinner
 * and the opening message, and error hides the spinner and shows the given message with a retry
 * button. Pressing retry switches back to loading before it runs the caller's callback, so that
 * callback may call error again if it fails.
 */
package net.garvinix.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

final class LaunchScreen extends FrameLayout {

    private final ProgressBar spinner;
    private final TextView status;
    private final Button retry;

    LaunchScreen(Context ctx, Runnable onRetry) {
        super(ctx);
        // A clickable root consumes touches, so taps do not reach views lying beneath this screen.
        setClickable(true);
        setFocusable(true);
        setContentDescription("شاشة بدء كلية الهندسة التقنية");
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.rgb(7, 49, 94), Color.rgb(8, 101, 175) }));

        ScrollView scroll = new ScrollView(ctx);
        // Stretches the column to at least the screen height so its centred gravity takes effect,
        // while content taller than the screen can still scroll.
        scroll.setFillViewport(true);
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(26), dp(50), dp(26), dp(35));
        scroll.addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView college = text(ctx, "كلية الهندسة التقنية", 25);
        college.setTypeface(null, Typeface.BOLD);
        column.addView(college);

        TextView department = text(ctx, "قسم تقنيات الحاسوب", 17);
        department.setPadding(0, dp(10), 0, 0);
        column.addView(department);

        TextView year = text(ctx, "2026", 14);
        year.setPadding(0, dp(12), 0, dp(30));
        column.addView(year);

        ImageView preview = new ImageView(ctx);
        preview.setAdjustViewBounds(true);
        preview.setMaxHeight(dp(210));
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("جامعة الكفيل · بوابة الطلبة");
        // BitmapFactory.decodeStream returns null for data it cannot decode, which also leaves the
        // image empty.
        try (InputStream stream = ctx.getAssets().open("splash/banner.png")) {
            preview.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (IOException ignored) {
            // A missing banner leaves the image empty.
        }
        GradientDrawable image = new GradientDrawable();
        image.setColor(Color.WHITE);
        image.setCornerRadius(dp(14));
        preview.setBackground(image);
        // Clipping to the outline of the rounded white background trims the bitmap's corners to
        // the 14 dp radius.
        preview.setClipToOutline(true);
        column.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        spinner = new ProgressBar(ctx);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        LinearLayout.LayoutParams spinnerSize = new LinearLayout.LayoutParams(dp(27), dp(27));
        spinnerSize.topMargin = dp(32);
        column.addView(spinner, spinnerSize);

        status = text(ctx, "جارٍ فتح التطبيق…", 13);
        status.setPadding(0, dp(13), 0, dp(12));
        // A polite live region lets screen readers announce status changes, such as an error
        // message, without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        column.addView(status);

        retry = new Button(ctx);
        retry.setText("إعادة المحاولة");
        retry.setTextSize(14);
        retry.setAllCaps(false);
        // loading runs first, so the spinner shows and the button hides before onRetry starts; if
        // onRetry then calls error synchronously, that later state wins.
        retry.setOnClickListener(v -> {
            loading();
            onRetry.run();
        });
        retry.setVisibility(GONE);
        column.addView(retry);
    }

    void loading() {
        spinner.setVisibility(VISIBLE);
        retry.setVisibility(GONE);
        status.setText("جارٍ فتح التطبيق…");
    }

    /**
     * Each call replaces the status text, so repeated failures simply show the latest message.
     */
    void error(String message) {
        spinner.setVisibility(GONE);
        retry.setVisibility(VISIBLE);
        status.setText(message);
    }

    /**
     * The size is in scaled pixels, because TextView.setTextSize uses sp by default.
     */
    private TextView text(Context ctx, String value, int size) {
        TextView t = new TextView(ctx);
        t.setText(value);
        t.setTextColor(Color.WHITE);
        t.setTextSize(size);
        t.setGravity(Gravity.CENTER);
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        return t;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
