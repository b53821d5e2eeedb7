/*
 * Installs a local-contrast shader on a live-video TextureView from API 33 onward. supported
 * unwraps the context to its Activity and allows the effect only for one named player activity
 * whose window is not in HDR color mode and not secure, and whose intent carries no DRM extras.
 * When that holds, surfaceType lets the caller switch to the texture surface, and configure then
 * installs the shader and refreshes its sampling radius whenever the view width changes.
 */
package com.syreria.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;
import android.os.Build;
import android.util.Log;
import android.view.TextureView;
import android.view.WindowManager;

/** Applies a clarity filter to the live player only, and only outside HDR, secure windows and DRM streams. */
public final class LivePicture {
    private static final String LIVE =
            "com.zenvizo.xtreamproiptv.player.StreamLivePlayerActivity";
    private static final String TAG = "SyreriaLivePicture";

    /** Turns a requested surface type of 1 into 2 where the filter can run; other requests pass through. */
    public static int surfaceType(Context context, int requested) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && requested == 1
                && supported(context)
                ? 2 : requested;
    }

    public static void configure(TextureView videoView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !supported(videoView.getContext())) {
            return;
        }
        Android13.install(videoView);
    }

    private static boolean supported(Context context) {
        // Unwraps ContextWrapper layers until an Activity is reached; a wrapper whose base is
        // itself ends the walk instead of looping forever.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                return false;
            }
            context = base;
        }
        if (!(context instanceof Activity)
                || !LIVE.equals(context.getClass().getName())
                || ((Activity) context).getWindow().getColorMode() == ActivityInfo.COLOR_MODE_HDR
                || (((Activity) context).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            return false;
        }
        Intent intent = ((Activity) context).getIntent();
        // A missing intent counts as carrying no DRM extras.
        return intent == null
                || (!intent.hasExtra("drm_scheme") && !intent.hasExtra("drm_scheme_uuid")
                && !intent.hasExtra("drm_license_url"));
    }

    private static final class Android13 {
        /**
         * Compares the center pixel's weighted luminance with the mean of its four neighbours
         * radius pixels away. Differences under 0.008 are ignored and fade in fully by 0.042; they
         * are then scaled by 0.68, capped at ±0.036 and added to every channel, with the result
         * clamped to alpha.
         */
        private static final String SHADER =
                "uniform shader video;\n"
                        + "uniform float radius;\n"
                        + "float luma(half3 rgb) { return dot(float3(rgb), float3(0.2126, 0.7152, 0.0722)); }\n"
                        + "half4 main(float2 p) {\n"
                        + "  half4 center = video.eval(p);\n"
                        + "  float2 dx = float2(radius, 0.0);\n"
                        + "  float2 dy = float2(0.0, radius);\n"
                        + "  float neighbors = luma(video.eval(p - dx).rgb) + luma(video.eval(p + dx).rgb)\n"
                        + "                  + luma(video.eval(p - dy).rgb) + luma(video.eval(p + dy).rgb);\n"
                        + "  float detail = luma(center.rgb) - neighbors * 0.25;\n"
                        + "  float limit = smoothstep(0.008, 0.042, abs(detail));\n"
                        + "  float clarity = clamp(detail * 0.68 * limit, -0.036, 0.036) * float(center.a);\n"
                        + "  return half4(clamp(float3(center.rgb) + clarity, 0.0, float(center.a)), center.a);\n"
                        + "}\n";

        /**
         * A shader that fails to build is logged and leaves the view unfiltered; the listener
         * reapplies the effect only when the width actually changes.
         */
        static void install(TextureView videoView) {
            try {
                RuntimeShader shader = new RuntimeShader(SHADER);
                update(videoView, shader, videoView.getWidth());
                videoView.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                     oldLeft, oldTop, oldRight, oldBottom) -> {
                    int width = right - left;
                    if (width != oldRight - oldLeft) {
                        update(videoView, shader, width);
                    }
                });
                Log.i(TAG, "Live clarity filter enabled");
            } catch (RuntimeException error) {
                Log.w(TAG, "Live clarity filter unavailable: " + error.getClass().getSimpleName());
            }
        }

        private static void update(TextureView videoView, RuntimeShader shader, int width) {
            // The radius grows with width and is held between 1 and 2.1 px: 1920 px gives about
            // 1.75, 1280 px about 1.16, and any width under 1100, including 0 before layout, gives
            // 1.
            float radius = width / 1100f;
            try {
                shader.setFloatUniform("radius", Math.max(1f, Math.min(2.1f, radius)));
                videoView.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "video"));
            } catch (RuntimeException error) {
                // An error removes the effect entirely rather than leaving an outdated one in
                // place.
                videoView.setRenderEffect(null);
                Log.w(TAG, "Live clarity filter disabled: " + error.getClass().getSimpleName());
            }
        }
    }
}
