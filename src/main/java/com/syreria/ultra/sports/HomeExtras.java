/*
 * Inserts a header at the top of the home screen's scroll content, at most once per content view.
 * The header holds a clock, today's date, an expiry panel and a Sports button. attach finds the
 * hosting Activity, builds the views with sizes chosen for tablet width and TV mode, and adds the
 * header as the first child of the scroll view's LinearLayout. While the header is attached, a
 * runnable rewrites the date and expiry texts every 30 seconds, a global layout listener places
 * the Sports button and expiry panel on wide screens, and the dashboard time and date views are
 * hidden; detaching stops the runnable and restores them. Expiry, locale and date formatting come
 * from ExpiryReminder.
 */
package com.syreria.ultra.sports;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.syreria.ott4k.android.R;

import java.util.Locale;

/**
 * Adds a header with a clock, the subscription expiry date and a Sports button
 * to the top of the home screen.
 */
public final class HomeExtras {

    private static final int HOME_SCROLL = R.id.outer_nested_view;
    private static final int DASHBOARD_TIME = R.id.tv_time;
    private static final int DASHBOARD_DATE = R.id.tv_date;

    public static void attach(View view) {
        Context context = view.getContext();
        // A view's context may be a wrapper such as a theme wrapper; this unwraps until an
        // Activity appears or the chain ends.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        View scroll = view.findViewById(HOME_SCROLL);
        // Without an Activity host and a ViewGroup scroll view, the screen is left untouched.
        if (!(context instanceof Activity) || !(scroll instanceof ViewGroup)) return;

        final Activity activity = (Activity) context;
        View firstChild = ((ViewGroup) scroll).getChildAt(0);
        // The tag marks an inserted header, so calling attach again on the same view does not add
        // a second one.
        if (!(firstChild instanceof LinearLayout) || firstChild.findViewWithTag("syreria_home_extras") != null) {
            return;
        }

        boolean arabic = ExpiryReminder.arabic(activity);
        android.content.res.Configuration configuration = activity.getResources().getConfiguration();
        // 660 dp separates the single-row tablet layout from the stacked narrow layout used below.
        boolean tablet = configuration.screenWidthDp >= 660;
        // Masking uiMode isolates the device type; television devices get larger text and padding.
        boolean box = (configuration.uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;

        LinearLayout header = new LinearLayout(activity);
        header.setTag("syreria_home_extras");
        header.setOrientation(LinearLayout.VERTICAL);
        int horizontalPadding = dp(activity, box ? 24 : 12);
        header.setPadding(horizontalPadding, dp(activity, 8), horizontalPadding, dp(activity, 8));

        FrameLayout row = new FrameLayout(activity);
        // Forced left-to-right so the clock stays on the left and Sports on the right even in
        // Arabic; the gravities below use absolute LEFT and RIGHT for the same reason.
        row.setLayoutDirection(android.util.LayoutDirection.LTR);
        header.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout clockBlock = new LinearLayout(activity);
        clockBlock.setOrientation(LinearLayout.VERTICAL);
        clockBlock.setPadding(dp(activity, 4), 0, dp(activity, 8), 0);

        TextClock clock = new TextClock(activity);
        Locale locale = ExpiryReminder.locale(activity);
        // getBestDateTimePattern orders hours and minutes for the locale, and TextClock chooses
        // the 12- or 24-hour pattern from the system setting.
        clock.setFormat12Hour(DateFormat.getBestDateTimePattern(locale, "hm"));
        clock.setFormat24Hour(DateFormat.getBestDateTimePattern(locale, "Hm"));
        clock.setTextColor(Color.WHITE);
        clock.setTextSize(tablet ? 25 : 20);
        clock.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        TextView today = new TextView(activity);
        today.setTextColor(0xFFC0D0E6);
        today.setTextSize(tablet ? 14 : 12);

        clockBlock.addView(clock);
        clockBlock.addView(today);
        row.addView(clockBlock, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL));

        LinearLayout expiryBlock = new LinearLayout(activity);
        expiryBlock.setOrientation(LinearLayout.VERTICAL);
        expiryBlock.setGravity(Gravity.CENTER_VERTICAL);
        // The panel's text still follows the locale's direction even though the row around it is
        // forced left-to-right.
        expiryBlock.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        expiryBlock.setPaddingRelative(dp(activity, 12), dp(activity, 6), dp(activity, 12), dp(activity, 6));
        expiryBlock.setBackground(panel(activity, 0xFF121F33, 0xFF314661));

        TextView expiryLabel = new TextView(activity);
        expiryLabel.setText(arabic ? "تاريخ انتهاء الاشتراك" : "Subscription expiry");
        expiryLabel.setTextColor(0xFFC0D0E6);
        expiryLabel.setTextSize(box ? 13 : 12);

        TextView expiryDate = new TextView(activity);
        expiryDate.setTextSize(box ? 16 : 14);
        expiryDate.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        expiryDate.setMaxLines(2);
        expiryBlock.addView(expiryLabel);
        expiryBlock.addView(expiryDate);
        // Sets a floor of 166 dp, so a short text still gives a panel at least that wide.
        expiryBlock.setMinimumWidth(dp(activity, 166));
        expiryLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        expiryDate.setGravity(Gravity.CENTER_HORIZONTAL);

        // On tablets these params start at the left edge, and the layout listener later sets
        // leftMargin to center the panel.
        FrameLayout.LayoutParams expiryParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (tablet) {
            row.addView(expiryBlock, expiryParams);
        } else {
            // Narrow layouts put the expiry panel on its own line below the row.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.gravity = Gravity.CENTER_HORIZONTAL;
            rowParams.topMargin = dp(activity, 6);
            header.addView(expiryBlock, rowParams);
        }

        Button sports = new Button(activity);
        sports.setText(new GuideText(locale).label(0));
        Drawable icon = activity.getDrawable(android.R.drawable.ic_menu_agenda);
        if (icon != null) {
            icon = icon.mutate();
            icon.setTint(Color.WHITE);
            icon.setBounds(0, 0, dp(activity, 20), dp(activity, 20));
            sports.setCompoundDrawables(icon, null, null, null);
            sports.setCompoundDrawablePadding(dp(activity, 7));
        }
        sports.setAllCaps(false);
        sports.setTextSize(box ? 16 : 14);
        sports.setTextColor(Color.WHITE);
        sports.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        sports.setMinHeight(dp(activity, 48));
        sports.setPaddingRelative(dp(activity, 14), 0, dp(activity, 14), 0);
        if (!tablet) {
            // Caps the button at the screen width less 145 dp, never under 100 dp: a 360 dp screen
            // gives 215 dp, and a 200 dp screen gives 100 dp.
            sports.setMaxWidth(dp(activity, Math.max(100, configuration.screenWidthDp - 145)));
        }

        // Focused and pressed states share the highlighted panel.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, panel(activity, 0xFF1762A8, 0xFF93D5FF));
        background.addState(new int[]{android.R.attr.state_pressed}, panel(activity, 0xFF1762A8, 0xFF93D5FF));
        // StateListDrawable uses the first state set that matches, so this empty set, which
        // matches every state, has to stay last.
        background.addState(new int[]{}, panel(activity, 0xFF174679, 0xFF4380BC));
        sports.setBackground(background);
        // The click goes to SportsSchedule with both the button and the clicked view.
        sports.setOnClickListener(control -> SportsSchedule.onAttachClick(activity, sports, control));

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.addView(sports, buttonParams);

        // Converted with density the same way as dp(): at density 2 the top margin is 116 px on
        // tablets and 144 px otherwise.
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Narrow layouts stack the clock and expiry panel, so they need more room.
        rowParams.topMargin = Math.round(density * (tablet ? 58 : 72));
        ((LinearLayout) firstChild).addView(header, 0, rowParams);

        Runnable refresh = new Runnable() {
            @Override public void run() {
                // ExpiryReminder.expiry returns -1 when nobody is signed in; below, 0 is shown as
                // unlimited and -1 as unavailable.
                long expiry = ExpiryReminder.expiry(activity);
                long now = System.currentTimeMillis();
                today.setText(ExpiryReminder.date(activity, now));

                // The highlight applies only to a positive expiry that has passed or that has a
                // positive day count from SubscriptionWindow; 0 and -1 stay white.
                boolean visibleWarning = expiry > 0 && (expiry <= now
                        || SubscriptionWindow.daysLeft(expiry, now) > 0);
                expiryDate.setTextColor(visibleWarning ? 0xFFFFCC7A : Color.WHITE);
                if (expiry == 0) {
                    expiryDate.setText(arabic ? "غير محدود" : "Unlimited");
                } else if (expiry == -1) {
                    expiryDate.setText(arabic ? "غير متوفر" : "Unavailable");
                } else {
                    String date = ExpiryReminder.date(activity, expiry);
                    expiryDate.setText(expiry <= now ? date + (arabic ? " · منتهي" : " · Expired") : date);
                }
                // Reschedules itself every 30 s only while attached, and detaching also removes a
                // pending post, so the loop ends with the header.
                if (header.isAttachedToWindow()) header.postDelayed(this, 30_000);
            }
        };

        // The original time and date views are hidden while this header is attached.
        View originalTime = activity.findViewById(DASHBOARD_TIME);
        View originalDate = activity.findViewById(DASHBOARD_DATE);
        // Runs after each layout pass, so it reads measured widths; the inequality checks below
        // request a new layout only when a margin really changes, which keeps the listener from
        // looping.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
            if (!tablet) return;
            // Move Sports in from the right edge by up to 208 dp when the row
            // has room, then center the expiry panel between clock and Sports.
            int availableGap = row.getWidth() - clockBlock.getRight()
                    - expiryBlock.getWidth() - sports.getWidth() - dp(activity, 24);
            // At density 2, with a row 1000 px wide, clock right edge 200, panel 300, Sports 150
            // and 48 px spacing, the gap is 302; the cap is 416, so rightMargin becomes 302.
            int desiredRight = Math.max(0, Math.min(dp(activity, 208), availableGap));
            if (buttonParams.rightMargin != desiredRight) {
                buttonParams.rightMargin = desiredRight;
                sports.setLayoutParams(buttonParams);
            }

            // Continuing the example, Sports starts at 1000 - 302 - 150 = 548, and centering gives
            // (200 + 548 - 300) / 2 = 224, which is above the clock's right edge of 200, so
            // leftMargin becomes 224.
            int sportsLeft = row.getWidth() - desiredRight - sports.getWidth();
            int desiredLeft = Math.max(clockBlock.getRight(),
                    (clockBlock.getRight() + sportsLeft - expiryBlock.getWidth()) / 2);
            if (expiryParams.leftMargin != desiredLeft) {
                expiryParams.leftMargin = desiredLeft;
                expiryBlock.setLayoutParams(expiryParams);
            }
        };
        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            // State for one attach period: the observer the layout listener was added to, and the
            // visibilities to restore.
            ViewTreeObserver observer;
            int timeVisibility;
            int dateVisibility;
            @Override
            public void onViewAttachedToWindow(View attachedView) {
                if (originalTime != null) {
                    // The earlier visibility is saved before hiding, so detaching restores
                    // whatever it was instead of forcing VISIBLE.
                    timeVisibility = originalTime.getVisibility();
                    originalTime.setVisibility(View.GONE);
                }
                if (originalDate != null) {
                    dateVisibility = originalDate.getVisibility();
                    originalDate.setVisibility(View.GONE);
                }
                // The observer is kept because the listener must be removed from the same observer
                // it was added to.
                observer = scroll.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(layoutListener);
                refresh.run();
            }
            @Override
            public void onViewDetachedFromWindow(View detachedView) {
                // Stop refreshing and restore the original views.
                header.removeCallbacks(refresh);
                // A dead observer has already been replaced and calling remove on it would throw,
                // so removal happens only while it is alive.
                if (observer.isAlive()) observer.removeOnGlobalLayoutListener(layoutListener);
                if (originalTime != null) originalTime.setVisibility(timeVisibility);
                if (originalDate != null) originalDate.setVisibility(dateVisibility);
            }
        };
        header.addOnAttachStateChangeListener(attachListener);
        // If the header is already in a window, the listener will not get an attach call for it,
        // so the attach steps run directly.
        if (header.isAttachedToWindow()) {
            attachListener.onViewAttachedToWindow(header);
        } else {
            // Fill in the texts now; periodic refreshing starts once attached.
            refresh.run();
        }
    }

    /**
     * A rounded 10 dp panel with a 1 dp border, used for the expiry panel and for each button
     * state.
     */
    private static GradientDrawable panel(Context context, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, 10));
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, which becomes 32.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
