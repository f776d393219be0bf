/*
 * Counts down the minutes passed in "time", plays the audio named by "audio" through MediaHandler
 * and shows mm:ss each second. startCountdown takes a partial wake lock and builds a new
 * CountDownTimer from timeRemaining. Each tick updates timeRemaining, so a pause and resume
 * continue from the time left. The playing flag tracks the audio across the stop and pause buttons
 * and lifecycle callbacks, and at the end FinishedTimer opens and this activity closes.
 */
package com.selrotor.rootchakra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import handler.MediaHandler;

import java.util.concurrent.TimeUnit;

public class TimerActivity extends Activity {

	private MediaHandler audio = new MediaHandler(this);
	private String currentAudio;
	int timeRemaining;
	private  ImageButton buttonpause;
	private CountDownTimer cdTimer;
    private PowerManager.WakeLock wl;
    private Boolean playing = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Minutes to milliseconds: 10 becomes 600000.
		timeRemaining = extras.getInt("time")*60*1000;
		currentAudio = extras.getString("audio");
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.activity_timer );
		startCountdown();
		
		ImageButton buttonstop = findViewById(R.id.buttonstop);
		 buttonstop.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	cdTimer.cancel();
		        	if(playing){
            			audio.stop(0);
		        	}
            		playing = false;
		            finish();
		        }
		    });

		 buttonpause = findViewById(R.id.buttonpause);
		 buttonpause.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	if(playing){
		        		playing = false;
		        		pauseTimer();
		        	}else{
		        		playing = true;
		        		resumeTimer();
		        	}
		        }
		    });
	}
	
	public void startCountdown() {
		wl.acquire();
		// The pause button sets playing to true before calling resumeTimer, so a resume skips
		// reloading the audio.
		if(!playing){
            playMusic();
		}
		
		final TextView mainText = findViewById(R.id.fullscreen_content);
		
		cdTimer = new CountDownTimer(timeRemaining,1000) { 
	          public void onTick(long millisUntilFinished) {
	            	timeRemaining = (int) millisUntilFinished;
	            	// Minutes, then the seconds left over; 125000 ms shows 02:05.
	            	mainText.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
	          }
	          public void onFinish() {
	        	  wl.release();
	              timerFinish(); //Finish Activity
	              }
	        	  }.start();
	}
	
	public void playMusic(){
		audio.load(currentAudio);
		playing = true;
	}
	
	@Override
	protected void onPause() {
		// Leaving the screen pauses the audio and timer and frees the wake lock; the pause button
		// resumes.
		pauseTimer();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		pauseTimer();
		super.onStop();
	}
	
	public void resumeTimer(){
    	audio.resume();
    	startCountdown();
    	playing = true;
        buttonpause.setImageResource(R.drawable.pausebutton);
	}
	
	public void pauseTimer(){
		playing = false;
		audio.pause();
		cdTimer.cancel();
		// the countdown is stopped, so the wake lock taken in startCountdown is no longer needed
		if(wl.isHeld()){
			wl.release();
		}
    	buttonpause.setImageResource(R.drawable.resumebutton);
	}
	
	private void timerFinish() {
		pauseTimer();
		Intent intent = new Intent(this, FinishedTimer.class);
		startActivity(intent);
		finish();
	}

	
}
