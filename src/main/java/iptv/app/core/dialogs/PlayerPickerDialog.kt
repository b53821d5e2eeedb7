package iptv.app.core.dialogs

/** The player picker; screens that hand streams to a player implement its Callback. */
class PlayerPickerDialog {
    interface Callback {
        fun onPlayerPicked(playerType: String?, playerPackage: String?)
    }
}
