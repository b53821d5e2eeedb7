/*
 * The same cancel behaviour as its parent, under its own name.
 */
package iptv.app.core.ui

import android.app.Activity

class PlayerVlcCancelListener(activity: Activity) : PlayerInstallCancelListener(activity)
