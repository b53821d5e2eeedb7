/*
 * Opens the sports schedule from the home header's Sports button. onAttachClick shows a full-screen
 * dialog built in code, tagged "syreria_sports_schedule", with a title, a Close button and a
 * scrolling list that first says it is loading. A background thread then fetches the schedule
 * policy and, when it is enabled, the provider's guide, keeps the events whose sport the policy
 * allows, and posts them to the list (tagged "syreria_sports_list") as rows of time range and sport,
 * title and channel. A disabled policy, a failed load or no events each show one message instead.
 * Results are dropped once the dialog is closed or the activity is finishing; closing the dialog
 * gives focus back to the button.
 */
package com.syreria.ultra.sports;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class SportsSchedule {
    private SportsSchedule() {}

    static void onAttachClick(Activity activity, View button, View view) {
        Locale locale = ExpiryReminder.locale(activity);
        GuideText text = new GuideText(locale);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        LinearLayout root = new LinearLayout(activity);
        root.setTag("syreria_sports_schedule");
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1420);
        int padding = dp(activity, 16);
        root.setPadding(padding, padding, padding, padding);

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = line(activity, text.label(1), 20, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(activity);
        close.setText(text.label(2));
        close.setAllCaps(false);
        close.setOnClickListener(control -> dialog.dismiss());
        bar.addView(close);
        root.addView(bar);

        // ScrollView is focusable itself, so the D-pad can move from Close into the list and scroll.
        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setTag("syreria_sports_list");
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(line(activity, text.label(3), 16, 0xFFC0D0E6));
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        dialog.setContentView(root);
        dialog.setOnDismissListener(closed -> button.requestFocus());
        dialog.show();
        close.requestFocus();

        Context context = activity.getApplicationContext();
        new Thread(() -> {
            List<Guide.Event> shown = new ArrayList<>();
            String message = null;
            ScheduleSettings settings = ScheduleSettings.fetch(context, false);
            if (!settings.enabled) {
                message = text.label(4);
            } else {
                try {
                    for (Guide.Event event : ProviderGuide.load(context, locale, false)) {
                        if (settings.allows(event.sport)) shown.add(event);
                    }
                    if (shown.isEmpty()) message = text.label(6);
                } catch (Exception failure) {
                    message = text.label(5);
                }
            }
            String result = message;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || !dialog.isShowing()) return;
                list.removeAllViews();
                if (result != null) list.addView(line(activity, result, 16, 0xFFC0D0E6));
                boolean hours24 = DateFormat.is24HourFormat(activity);
                SimpleDateFormat day = new SimpleDateFormat(DateFormat.getBestDateTimePattern(
                        locale, hours24 ? "EEEMMMdHm" : "EEEMMMdhm"), locale);
                SimpleDateFormat hour = new SimpleDateFormat(DateFormat.getBestDateTimePattern(
                        locale, hours24 ? "Hm" : "hm"), locale);
                for (Guide.Event event : shown) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
                    row.addView(line(activity, day.format(new Date(event.start)) + " – "
                            + hour.format(new Date(event.stop)) + " · "
                            + text.label(GuideText.SPORT + event.sport.ordinal()), 13, 0xFF93D5FF));
                    TextView name = line(activity, event.title, 17, Color.WHITE);
                    name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    row.addView(name);
                    row.addView(line(activity, event.channel, 14, 0xFFC0D0E6));
                    list.addView(row);
                }
            });
        }, "SportsSchedule").start();
    }

    private static TextView line(Context context, String value, int size, int color) {
        TextView line = new TextView(context);
        line.setText(value);
        line.setTextSize(size);
        line.setTextColor(color);
        return line;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
