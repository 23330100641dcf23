/*
 * Shows one media file full screen, taken from the URL passed in the intent extra. The type from
 * AppUtils.getMediaType picks the path: type 3 is shown as an image through ImageHelper, and type
 * 4 plays as video from a local file in the media directory. A missing video file is downloaded
 * first, and playMedia then runs again with downloading turned off. The video plays through one
 * MediaPlayer drawn on the TextureView's surface, and the lifecycle methods pause, resume and
 * release that player. Each show method makes exactly one of the image, video, loading or message
 * views visible.
 */
package com.ralrevan.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.DownloadHelper;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.TouchImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class MediaFullscreen extends Activity {

    TouchImageView imageView;
    TextureView videoView;
    ProgressBar loadingView;
    TextView messageView;

    RalreVan app;
    SessionState sessionManager;
    ImageHelper imageLoader;
    /**
     * Created in initServices, then released and set to null in onDestroy; the click handler and
     * lifecycle methods check for null.
     */
    MediaPlayer mediaPlayer;

    Context context = null;

    /**
     * Key under which callers put the media URL.
     */
    public static String EXTRA_MEDIA_FILE_URL = "media_file_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.screen_media_fullscreen);

        // Services and views must exist before playMedia, which uses both.
        initServices();
        initViews();

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle or a missing key shows a message instead of media.
        if(extras != null && extras.containsKey(EXTRA_MEDIA_FILE_URL)){
            String mediaFileUrl = extras.getString(EXTRA_MEDIA_FILE_URL);
            playMedia(mediaFileUrl, true);
        }else{
            showMessage("No media file found");
        }
    }

    private void initServices(){
        context = this;
        app = (RalreVan) context.getApplicationContext();
        sessionManager = app.getUserSession();
        imageLoader = new ImageHelper(context);
        mediaPlayer = new MediaPlayer();
    }

    private void initViews(){
        imageView = findViewById(R.id.tiv_image);
        videoView = findViewById(R.id.tv_video);
        loadingView = findViewById(R.id.pb_loading);
        messageView = findViewById(R.id.tv_message);
    }

    /**
     * attemptAutoDownload allows one download: the download callback calls back with false, so a
     * file that is still missing shows a toast instead of downloading again.
     */
    private void playMedia(final String mediaUrl, final boolean attemptAutoDownload){
            showLoading();
            // Any type other than 3 or 4 leaves only the loading view showing.
            if(AppUtils.getMediaType(mediaUrl) == 3) {
                imageLoader.displayImage(context, mediaUrl, imageView, loadingView);
                // The view switches to the image at once, without waiting for the loader.
                showImage();
            }else if(AppUtils.getMediaType(mediaUrl) == 4){
                String mediaDirectory = AppUtils.getMediaDirectory(context, 4);
                String[] mediaFileUrlParts = mediaUrl.split("/");
                // The last path segment names the local copy, so a URL ending in "/clip.mp4" maps
                // to the media directory plus "/clip.mp4".
                final String videoFileName = mediaFileUrlParts[mediaFileUrlParts.length -1];
                final String videoFilePath = mediaDirectory + "/" + videoFileName;
                if (new File(videoFilePath).exists()) {
                    videoView.setVisibility(View.VISIBLE);
                    // A tap pauses the video while it plays and resumes it otherwise.
                    videoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                } else {
                                    mediaPlayer.start();
                                }
                            }
                        }
                    });

                    // Playback is set up only once a surface exists, because the player needs one
                    // to draw on.
                    videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            try{
                                FileInputStream fis = new FileInputStream(videoFilePath);
                                FileDescriptor fdDescriptor = fis.getFD();
                                Surface videoSurface = new Surface(surface);
                                mediaPlayer.setSurface(videoSurface);
                                // reset puts the player back in the idle state, which
                                // setDataSource needs.
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(fdDescriptor);
                                // The player keeps its own copy of the descriptor
                                fis.close();
                                mediaPlayer.setLooping(true);
                                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        Log.e("onError", "what: " + what + " & extra: " + extra);
                                        // Returning false means the error is not marked as
                                        // handled.
                                        return false;
                                    }
                                });
                                // Playback starts and the spinner gives way to the video only
                                // after asynchronous preparation ends.
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer player) {
                                        showVideo();
                                        mediaPlayer.start();
                                    }
                                });
                                mediaPlayer.prepareAsync();
                            }catch(Exception e){
                                e.printStackTrace();
                                AppUtils.showToast(context, "There was a problem playing the video, please try again", Toast.LENGTH_LONG);
                            }
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            return false;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                        }
                    });
                }else{
                    if(attemptAutoDownload){
                        // The file is saved under the same directory and name, so the exists check
                        // can find it on the next pass.
                        DownloadHelper.download(this, mediaUrl, mediaDirectory, videoFileName, new DownloadHelper.Callback(){
                            @Override
                            public void onStart() {
                                showLoading();
                            }

                            @Override
                            public void onComplete(boolean status, String downloadedFilePath) {
                                // The success flag is not read; a failure ends in the toast on the
                                // next pass because downloading is then off.
                                playMedia(downloadedFilePath, false);
                            }
                        });
                    }else {
                        AppUtils.showToast(context, "There was a problem playing the video, please try again", Toast.LENGTH_LONG);
                    }
                }

            }
    }

    private void showLoading(){
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
    }

    private void showMessage(String message){
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    private void showImage(){
        imageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

    private void showVideo(){
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the player that onPause paused.
        if(mediaPlayer != null){
            mediaPlayer.start();
        }

        AppUtils.trackActivity(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mediaPlayer != null){
            // Only a playing player is paused.
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        AppUtils.trackActivity(this, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the field to null after release keeps the click handler and lifecycle methods
        // from using the released player.
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


}
