/*
 * Exercises sending and receiving media in alice's private conversation with bob: a held audio
 * recording, camera photos and videos, a picked file, and files bob uploads through the server's
 * upload form. Each test opens the conversation, drives the recording dialog or the RecordMedia
 * screen, and then reads through bob's session the media URL that getConversations previews. It
 * fetches that URL from the test server and compares the bytes with MEDIA. Robolectric's recorders
 * write nothing, so recorded writes the file at the screen's own path after recording stops and
 * before the send. setUp configures the player shadows before any screen is built and creates both
 * accounts before alice is logged in.
 */
package com.ralrevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.MediaFullscreen;
import com.ralrevan.views.PrivateMessages;
import com.ralrevan.views.RecordMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaMessagesTest {

    /** The bytes of a recorded or chosen file. */
    static final byte[] MEDIA = new byte[1000];

    static {
        // Every byte is 7, so a fetched file that equals MEDIA, or a prefix of it, shows that the
        // upload arrived whole and unchanged.
        Arrays.fill(MEDIA, (byte) 7);
    }

    /**
     * The device's part: a recorder writes its file (Robolectric's does not), at the path the
     * screen keeps in the field.
     */
    static void recorded(Activity screen, String field) throws Exception {
        // getDeclaredField finds only fields declared on the screen's own class, not on a
        // superclass, and throws NoSuchFieldException if the name is wrong.
        Field path = screen.getClass().getDeclaredField(field);
        path.setAccessible(true);
        // The full 1000 bytes are written, so a later fetch can be compared with MEDIA in full.
        write(new File((String) path.get(screen)), MEDIA.length);
    }

    static File write(File file, int size) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Copies the first size bytes of MEDIA, so size must lie between 0 and 1000; for
            // example, 100 gives the picture file and 10 the text file.
            out.write(MEDIA, 0, size);
        } catch (IOException e) {
            // The IOException is wrapped so that callers can use write inside expressions without
            // declaring it.
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /**
     * Bob's session id, used to act and read as bob's phone, for example in lastMediaUrl and
     * bobSends.
     */
    String bob;

    @Before
    public void setUp() {
        AppHarness.startServer();
        // Players behave as a device's: any source plays for a second, a wrong call is an error event
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Alice's session is tied to this device's id, and her account is created before bob's;
        // this matches the "2" that openWithBob waits for and the "1_2" key that lastMediaUrl
        // reads.
        Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        AppHarness.startLoggedIn("alice");
    }

    /** The conversation with bob, once his id is known. */
    PrivateMessages openWithBob() {
        PrivateMessages screen = PrivateMessagesTest.openByLink("bob");
        // The tests act only after conversantId reads "2", so the media they send is addressed to
        // bob.
        AppHarness.waitFor("bob's id", () -> "2".equals(screen.conversantId));
        return screen;
    }

    /**
     * The message list's row at the position (the header is row 0), once it has the view (an image
     * is hidden while it loads, gone in other rows).
     */
    static View row(PrivateMessages screen, int position, int viewId) {
        ListView list = screen.findViewById(R.id.lv_private_messages);
        // populateItems is called on every poll because Robolectric's ListView does not lay out
        // rows by itself, and rows keep arriving as messages load.
        AppHarness.waitFor("row " + position, () -> {
            shadowOf(list).populateItems();
            return list.getChildCount() > position && list.getChildAt(position).findViewById(viewId).getVisibility() != View.GONE;
        });
        return list.getChildAt(position);
    }

    /** The newest media URL in bob's conversation with alice, as bob's phone gets it. */
    String lastMediaUrl(String extension) throws Exception {
        // The whole getConversations response is polled until it mentions the extension, so an
        // earlier message's preview is not taken for this one.
        AppHarness.waitFor("the " + extension, () -> Backend.call(bob, "getConversations").contains(extension));
        // The preview of the conversation keyed "1_2" in the data object is the URL bob's phone
        // would show for the newest message.
        String preview = new JSONObject(Backend.call(bob, "getConversations")).getJSONObject("data").getJSONObject("1_2").getString("preview");
        // The preview is the assertion message, so a failure shows which text came back instead of
        // a media URL.
        assertTrue(preview, preview.startsWith("http://127.0.0.1:8089/media/"));
        return preview;
    }

    static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // readAllBytes reads to the end of the stream, so the comparison covers the whole
            // served file.
            return in.readAllBytes();
        }
    }

    @Test
    public void aHeldRecordingIsPlayedBackAndSentAsAPlayer() throws Exception {
        PrivateMessages screen = openWithBob();
        screen.findViewById(R.id.iv_toggle_media_buttons).performClick();
        screen.findViewById(R.id.ibtn_capture_audio).performClick();
        // Idling the main looper lets the dialog finish showing before its buttons are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Button send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button record = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Send with nothing recorded is refused with a toast, and a plain click on Record only
        // shows a hint; recording starts on a long click.
        send.performClick();
        assertEquals("No recording found", ShadowToast.getTextOfLatestToast());
        record.performClick();
        assertEquals("Hold the \"Record\" button to record audio", ShadowToast.getTextOfLatestToast());

        record.performLongClick();
        assertEquals("Recording...", ShadowToast.getTextOfLatestToast());
        // Lifting the finger, an ACTION_UP 100 ms after the press, ends the recording.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("Recording finished", ShadowToast.getTextOfLatestToast());
        // The file is written after the stop and before Send, so the upload has content.
        recorded(screen, "recordingPath");
        // The negative button is pressed while a recording exists; the dialog stays up and the
        // latest toast is still the one from finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Recording finished", ShadowToast.getTextOfLatestToast());
        send.performClick();
        // Send closes the dialog and starts the upload, which shows its own toast.
        assertFalse(dialog.isShowing());
        assertEquals("Uploading your recording...", ShadowToast.getTextOfLatestToast());

        // The .mp3 URL that bob sees must serve exactly the 1000 recorded bytes.
        assertArrayEquals(MEDIA, fetch(lastMediaUrl(".mp3")));
        View player = row(screen, 1, R.id.rl_message_audio_container);
        // The stop icon becoming visible is the sign that playback started, which works because
        // the player shadows give every source a length.
        player.findViewById(R.id.rl_message_audio_container).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_message_audio_stop).getVisibility());
    }

    /** Opens the camera screen from the conversation, with its preview surface made. */
    static RecordMedia openCamera(PrivateMessages screen) {
        screen.findViewById(R.id.iv_toggle_media_buttons).performClick();
        screen.findViewById(R.id.ibtn_capture_image_video).performClick();
        // Tapping the capture button in the conversation opens RecordMedia.
        RecordMedia camera = AppHarness.next(screen, RecordMedia.class);
        SurfaceView preview = camera.findViewById(R.id.sv_camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric's fake holder calls no callbacks itself, so each registered callback gets
        // surfaceCreated, as it would when a device's preview surface appears.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return camera;
    }

    @Test
    public void aPhotoAndAVideoTakenAreSentAndShownFullScreen() throws Exception {
        PrivateMessages screen = openWithBob();
        RecordMedia camera = openCamera(screen);
        // A short click takes a photo, and only after it does the confirm button become visible.
        camera.findViewById(R.id.ibtn_capture_image_video).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ibtn_confirm_save).getVisibility());
        camera.findViewById(R.id.ibtn_confirm_save).performClick();
        // Confirming hands the photo off for upload and closes the camera screen.
        assertTrue(camera.isFinishing());
        // Called only for its wait, which returns once bob's conversations show a .jpg preview.
        lastMediaUrl(".jpg");
        row(screen, 1, R.id.iv_message_image).findViewById(R.id.iv_message_image).performClick();
        // Tapping the photo's image in row 1 opens MediaFullscreen, whose image is waited for
        // because it loads from the server.
        MediaFullscreen full = AppHarness.next(screen, MediaFullscreen.class);
        AppHarness.waitFor("the full screen photo", () -> full.findViewById(R.id.tiv_image).getVisibility() == View.VISIBLE);

        camera = openCamera(screen);
        View capture = camera.findViewById(R.id.ibtn_capture_image_video);
        // The long press starts a video, and ACTION_UP at event time 3000 ends it three seconds
        // after down time 0.
        capture.performLongClick();
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 0, 0, 0));
        // The video file is written only after the stop, for the same reason as the audio
        // recording.
        recorded(camera, "videoPath");
        camera.findViewById(R.id.ibtn_confirm_save).performClick();
        assertTrue(camera.isFinishing());
        assertArrayEquals(MEDIA, fetch(lastMediaUrl(".mp4")));
        // The video message takes row 2, after the photo, and shows an image view there.
        row(screen, 2, R.id.iv_message_image);
    }

    @Test
    public void aChosenPictureIsSentAndOtherFilesAreRefused() throws Exception {
        PrivateMessages screen = openWithBob();
        RecordMedia camera = openCamera(screen);
        // A 10-byte text file in the cache directory is the choice that must be refused.
        File notes = write(new File(camera.getCacheDir(), "notes.txt"), 10);
        shadowOf(camera).clickMenuItem(R.id.menu_record_media_select_image_video);
        // The menu item starts the picker for a result; its ACTION_GET_CONTENT intent is read back
        // so that a result can be delivered to it.
        Intent picker = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // receiveResult delivers the file URI to the camera screen as if the picker had returned
        // it.
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        AppHarness.waitFor("the refusal", () -> "Please select a valid media type".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the camera screen open so that another file can be chosen.
        assertFalse(camera.isFinishing());

        File picture = write(new File(camera.getCacheDir(), "beach.png"), 100);
        shadowOf(camera).clickMenuItem(R.id.menu_record_media_select_image_video);
        picker = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Picking a picture closes the screen once its upload starts, so finishing is waited for
        // instead of asserted.
        AppHarness.waitFor("the upload", () -> camera.isFinishing());
        String url = lastMediaUrl(".png");
        // The stored URL ends with the chosen file's own name.
        assertTrue(url.endsWith("beach.png"));
        // Only 100 bytes were written, so the served file is compared with the first 100 bytes of
        // MEDIA.
        assertArrayEquals(Arrays.copyOf(MEDIA, 100), fetch(url));
        row(screen, 1, R.id.iv_message_image);
    }

    /** Bob's phone uploads a file through the upload form and sends its URL to alice. */
    void bobSends(String name) throws Exception {
        // uploadForm gives the target url and a key and policy that the multipart body must repeat
        // as fields.
        JSONObject form = new JSONObject(Backend.call(bob, "uploadForm")).getJSONObject("data");
        HttpURLConnection upload = (HttpURLConnection) new URL(form.getString("url")).openConnection();
        upload.setDoOutput(true);
        // The boundary "b" declared here must match every "--b" line in the body, and "--b--"
        // closes the body.
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = upload.getOutputStream()) {
            // The parts go key, then Policy, then the file with its name; the file bytes follow
            // the blank line that ends the file part's headers.
            out.write(("--b\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + form.getString("key")
                    + "\r\n--b\r\nContent-Disposition: form-data; name=\"Policy\"\r\n\r\n" + form.getString("policy")
                    + "\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(MEDIA);
            out.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The upload answer is XML, and its Location tag holds the stored file's URL, which bob
        // then sends to alice as a message.
        String location = AppUtils.getXmlTagValue(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8), "Location");
        ConversationsTest.send(bob, "alice", location);
    }

    @Test
    public void bobsRecordingAndPhotoPlayAndShowFullScreen() throws Exception {
        bobSends("hello.mp3");
        bobSends("sunset.jpg");
        PrivateMessages screen = openWithBob();
        // The recording takes row 1 and the photo row 2, in the order bob sent them.
        View player = row(screen, 1, R.id.rl_message_audio_container);
        row(screen, 2, R.id.iv_message_image);
        player.findViewById(R.id.rl_message_audio_container).performClick();
        // A received recording is downloaded before it plays, so the stop icon is waited for.
        AppHarness.waitFor("the download to play", () -> player.findViewById(R.id.iv_message_audio_stop).getVisibility() == View.VISIBLE);
        // The download goes to the media directory for conversant 2; its first entry must be the
        // recording, byte for byte.
        File[] downloaded = new File(AppUtils.getMediaDirectory(screen, 2)).listFiles();
        assertTrue(downloaded[0].getName().endsWith("hello.mp3"));
        assertArrayEquals(MEDIA, Files.readAllBytes(downloaded[0].toPath()));

        row(screen, 2, R.id.iv_message_image).findViewById(R.id.iv_message_image).performClick();
        MediaFullscreen full = AppHarness.next(screen, MediaFullscreen.class);
        AppHarness.waitFor("the full screen photo", () -> full.findViewById(R.id.tiv_image).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anUploadTheServerRefusesShowsTheCodesError() {
        PrivateMessages screen = openWithBob();
        screen.findViewById(R.id.ibtn_capture_audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performLongClick();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
        // The session ends elsewhere (signed out on the web), so the server refuses the upload form
        Backend.call(AppUtils.getSessionId(screen), "disconnect");
        // With the session gone, Send gets a refusal from the server and the screen shows the
        // upload error toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("the error", () -> "There was a problem uploading the file, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingTheCameraAndTheFullScreenFreesTheirDevices() {
        RecordMedia camera = openCamera(openWithBob());
        // The first camera is kept before leaving, because the field is read again after the
        // return and must then hold a previewing camera.
        Camera device = ReflectionHelpers.getField(camera, "camera");
        // The user leaves: the OS pauses and stops the screen and takes its preview surface away
        Instrumentation os = ReflectionHelpers.getField(camera, "mInstrumentation");
        os.callActivityOnPause(camera);
        os.callActivityOnStop(camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.sv_camera)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // The camera that was open before leaving must be released once the screen stops and loses
        // its surface.
        assertTrue(shadowOf(device).isReleased());
        // and back: the surface again, with a new preview
        os.callActivityOnRestart(camera);
        os.callActivityOnStart(camera);
        os.callActivityOnResume(camera);
        // The same holder's callbacks are told of a new surface, as on return to the screen.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());

        // setup takes the full-screen activity from creation through resume, with a photo URL on
        // the test server.
        ActivityController<MediaFullscreen> full = Robolectric.buildActivity(MediaFullscreen.class,
                new Intent().putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL, "http://127.0.0.1:8089/media/sunset.jpg")).setup();
        // The player is taken while the screen is live so that its state can be checked after
        // destroy.
        MediaPlayer player = ReflectionHelpers.getField(full.get(), "mediaPlayer");
        full.pause().stop().destroy();
        // END is the MediaPlayer state after release, so destroying the full screen released its
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
