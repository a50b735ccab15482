package com.lorrazo.cclebook;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravedor.cclebook.R;

/**
 * Plays the video at extra "address" full screen, with the "title" above it; closes at the end.
 */
public class VideoPlayActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		((TextView) findViewById(R.id.mediacontroller_file_name)).setText(getIntent().getStringExtra("title"));
		final View progress = findViewById(R.id.probar);
		VideoView videoView = (VideoView) findViewById(R.id.bd_video);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progress.setVisibility(View.GONE);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		String address = getIntent().getStringExtra("address");
		if (address != null) {
			videoView.setVideoURI(Uri.parse(address));
			videoView.start();
		}
	}
}
