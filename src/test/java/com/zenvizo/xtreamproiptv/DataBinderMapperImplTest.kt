/*
 * Checks DataBinderMapperImpl for the fragment_nigol layout: each resource qualifier inflates a
 * variant whose binding class the mapper picks from the root's tag. Wrong or missing tags fail,
 * while an unknown layout id gives null.
 */
package com.zenvizo.xtreamproiptv

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.databinding.DataBindingComponent
import com.syreria.ott4k.android.R
import databinding.FragmentNigolBinding
import databinding.FragmentNigolLandBinding
import databinding.FragmentNigolLargeLandBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataBinderMapperImplTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun bind(view: View, layout: Int = R.layout.fragment_nigol) = DataBinderMapperImpl().getDataBinder(object : DataBindingComponent {}, view, layout)

    @Test
    fun eachQualifierGetsItsVariant() {
        for ((qualifiers, kind) in listOf("" to FragmentNigolBinding::class.java,
                "land" to FragmentNigolLandBinding::class.java,
                "large-land" to FragmentNigolLargeLandBinding::class.java)) {
            // The first pass keeps the default configuration; later passes switch to land, then
            // large-land, before inflating.
            if (qualifiers.isNotEmpty()) RuntimeEnvironment.setQualifiers(qualifiers)
            val root = LayoutInflater.from(app).inflate(R.layout.fragment_nigol, null)
            val binding = bind(root)!!
            assertEquals(kind, binding.javaClass)
            // The binding wraps the inflated root itself.
            assertSame(root, binding.root)
        }
    }

    @Test
    fun badRootsAndOtherLayouts() {
        val view = FrameLayout(app)
        try {
            bind(view); fail()
        } catch (e: RuntimeException) {
            assertEquals("view must have a tag", e.message)
        }
        // A tag for another layout, passed with fragment_nigol's id, is rejected with a message
        // naming the tag.
        view.tag = "layout/activity_nigol_0"
        try {
            bind(view); fail()
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.endsWith("Received: layout/activity_nigol_0"))
        }
        // The same view with activity_nigol's id gives null rather than an exception.
        assertNull(bind(view, R.layout.activity_nigol))
    }
}
