/*
 * An install listener whose store page is the org.videolan.vlc package's.
 */
package iptv.app.core.ui

import android.app.Activity

class PlayerVlcInstallListener(activity: Activity) : PlayerMxInstallListener(activity, "org.videolan.vlc")
