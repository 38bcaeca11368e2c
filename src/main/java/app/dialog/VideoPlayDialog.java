/*
 * Plays the video at videoPath as soon as the dialog is created, with a MediaController for
 * playback controls, and closes the dialog when the video view is tapped.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.belredor.photorecovery.R;

public class VideoPlayDialog extends Dialog {

    public Context context;
    public String videoPath;
    public VideoView videoView;
    public VideoPlayDialog(Context context, String videoPath) {
        super(context);
        this.context = context;
        this.videoPath = videoPath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_play);
        videoView = (VideoView)findViewById(R.id.player);
        videoView.setVideoURI(Uri.parse(videoPath));
        // The controller is built on the stored context and attached to the view, giving the user
        // play, pause and seek controls over the playing video.
        MediaController controller = new MediaController(context);
        videoView.setMediaController(controller);
        videoView.requestFocus();
        videoView.start();
        videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
