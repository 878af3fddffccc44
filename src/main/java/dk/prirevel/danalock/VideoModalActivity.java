/*
 * Plays the video at the address in the VIDEO_URL intent extra with standard media controls,
 * starting once the player is prepared, and closes when the videoModal view is tapped.
 */
package dk.prirevel.danalock;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import dk.prirevel.danalock.utils.PCDebug;

public class VideoModalActivity extends Activity {

    public static final String T ="-VIDEO";

    /**
     * Intent extra key under which callers pass the video address.
     */
    public static final String VIDEO_URL = "the_video_url_extra";
    private VideoView mVideoView;
    private MediaController mController;
    private String mVideoURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_modal);

        mVideoView = (VideoView) findViewById(R.id.videoView);
        // Set the media controller
        mController = new MediaController(this);

        mController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mController);

        mVideoURL = getIntent().getStringExtra(VIDEO_URL);
        PCDebug.d("Extra Url: "+mVideoURL);


        // With no extra given, a fixed stream address is played instead.
        if (mVideoURL == null) {
            String videoID = "itUMO7VLl0M";
            mVideoURL = "http://m.youtube.com/watch?v="+videoID;
            mVideoURL = "rtsp://r8---sn-5hn7su7d.c.youtube.com/CiILENy73wIaGQlDl0u1OwzVihMYESARFEgGUgZ2aWRlb3MM/0/0/0/video.3gp";
        }

        mVideoView.setVideoURI(Uri.parse(mVideoURL));

        mVideoView.requestFocus();
        // setVideoURI prepares in the background, so playback starts in this callback rather than
        // right after the URI is set.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                PCDebug.d("Heeey, onPrepared ... ");
                mVideoView.start();
            }
        });

        // A tap anywhere on the modal view closes the activity.
        findViewById(R.id.videoModal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
