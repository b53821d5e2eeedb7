/*
 * A click handler that switches et_p2 between masked and plain text by swapping its transformation
 * method.
 */
package iptv.app.core.ui

import android.app.Activity
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.syreria.ott4k.android.R

/** The eye shows the password in et_p2, or hides it again. */
class PasswordVisibilityListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Does nothing when the screen has no et_p2.
        val field = activity.findViewById<EditText>(R.id.et_p2) ?: return
        field.transformationMethod = if (field.transformationMethod is PasswordTransformationMethod)
            HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        // Swapping the method moves the cursor, so it is put back at the end of the text.
        field.setSelection(field.text.length)
    }
}
