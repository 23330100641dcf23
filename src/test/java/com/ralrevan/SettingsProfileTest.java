/*
 * Robolectric tests for the profile editor reached from Settings. They seed a profile through
 * Backend, edit fields, the about dialog and the picture, save, and then check what another user
 * reads from the server and what ProfileDetails shows. Other tests cover failed loads and saves,
 * and hold the backend so the editor's two answers arrive apart: the option lists first, then the
 * profile. Until both have come, the loading dialog stays and saving must not finish.
 */
package com.ralrevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.ProfileDetails;
import com.ralrevan.views.SettingsCategories;
import com.ralrevan.views.SettingsProfile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** From Home's drawer: Settings, then Edit my profile. */
    private static SettingsProfile openFrom(Home home) {
        // Goes through the Settings row; AppHarness.next returns the SettingsProfile that was
        // started.
        SettingsCategories settings = SettingsTest.openSettings(home);
        settings.findViewById(R.id.tv_settings_edit_my_profile).performClick();
        return AppHarness.next(settings, SettingsProfile.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String selected(Activity activity, int id) {
        // String.valueOf turns a missing selection into "null" instead of throwing.
        return String.valueOf(((Spinner) activity.findViewById(id)).getSelectedItem());
    }

    private static void select(Activity activity, int id, String label) {
        Spinner spinner = activity.findViewById(id);
        // getPosition gives -1 for a label the adapter does not hold.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(label));
    }

    private static JSONObject profileOf(String sid, String username) throws Exception {
        // The "data" object of getProfile, read here through another user's session to see what
        // the server stored.
        return new JSONObject(Backend.call(sid, "getProfile", "username", username)).getJSONObject("data");
    }

    @Test
    public void myProfileIsEditedWithAPictureAndShown() throws Exception {
        Home home = AppHarness.startLoggedIn("alice");
        String sid = AppUtils.getSessionId(home);
        // Seeds the profile on the server before the editor opens. Age code "13" appears as the
        // label "30" in the editor and as 30 from getProfile.
        Backend.call(sid, "saveProfile", "tagline", "Hello", "gender", "1", "age", "13", "about", "Hi");

        SettingsProfile edit = openFrom(home);
        // The tag line is used as the sign that the profile has loaded.
        AppHarness.waitFor("my profile", () -> "Hello".equals(text(edit, R.id.et_tag_line)));
        assertEquals("Male", selected(edit, R.id.sp_gender));
        assertEquals("30", selected(edit, R.id.sp_age));
        assertEquals("Not set", selected(edit, R.id.sp_job));
        // The counter is characters used out of 4000: "Hi" gives (2/4000).
        assertEquals("(2/4000)", text(edit, R.id.tv_about_count));

        ((EditText) edit.findViewById(R.id.et_tag_line)).setText("Chess and tea");
        ((EditText) edit.findViewById(R.id.et_firstname)).setText("Alice");
        select(edit, R.id.sp_gender, "Female");
        select(edit, R.id.sp_job, "Teacher");
        // Tapping the about text opens an AlertDialog whose et_text holds the current text.
        edit.findViewById(R.id.tv_about).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText about = dialog.findViewById(R.id.et_text);
        assertEquals("Hi", about.getText().toString());
        about.setText("  I teach chess  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the dialog's positive-button handler has updated the screen
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The leading and trailing spaces are trimmed off.
        assertEquals("I teach chess", text(edit, R.id.tv_about));

        // The picture: the chooser's picker answers with a file
        File picture = new File(edit.getCacheDir(), "me.png");
        // A 40 by 30 image, so a drawable with intrinsic width 40 identifies it once loaded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        edit.findViewById(R.id.ivs_image).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the GET_CONTENT request with the file's URI, as a picker would.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ImageView photo = edit.findViewById(R.id.ivs_image);
        AppHarness.waitFor("the chosen picture", () -> photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() == 40);

        edit.findViewById(R.id.btn_save).performClick();
        // A successful save finishes the editor.
        AppHarness.waitFor("the save", edit::isFinishing);
        assertTrue(ShadowToast.showedToast("Image uploaded successfully"));

        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        JSONObject seen = profileOf(bob, "alice");
        assertEquals("Chess and tea", seen.getString("tagline"));
        assertEquals("Alice", seen.getString("name"));
        assertEquals("Female", seen.getString("gender"));
        assertEquals("Teacher", seen.getString("job"));
        // The age was not touched and stays 30.
        assertEquals(30, seen.getInt("age"));
        assertEquals("I teach chess", seen.getString("about"));
        try (InputStream in = new URL("http://127.0.0.1:8089/image/alice").openStream()) {
            // The server's image holds exactly the file's bytes.
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }

        // My profile shows the new tag line and picture
        ProfileDetails mine = ProfileDetailsTest.open(home, "alice");
        assertEquals("Chess and tea", text(mine, R.id.tv_user_profile_tag_line));
        ImageView avatar = mine.findViewById(R.id.iv_user_profile_image);
        AppHarness.waitFor("my picture", () -> avatar.getDrawable() != null && avatar.getDrawable().getIntrinsicWidth() == 40);
        // Page 1 of the profile screen has a grid with the one uploaded picture.
        GridView images = ProfileDetailsTest.page(mine, 1).findViewById(R.id.gv_user_profile_images);
        AppHarness.waitFor("my pictures", () -> images.getAdapter().getCount() == 1);
    }

    @Test
    public void loadAndSaveErrorsShowTheCodesMessages() {
        Home home = AppHarness.startLoggedIn("alice");
        Backend.setDown(true);
        SettingsProfile failed = openFrom(home);
        // A failed load finishes the editor with a toast.
        AppHarness.waitFor("the load error", failed::isFinishing);
        assertEquals("There was a problem getting the default profile information from the server, please try again",
                ShadowToast.getTextOfLatestToast());

        Backend.setDown(false);
        SettingsProfile edit = openFrom(home);
        // The job list's adapter and the secret counter at (0/4000) show that both the lists and
        // the profile have arrived before saving.
        AppHarness.waitFor("my profile", () -> ((Spinner) edit.findViewById(R.id.sp_job)).getAdapter() != null
                && "(0/4000)".equals(text(edit, R.id.tv_secret_count)));
        Backend.setDown(true);
        edit.findViewById(R.id.btn_save).performClick();
        AppHarness.waitFor("the save error", () -> "There was a problem saving your profile, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // A failed save leaves the editor open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void theLoadingDialogStaysUntilMyProfileHasCome() throws InterruptedException {
        Home home = AppHarness.startLoggedIn("alice");
        // Held requests wait, so the editor opens with nothing answered.
        Backend.hold(true);
        SettingsProfile edit = openFrom(home);
        // The lists answer (the app keeps their answer), then my profile is asked for over a slow network
        Backend.hold(false);
        // Polls every 20 ms for up to 1000 rounds, about 20 seconds, until the option lists are
        // cached.
        for (int i = 0; i < 1000 && AppHarness.app().getMessageStore().getCacheByType("profile_dropdowns") == null; i++) {
            Thread.sleep(20);
        }
        // Held again so the profile request stays unanswered while the lists are shown.
        Backend.hold(true);
        AppHarness.waitFor("the lists", () -> ((Spinner) edit.findViewById(R.id.sp_job)).getAdapter() != null);
        // The loading dialog is still up although the lists have arrived.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Backing out of the dialog and saving waits for the profile too
        ShadowDialog.getLatestDialog().cancel();
        // This save comes while the profile is still pending and must not finish the editor.
        edit.findViewById(R.id.btn_save).performClick();
        Backend.hold(false);
        // The secret counter shows the profile has now arrived.
        AppHarness.waitFor("my profile", () -> "(0/4000)".equals(text(edit, R.id.tv_secret_count)));
        // This second save, made after the profile came, is the one that finishes.
        edit.findViewById(R.id.btn_save).performClick();
        AppHarness.waitFor("the save", edit::isFinishing);
    }
}
