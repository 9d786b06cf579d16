/*
 * Plays a video Uri from its arguments on a SurfaceView, with a play/pause button and a seek bar.
 * getInstance stores the Uri and an optional looping flag; onCreateView reads them, inflates the
 * views and registers a surface callback. A VideoPlayerVippieAuth is built, wired to the controls
 * and started only once the surface exists. The player is cleaned up when the surface is created
 * again and when the fragment is destroyed, and tapping the video finishes the hosting activity.
 */
package unique.packagename.features.views;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.features.player.audio.VideoPlayerVippieAuth;

public class SimpleVideoPlayerFragment extends Fragment {
    SurfaceView mSurfaceView;
    ImageView mPlayPause;

    public static final String URI_KEY = "uri";
    Uri mUri;

    public static final String LOOPING_ENABLED = "looping";
    boolean mLoopingEnabled;

    VideoPlayerVippieAuth mPlayer;

    AppCompatSeekBar mSeekBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        mUri = b.getParcelable(URI_KEY);
        // An absent flag reads as false, so the one-argument getInstance gives non-looping
        // playback.
        mLoopingEnabled = b.getBoolean(LOOPING_ENABLED);
        View v = inflater.inflate(R.layout.surface_fragment, container, false);
        mSurfaceView = (SurfaceView) v.findViewById(R.id.surface);
        mPlayPause = (ImageView) v.findViewById(R.id.play);
        mSeekBar = (AppCompatSeekBar) v.findViewById(R.id.seek_bar);
        initVideo();
        return v;
    }
    
    /**
     * Every listener uses mPlayer, so this runs only after mPlayer is assigned in surfaceCreated,
     * and again for each new player so the completion listener sits on the current one.
     */
    final void setupListeners(){
    	setupPlayPauseListener();
    	setupSeekBarListener();
    	setupFinishListener();
    	setupOnCompleteListener();
    }
    
    private void setupOnCompleteListener() {
    	mPlayer.setCustomOncompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Restores the play icon when playback ends so the next tap starts it again.
				mPlayPause.setImageResource(R.drawable.play_arrow);
			}
		});    	
    }    
    
    private void setupFinishListener() {
    	mSurfaceView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getActivity().finish();				
			}
		});
	}

	private void setupSeekBarListener() {
    	mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	
        	// Remembers whether the drag paused playback, so onStopTrackingTouch resumes only in
        	// that case.
        	public boolean isPaused = false;
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                if (fromUser) {
                	// Only user drags seek; progress changes set by code arrive with fromUser
                	// false and are ignored.
                	mPlayer.startFromPosiotn(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    isPaused = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPaused) {
                    mPlayer.play();
                }
            }
        });
    }

    private void setupPlayPauseListener() {
    	 mPlayPause.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            // The icon is switched with the state, showing play_arrow while paused and
    	            // ic_calling_toggle_hold while playing.
    	            if (mPlayer.isPlaying()) {
    	                mPlayer.pause();
    	                mPlayPause.setImageResource(R.drawable.play_arrow);
    	            } else {
    	                mPlayer.play();
    	                mPlayPause.setImageResource(R.drawable.ic_calling_toggle_hold);
    	            }
    	        }
    	    });
	}

	@Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initVideo() {
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d("ContactInfo First surface created!");
                // A new player is made each time the surface is created; the previous one is released.
                if (mPlayer != null) {
                    mPlayer.cleanup();
                }
                mPlayer = new VideoPlayerVippieAuth(getActivity());
                setupListeners();
                // The builder receives surface, Uri, looping flag and seek bar before build, and
                // play is called only after build.
                mPlayer.withSurfaceView(mSurfaceView).withUri(mUri).withLooping(mLoopingEnabled).withProgressbar(mSeekBar).build();
                mPlayer.play();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only logs; the player is kept until a new surface replaces it or the fragment is
                // destroyed.
                Log.d("ContactInfo First surface destroyed!");
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the player's resources when the fragment goes away; there is none if the surface was never created.
        if (mPlayer != null) {
            mPlayer.cleanup();
        }
        super.onDestroy();
    }


    public static SimpleVideoPlayerFragment getInstance(Uri uri) {
        SimpleVideoPlayerFragment f = new SimpleVideoPlayerFragment();
        Bundle b = new Bundle();
        b.putParcelable(URI_KEY, uri);
        f.setArguments(b);
        return f;
    }

    /**
     * Adds the looping flag to the bundle made by the one-argument version, so both keys travel in
     * the same arguments.
     */
    public static SimpleVideoPlayerFragment getInstance(Uri uri, boolean looping) {
        SimpleVideoPlayerFragment f = getInstance(uri);
        f.getArguments().putBoolean(SimpleVideoPlayerFragment.LOOPING_ENABLED, looping);
        return f;
    }
}
