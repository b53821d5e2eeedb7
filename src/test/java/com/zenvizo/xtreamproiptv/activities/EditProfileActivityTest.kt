/*
 * Editing a saved profile through the form, the blank-name check, M3U profiles, a missing profile
 * and the password eye.
 */
package com.zenvizo.xtreamproiptv.activities

import android.app.Activity
import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.syreria.ott4k.android.R
import com.zenvizo.xtreamproiptv.models.MultiUserDBModel
import iptv.app.core.database.AppPreferences
import iptv.app.core.database.MultiUserDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest {
    /**
     * Opened lazily on first use; each test gets a fresh instance and closes it afterwards.
     */
    private val db by lazy { MultiUserDatabase(RuntimeEnvironment.getApplication()).writableDatabase }

    /**
     * Each test starts with userLogin set to true in the app preferences.
     */
    @Before
    fun signIn() = AppPreferences.editor!!.putBoolean("userLogin", true).apply()

    @After
    fun close() = db.close()

    /**
     * Values go in the order name, username, password, url, type; row and open use the returned
     * row id as userid.
     */
    private fun insert(vararg v: String): Int = db.insert("multi_users", null, android.content.ContentValues().apply {
        listOf("name", "username", "password", "url", "type").forEachIndexed { i, c -> put(c, v[i]) }
    }).toInt()

    /**
     * Reads one profile's five columns back in insert's order, so lists compare directly.
     */
    private fun row(id: Int) = db.rawQuery("SELECT name, username, password, url, type FROM multi_users WHERE userid=?",
        arrayOf(id.toString())).use { it.moveToFirst(); (0..4).map(it::getString) }

    /**
     * Builds the model from the stored row, as a caller would, and starts the screen with it as
     * the "model" extra.
     */
    private fun open(id: Int): EditProfileActivity {
        val (n, u, p, url, type) = row(id)
        val model = MultiUserDBModel().apply {
            userId = id; name = n; username = u; password = p; this.url = url; this.type = type
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), EditProfileActivity::class.java).putExtra("model", model)
        return Robolectric.buildActivity(EditProfileActivity::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<EditText>(id)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun saveWritesOnlyThatProfileAndReturnsOk() {
        val home = insert("Home", "ann", "pw1", "http://localhost/a", "xtream code api")
        val other = insert("Office", "bob", "pw2", "http://localhost/b", "xtream code api")
        val screen = open(home)
        // et_p1 holds the username and et_p2 the password, both filled from the model.
        assertEquals("ann", screen.text(R.id.et_p1).text.toString())
        screen.text(R.id.et_name).setText("Kitchen")
        screen.text(R.id.et_p1).setText("carl")
        screen.text(R.id.et_p2).setText("pw3")
        screen.click(R.id.btn_positive)
        // Only the edited row changes: name, username and password are replaced while url and type
        // stay; the other profile is untouched.
        assertEquals(listOf("Kitchen", "carl", "pw3", "http://localhost/a", "xtream code api"), row(home))
        assertEquals(listOf("Office", "bob", "pw2", "http://localhost/b", "xtream code api"), row(other))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun blankNameShowsRequiredAndSavesNothing() {
        val home = insert("Home", "ann", "pw1", "http://localhost/a", "xtream code api")
        val screen = open(home)
        // Whitespace alone counts as blank.
        screen.text(R.id.et_name).setText(" \t")
        screen.text(R.id.et_p1).setText("carl")
        screen.click(R.id.btn_positive)
        assertEquals(screen.getString(R.string.required), screen.text(R.id.et_name).error.toString())
        // The username typed alongside the blank name is not saved either, and the screen stays
        // open.
        assertEquals("ann", row(home)[1])
        assertFalse(screen.isFinishing)
    }

    @Test
    fun m3uProfileHidesCredentialsButSavesThem() {
        val home = insert("Home", "ann", "pw1", "http://localhost/get.php", "xtream code m3u")
        val screen = open(home)
        // For an xtream code m3u profile, the username layout and the password row are hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.textinputlayour_username).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rlPassword).visibility)
        screen.text(R.id.et_name).setText("Den")
        screen.click(R.id.btn_positive)
        // The hidden fields still hold the stored username and password, which are written back
        // unchanged.
        assertEquals(listOf("Den", "ann", "pw1", "http://localhost/get.php", "xtream code m3u"), row(home))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // A link without credentials saves too: the hidden blank fields are not required.
        val bare = open(insert("Bare", "", "", "http://localhost/list.m3u", "xtream code m3u"))
        bare.click(R.id.btn_positive)
        assertEquals(Activity.RESULT_OK, shadowOf(bare).resultCode)
    }

    @Test
    fun missingModelFinishesCancelled() {
        // Started with no model extra, the screen finishes at once with RESULT_CANCELED.
        val screen = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    @Test
    fun eyeTogglesPasswordVisibility() {
        val screen = open(insert("Home", "ann", "pw1", "http://localhost/a", "xtream code api"))
        val password = screen.text(R.id.et_p2)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        // Each click on ic_eyes swaps the password field between hidden and shown.
        screen.click(R.id.ic_eyes)
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        screen.click(R.id.ic_eyes)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }
}
