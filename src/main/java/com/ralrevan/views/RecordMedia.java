package com.ralrevan.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.UploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Capture screen: a tap takes a photo, and holding the button records video until it is released
 * or the 10 second timer ends. Save uploads the captured file and closes the screen; Cancel
 * returns to the live preview.
 */
public class RecordMedia extends AppCompatActivity {

    // Activity
    Activity activity;
    Context context;
    RalreVan app;

    // Helpers
    SessionState accountManager;
    ImageHelper imageHelper;
    ImageChooserManager imageChooser;

    // Views
    SurfaceView cameraView;
    ProgressBar captureProgress;
    ImageButton captureButton;
    ImageButton saveButton;
    ImageButton cancelButton;
    SurfaceHolder previewHolder;
    TextureView previewTexture;
    ImageView previewImage;

    // Devices
    Camera camera;
    Camera.Size previewSize;
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;

    // Timer for video capture
    CountDownTimer countDownTimer;

    // Status
    boolean previewStopped = false;
    boolean recording = false;

    // Media captured
    String photoPath = "";
    String videoPath = "";
    byte[] photoBytes = null;
    File photoFile = null;
    Bitmap photoBitmap = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_record_media);

        // Initialise the services/state
        initServices();

        // Initialise the views
        initViews();
    }


    /**
     * Initialise the services
     */
    private void initServices()
    {
        // Activity bindings
        activity = this;
        context = this;
        app = (RalreVan) context.getApplicationContext();

        // Account manager
        accountManager = app.getUserSession();

        // Initialise the image helper
        imageHelper = new ImageHelper(context);

        // Image Chooser
        // Initialise the image chooser
        imageChooser = new ImageChooserManager(activity, 291);
        imageChooser.setImageChooserListener(new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage chosenImage) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Check the file has a supported media extension
                        String filePath = chosenImage.getFilePathOriginal();
                        Log.d("Media - Filepath", filePath);

                        if (AppUtils.isNotEmpty(filePath) && (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".png") || filePath.endsWith(".bmp") || filePath.endsWith(".mp4"))) {
                            // Upload the file
                            uploadMedia(filePath);
                        } else {
                            // Show an error
                            AppUtils.showToast(context, "Please select a valid media type", Toast.LENGTH_LONG);
                        }
                    }
                });

            }

            @Override
            public void onError(final String s) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Log and show the error
                        Log.d("ImageChooserManager", "Error: " + s);
                        AppUtils.showToast(context, "There was a problem with the selected image, please try again");
                    }
                });

            }
        });
    }


    /**
     * Initialise the views
     */
    private void initViews()
    {
        // The Surface View
        cameraView = (SurfaceView) findViewById(R.id.sv_camera);

        // The Capture Progress
        captureProgress = (ProgressBar) findViewById(R.id.pb_capture_timer);
        captureProgress.setMax(100);
        captureProgress.setProgress(0);

        // The Capture button
        captureButton = (ImageButton) findViewById(R.id.ibtn_capture_image_video);
        // Returning false lets the click and long-click listeners still fire. ACTION_UP is
        // consumed only while recording, so releasing after a long press does not also trigger the
        // click and take a photo.
        captureButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_UP:
                        // End the capture
                        if (recording) {
                            view.setPressed(false);
                            // Stop the capture
                            stopCapture();
                            return true;
                        }
                        break;

                    default:
                        break;
                }

                return false;
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Take a photo
                takePhoto();
            }
        });
        captureButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Start video
                startRecording();
                // Returning false does not cause an extra click here, because the touch listener
                // consumes the release while recording is true.
                return false;
            }
        });

        // The Save button
        saveButton = (ImageButton) findViewById(R.id.ibtn_confirm_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Get ready to capture another photo/video
                resetControls();
                // The controls and preview are reset first because uploadMedia() calls finish(). A
                // photo path wins over a video path when both are set.
                startPreview();
                stopPlayback();

                // Now confirm the media
                if (AppUtils.isNotEmpty(photoPath)) {
                    confirmPhoto();
                } else if (AppUtils.isNotEmpty(videoPath)) {
                    uploadVideo();
                }
            }
        });

        // The Cancel button
        cancelButton = (ImageButton) findViewById(R.id.ibtn_confirm_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reset the media
                clearMedia(false);
                stopPlayback();

                // Get ready to capture again
                resetControls();
                startPreview();
            }
        });

        // Reset the controls
        resetControls();

        // Initialise the preview objects
        initPreview();
    }


    /**
     * Initialise the preview
     */
    private boolean initPreview()
    {
        // The Window
        activity.getWindow().setFormat(PixelFormat.UNKNOWN);

        // A new Media Player
        mediaPlayer = new MediaPlayer();

        // The Surface Holder
        previewHolder = cameraView.getHolder();
        previewHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                // Camera 0 is opened every time the surface is created and released when the
                // surface is destroyed, so other apps can use it while this screen is away.
                try {
                    // The Camera Object
                    camera = Camera.open(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Another app holds the camera or permission is missing: no preview
                    return;
                }

                try {
                    Camera.Parameters parameters = camera.getParameters();

                    // The Preview Size
                    previewSize = AppUtils.getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), cameraView.getHeight(), cameraView.getWidth());

                    // Set the parameters
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    // The picture size matches the preview size, so a saved photo keeps the aspect
                    // ratio the user saw.
                    parameters.setPictureSize(previewSize.width, previewSize.height);

                    // Picture quality
                    parameters.setJpegQuality(100);

                    // Focus Mode
                    try {
                        // Not every device supports continuous-picture focus, so this failure is
                        // logged and the remaining parameters still apply.
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Update with new parameters
                    try {
                        // A rejected parameter set is logged, and the preview still starts with
                        // the camera's current parameters.
                        camera.setParameters(parameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Set to portrait
                    camera.setDisplayOrientation(90);

                    // Set the preview display
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] bytes, Camera camera) {

                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Start the preview
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
            }
        });

        // The Preview Texture
        previewTexture = (TextureView) findViewById(R.id.tv_preview);
        previewTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
                // The player renders into this texture. INVISIBLE rather than GONE keeps the view
                // in the layout until playRecording() shows it.
                mediaPlayer.setSurface(new Surface(surfaceTexture));
                previewTexture.setVisibility(View.INVISIBLE);
                previewImage.setVisibility(View.GONE);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        // The texture listener above uses previewImage, but that only happens in a later callback,
        // after this assignment.
        previewImage = (ImageView) findViewById(R.id.iv_preview);

        return true;
    }


    /**
     * Start the preview
     * @return boolean
     */
    private boolean startPreview()
    {
        boolean success = false;

        // Returns false and leaves the state unchanged when no camera has been opened yet.
        if (camera != null) {
            // Start the preview
            try {
                camera.startPreview();
                previewStopped = false;
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return  success;
    }


    /**
     * Stops the preview
     * @return boolean
     */
    private boolean stopPreview()
    {
        boolean success = false;

        if (camera != null) {
            // Stop the preview
            try {
                camera.stopPreview();
                previewStopped = false;
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return  success;
    }


    /**
     * Take a photo
     */
    private void takePhoto()
    {
        if (camera != null) {
            // Take the picture
            try {
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] pictureBytes, Camera camera) {
                        // Reset media
                        clearMedia(false);

                        // Save the picture
                        photoPath = AppUtils.getMediaDirectory(context, 3);
                        // The file name is an md5 of the account id plus a timestamp, which keeps
                        // names distinct per user and per capture time.
                        photoPath += "/" + AppUtils.md5(accountManager.getAccount(context).getId() + AppUtils.getFileTimestamp()) + ".jpg";
                        photoFile = savePhoto(pictureBytes, photoPath);

                        // Both the file and the decoded bitmap are required. If decoding fails,
                        // the raw bytes are left on disk but the capture is still reported as a
                        // failure.
                        if (photoFile != null && photoBitmap != null) {
                            // Show the photo
                            previewImage.setVisibility(View.VISIBLE);
                            previewImage.setImageBitmap(photoBitmap);
                            stopPreview();

                            // Show confirmation controls
                            showConfirmControls();
                        } else {
                            // Show an error
                            AppUtils.showToast(context, "There was a problem taking a photo, please try again");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Save a photo
     * @param pictureBytes
     * @param filePath
     * @return the saved file
     */
    private File savePhoto(byte[] pictureBytes, String filePath)
    {
        File photoFile = null;

        try {
            // Save the file to disk
            photoFile = new File(filePath);
            FileOutputStream outputStream = new FileOutputStream(photoFile);
            outputStream.write(pictureBytes);
            outputStream.close();

            // Decode the file
            photoBitmap = imageHelper.decodeRotatedFile(filePath, 2000, 2000, 90);

            // If the bitmap has been decoded and rotated properly
            // Then overwrite the file with the re-encoded bitmap
            if (photoBitmap != null) {
                FileOutputStream fos = new FileOutputStream(photoFile);
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // May return a file that was created even when a later step threw, so callers also check
        // photoBitmap.
        return photoFile;
    }


    /**
     * Confirm a photo
     */
    private void confirmPhoto()
    {
        try {
            // Check if a photo has been found
            if (photoFile == null) {
                // Show an error
                AppUtils.showToast(context, "There was a problem saving the photo");
            } else {
                uploadMedia(photoFile.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Start recording a video
     */
    @SuppressWarnings("deprecation")
    private void startRecording()
    {
        // Without a camera (it could not be opened) there is nothing to record
        if (camera == null) {
            return;
        }

        // We are recording
        recording = true;

        // Unlock the camera
        try {
            // MediaRecorder can only take over the camera after it is unlocked from this process.
            camera.unlock();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Instantiate a new media recorder
        mediaRecorder = new MediaRecorder();

        // Set the camera
        mediaRecorder.setCamera(camera);

        // Set the orientation to portrait
        mediaRecorder.setOrientationHint(90);

        // Set the audio source
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

        // Set the video source
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Set the encoding parameters
        boolean hasCamcorderProfile = true;

        try {
            // Get the 480p profile, falling back to the HIGH profile
            CamcorderProfile camcorderProfile;
            // setProfile() applies the format, encoders, size and bit rate together, so the
            // overrides must be set on the profile before it is applied. 1500000 is 1.5 Mbit/s.
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } else {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }

            if (camcorderProfile != null) {
                camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
                camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
                camcorderProfile.videoBitRate = 1500000;
                mediaRecorder.setProfile(camcorderProfile);
            } else {
                hasCamcorderProfile = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasCamcorderProfile = false;
        }

        // Without a profile, these values are set by hand. The output format must be set before
        // the video size and the encoder.
        if (! hasCamcorderProfile) {
            // Set the format
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // Set this if no profile can be found
            if (previewSize != null) {
                mediaRecorder.setVideoSize(previewSize.width, previewSize.height);
            }
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoEncodingBitRate(1500000);
        }

        // Clear any current media
        clearMedia(false);

        // Set the output video path
        videoPath = AppUtils.getMediaDirectory(context, 4);
        videoPath += "/" + AppUtils.md5(accountManager.getAccount(context).getId() + AppUtils.getFileTimestamp()) + ".mp4";
        mediaRecorder.setOutputFile(videoPath);

        // Set the preview
        mediaRecorder.setPreviewDisplay(previewHolder.getSurface());

        // Start recording the video
        try {
            // The preview is restarted so the recorder has live frames from the camera.
            startPreview();
            mediaRecorder.prepare();
            mediaRecorder.start();

            // Start the timer
            startTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stop the recording
     */
    private void stopRecording()
    {
        // We are no longer recording
        recording = false;

        // Stop the recorder
        if (mediaRecorder != null) {
            try {
                // stop() throws if no valid data was recorded, for example after a very short
                // hold. The exception is logged and the recorder is still released.
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }


    /**
     * Stop the capture (video/image)
     */
    private void stopCapture()
    {
        // The recorder is stopped before the preview so the file is finalised before the camera
        // stream halts. The timer is cancelled so onFinish cannot call this a second time.
        stopRecording();
        stopPreview();
        cancelTimer();

        // Show the confirmation controls
        showConfirmControls();

        // Play the video
        playRecording();
    }


    /**
     * Upload a video
     */
    private void uploadVideo()
    {
        // Upload the file
        uploadMedia(videoPath);
    }


    /**
     * Play the recording
     */
    private void playRecording() {
        try {
            // Make the texture visible first
            previewTexture.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.GONE);

            // Reset the media player
            mediaPlayer.reset();

            // Set the data source
            mediaPlayer.setDataSource(context, Uri.parse(videoPath));

            // Set the preview looping
            mediaPlayer.setLooping(true);

            // Set the callbacks
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e("onError", "what: " + what + " & extra: " + extra);
                    // Returning false means the player's completion listener is also called after
                    // an error.
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // prepareAsync() returns before the player is ready, so playback starts only
                    // in this callback.
                    mediaPlayer.start();
                }
            });

            // Jump in
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stop the playback
     */
    private void stopPlayback()
    {
        if (mediaPlayer != null) {
            // Playback is stopped but the player is not released, because it is reused for the
            // next recording.
            mediaPlayer.stop();
        }

        // Hide the preview texture again
        previewTexture.setVisibility(View.INVISIBLE);
        previewImage.setVisibility(View.GONE);
    }


    /**
     * Clear any photo/video temp data
     * @param deleteItems whether to delete the files as well
     */
    private void clearMedia(boolean deleteItems)
    {
        // With false, only the fields are cleared and the files stay on disk. Uploads rely on this
        // because they still need to read the file.
        if (deleteItems) {
            // clear the photo
            if (AppUtils.isNotEmpty(photoPath)) {
                File photo = new File(photoPath);
                if (photo.exists()) {
                    photo.delete();
                }
            }
        }

        photoPath = "";
        photoBytes = null;

        if (deleteItems) {
            // clear the video
            if (AppUtils.isNotEmpty(videoPath)) {
                File video = new File(videoPath);
                if (video.exists()) {
                    video.delete();
                }
            }
        }
        videoPath = "";
    }


    /**
     * Reset the controls
     */
    private void resetControls()
    {
        // Reset the progress control
        captureProgress.setProgress(0);

        // Hide the action buttons
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        // Show the capture button
        captureButton.setVisibility(View.VISIBLE);
    }


    /**
     * Show the confirm control buttons (save/cancel), and
     * hide the capture button.
     */
    private void showConfirmControls()
    {
        // Hide the capture button
        captureButton.setVisibility(View.GONE);

        // Show the action buttons
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }


    /**
     * Start the timer to record a video
     */
    private void startTimer()
    {
        // Reset the progress
        captureProgress.setProgress(0);

        // Initialize the countdown timer
        countDownTimer = new CountDownTimer(10000, 200) {

            @Override
            public void onTick(long millisUntilFinished) {
                int progress = captureProgress.getProgress();

                if (progress < captureProgress.getMax()) {
                    captureProgress.setProgress(progress + 2);
                }
            }

            @Override
            public void onFinish() {
                // Ticks can be skipped, so the bar is forced to full before the capture ends.
                captureProgress.setProgress(captureProgress.getMax());
                stopCapture();
            }
        };

        // Start the timer
        countDownTimer.start();
    }


    /**
     * Cancel the timer
     */
    private void cancelTimer()
    {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


    /**
     * Upload the media
     * @param mediaPath
     */
    private void uploadMedia(String mediaPath)
    {
        // The path is captured before clearMedia(false) resets the fields. Passing mediaPath keeps
        // the upload pointed at the chosen file.
        if (AppUtils.isNotEmpty(mediaPath)) {
            // Remove the media
            clearMedia(false);
            UploadHelper.uploadFileWithPolicy(activity, mediaPath, app.getUserSession().getUploadCallback());

            // Now finish the activity
            finish();
        } else {
            // Show a failure
            AppUtils.showToast(context, "No valid file found, please try again", Toast.LENGTH_LONG);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ensure correct selection
        if (resultCode == RESULT_OK && (requestCode == 291 || requestCode == 294)) {
            // Pass the result to the image chooser
            imageChooser.submit(requestCode, data);
        }

        // Check request code
        // If this is a browsed file
        if (requestCode == 444 && resultCode == RESULT_OK) {
            // Check the file has a supported media extension
            String filePath = ImageHelper.getPathFromUri(activity, data);
            Log.d("Media - Filepath", filePath);

            if (AppUtils.isNotEmpty(filePath) && (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".png") || filePath.endsWith(".bmp") || filePath.endsWith(".mp4"))) {
                // Upload the file
                uploadMedia(filePath);
            } else {
                // Show an error
                AppUtils.showToast(context, "Please select a valid media type", Toast.LENGTH_LONG);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.record_media, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.menu_record_media_select_image_video:
                try {
                    imageChooser.choose();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return true;

            default:
                // Do nothing
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Start the preview again
        if (captureButton.getVisibility() == View.VISIBLE) {
            startPreview();
        } else if (AppUtils.isNotEmpty(videoPath)) {
            playRecording();
        } else {
            stopPreview();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Recording, preview, timer and playback are all stopped when the screen leaves the
        // foreground. The camera itself is released with the preview surface.
        stopRecording();
        stopPreview();
        cancelTimer();

        // Stop playback
        stopPlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (camera != null) {
            camera.release();
        }
    }
}
