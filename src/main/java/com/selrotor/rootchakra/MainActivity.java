/*
 * Runs the main screen, where the user steps through audios with the arrow images, picks a length
 * of 1 to 59 minutes and starts a session. Starting checks audios.isDownloaded(). If that is false
 * and a network is active, DownloadMusicfromInternet streams currentAudio's URL into the app's
 * external files directory while a progress dialog shows. Its onPostExecute opens TimerActivity
 * once audios reports the file present. The Cancel button and the background read loop share the
 * cancelDownload flag, and launchBootstrap either asks for an e-mail address or loads the stored
 * user.
 */
package com.selrotor.rootchakra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import handler.Audios;

import helpers.PostEmail;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import objects.Audio;
import objects.User;

public class MainActivity extends Activity {

    /**
     * Minutes chosen in the spinner, set by its listener and passed to TimerActivity as the "time"
     * extra.
     */
    private int timeSelected;
    /**
     * The audio whose image is shown; replaced by changeAudio and read by both the download task
     * and startTimerActivity.
     */
    private Audio currentAudio;
	private Audios audios;
	ImageView currentImage;
    boolean developerMode = false;
    private User user;
    private Boolean firstTime = false;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        TextView quoteTextView = findViewById(R.id.quoteTextView);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/RockSalt.ttf");
	    quoteTextView.setTypeface(myTypeface);
	    String quote = getResources().getString(R.string.maintext);
	    quoteTextView.setText(quote);
    	
        // Audios holds the position in the audio list; getCurrentAudio gives the one shown first.
        audios = new Audios(this);
        currentAudio =  audios.getCurrentAudio();
        
     
        ImageView leftArrow = findViewById(R.id.leftArrow);
        ImageView rightArrow = findViewById(R.id.rightArrow);
        currentImage = findViewById(R.id.audioArea);
        ImageButton startmeditating = findViewById(R.id.startAudioButton);
        
        String newAudioImage = currentAudio.getAudioSlug();
        // Drawables are looked up by the audio's slug, so each slug needs a drawable of the same
        // name; getIdentifier returns 0 when none matches.
        currentImage.setImageResource(getResources().getIdentifier(newAudioImage,"drawable", getPackageName()));
        
           
    
        // May open the registration modal on top of this screen before any button is used.
        launchBootstrap();
        
        leftArrow.setOnClickListener(new View.OnClickListener() {                
	         public void onClick(View v) {
	        	changeAudio(false);
	         }		
		});
		
		rightArrow.setOnClickListener(new View.OnClickListener() {                
	         public void onClick(View v) {
	        	changeAudio(true);
	         }		
		});
    
		startmeditating.setOnClickListener(new View.OnClickListener() {                
	         public void onClick(View v) {
	        	 //Start Activity and pass time to count down timer activity; download the audio first if needed.
	        	 if(audios.isDownloaded()){
	        		 startTimerActivity();
	        	 }else{
	        		 if(isInternetAvailable()){
	        			 // The download runs off the UI thread, so the timer is started later from
	        			 // onPostExecute and not here.
	        			 new DownloadMusicfromInternet().execute(currentAudio.getUrl());
	        		 }else{
	        			 new AlertDialog.Builder(MainActivity.this)
	        		    	.setTitle("No Internet Connection")
	        		    	.setMessage("It appears like you're not connected to the Internet. Please connect to the Internet so you can download this audio.")
	        		    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        		        	public void onClick(DialogInterface dialog, int which) { 
	        		        	}
	        		     	 })
	        		    	.setIcon(android.R.drawable.ic_dialog_alert)
	        		     	.show();
	        		 }
	        		 
	        	 }
	        	 
	         }		
		});
        
        //fill dropdown menu
        String[] strings = new String[59];
        
        for (int i = 0; i < strings.length; i++) {
            // Index i holds i+1 minutes, giving "1 Minute", "2 Minutes" up to "59 Minutes".
            strings[i] = (i+1)+" Minute"+((i+1 == 1)?"":"s");
        }
        
               
        final Spinner spinner = findViewById(R.id.spinnerchoose);
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, strings));
        // Index 9 is the "10 Minutes" entry, the default length.
        spinner.setSelection(9);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

    		@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               // Every non-digit is stripped, so "10 Minutes" parses to 10 and timeSelected stays
               // in minutes.
               timeSelected = Integer.parseInt(spinner.getItemAtPosition(position).toString().replaceAll("\\D+",""));
            }

    		@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
    }
    
    /**
     * Passes the minute count and the audio slug; TimerActivity converts the minutes to
     * milliseconds.
     */
    private void startTimerActivity() {
    	Bundle dataBundle = new Bundle();
        dataBundle.putInt("time", timeSelected);
        dataBundle.putString("audio",currentAudio.getAudioSlug());
        Intent myIntent = new Intent(MainActivity.this, TimerActivity.class);
        myIntent.putExtras(dataBundle);
        startActivity(myIntent);
	}

    
    /**
     * Reports only whether an active network exists, not whether the audio URL can be reached.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null;
    }
    
    /**
     * true steps forward and false steps back; the image is then refreshed from the new slug the
     * same way onCreate does it.
     */
    private void changeAudio(boolean direction){
    	if(direction){
    		currentAudio = audios.nextAudio();
    	}else{
    		currentAudio = audios.previousAudio();
    	}
    	
    	String newAudioImage = currentAudio.getAudioSlug();
        currentImage.setImageResource(getResources().getIdentifier(newAudioImage,"drawable", getPackageName()));
    }
    
    
    
    // LOADER
 // Progress Dialog
 	private ProgressDialog prgDialog;
 	// Progress Dialog Type 0
 	public static final int progress_bar_type = 0;
 	
    
	/**
	 * Builds and shows the download dialog for id 0 with a random quote from R.array.randomquotes
	 * appended, and returns null for any other id. Progress runs 0 to 100 to match the percentages
	 * doInBackground publishes.
	 */
	protected Dialog createDialog(int id) {
		String[] array = getResources().getStringArray(R.array.randomquotes);
		Random rgenerator = new Random();
		String randomStr = array[rgenerator.nextInt(array.length)];
		
		switch (id) {
		case progress_bar_type: // we set this to 0
			prgDialog = new ProgressDialog(this);
			prgDialog
					.setMessage("Downloading MP3 file. Don't forget to wear your headphones...\n\n"+randomStr);
			prgDialog.setIndeterminate(false);
			prgDialog.setMax(100);
			prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prgDialog.setCancelable(false);
			prgDialog.setButton(DialogInterface.BUTTON2,  "Cancel",
	                new DialogInterface.OnClickListener() {
	
	                   
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Setting the flag makes the read loop stop at its next chunk and
							// delete the partial file, and onPostExecute then skips both the
							// dismiss and the timer.
							cancelDownload = true;
						}

	                });
			prgDialog.show();
			return prgDialog;
		default:
			return null;
		}
	}
	
	/**
	 * Written by the Cancel button on the UI thread and read by the download task; reset to false
	 * when each download begins.
	 */
	boolean cancelDownload = false;
 
 	/**
 	 * Background Async Task to download file
 	 * */
 	class DownloadMusicfromInternet extends AsyncTask<String, String, String> { 	
		/* Checks if external storage is available for read and write */
 		public boolean isExternalStorageWritable() {
		    String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		        return true;
		    }
		 
		    return false;
		}
		
		
 		/**
 		 * Before starting background thread Show Progress Bar Dialog
 		 * */
 		@Override
 		protected void onPreExecute() {
 			super.onPreExecute();
 			createDialog(progress_bar_type);
 		}

 		 		
 		/**
 		 * Downloading file in background thread
 		 * */
 		@Override
 		protected String doInBackground(String... f_url) {
 			isExternalStorageWritable();
 			// The file name is taken from currentAudio when the background work runs, and it is
 			// the same name onPostExecute checks.
 			String outputPath = getExternalFilesDir(null) + "/" + currentAudio.getAudioSlugWithMp3();
 			
 			try {
 				cancelDownload = false;
 				int count;
 				int lenghtOfFile = 0;
 				URL url = new URL(f_url[0]);
 				URLConnection conection = url.openConnection();
 				conection.connect();
 				// getting file length
 				lenghtOfFile = conection.getContentLength();
 				// Streams are read and written in chunks of this size.
 				int bufferSize = 4096;
 				// input stream to read file - with 4k buffer
 				InputStream input = new BufferedInputStream(url.openStream(),
 						bufferSize);
 				// Output stream to write file TO STORAGE
 				OutputStream output = new FileOutputStream(outputPath);
 				byte data[] = new byte[bufferSize];
 				long total = 0;
 				while ((count = input.read(data)) != -1) {
 					// Checked before writing, so the chunk just read is dropped once cancel is
 					// seen.
 					if(cancelDownload) break;
 					total += count;
 					// publishing the progress....
 					int progressInt = (int) ((total * 100) / lenghtOfFile);
 					publishProgress("" + progressInt);
 					
 					output.write(data, 0, count);
 				}
 				// flushing output
 				output.flush();
 				// closing streams
 				output.close();
 				input.close();
 				// A cancelled download leaves a partial file, which is removed so no incomplete
 				// audio remains under that name.
 				if(cancelDownload){
 					File file = new File(outputPath);
 					file.delete();
 				}
 			} catch (Exception e) {
 				// A failure deletes what was written, so onPostExecute finds no audio and starts no
 				// timer.
 				Log.e("Error: ", e.getMessage());
 				new File(outputPath).delete();
 			}
 			return null;
 		}
 	 
		/**
 		 * Updating progress bar
 		 * */
 		protected void onProgressUpdate(String... progress) {
 			// setting progress percentage
 			prgDialog.setProgress(Integer.parseInt(progress[0]));
 		}
 	 
 		@Override
 		protected void onPostExecute(String file_url) {
 			// Checks the saved file by its mp3 name before isDownloaded decides whether the timer
 			// starts.
 			audios.audioExists(currentAudio.getAudioSlugWithMp3());
 			// On cancel the dialog was already dismissed by its Cancel button, so nothing is left
 			// to dismiss.
 			if(!cancelDownload){
				// If the download failed, the dialog is still dismissed but no session starts.
				if(audios.isDownloaded()){
					startTimerActivity();
				}
				prgDialog.dismiss();
 			}
 		}
 	}
 	
 	/**
 	 * Shows a registration dialog that cannot be cancelled. On Submit, a valid address is posted
 	 * through PostEmail and saved to the "PREFERENCE" preferences. An invalid one reopens this
 	 * dialog with an error message, so it repeats until a valid address is given.
 	 */
 	public void firstLaunchModal(String message){
		LinearLayout layout= new LinearLayout(this); 
        layout.setOrientation(LinearLayout.VERTICAL); 
        
        // Only emailInput is added to the layout, and the stored name is always "".
        final EditText nameInput = new EditText(this);
          
        final EditText emailInput = new EditText(this);
            
        nameInput.setHint("Enter your first name.");
        emailInput.setHint("Enter your e-mail address here.");
        
        layout.addView(emailInput); 
  
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
		alert.setTitle("Quick Registration");
		alert.setView(layout);
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name= "";
				String email = emailInput.getText().toString().trim();
				User u = new User(name,email);
				PostEmail postIt = new PostEmail(u);
				if(postIt.isValidEmail(email)){
					 postIt.post();
					 
					 getSharedPreferences("PREFERENCE", MODE_PRIVATE)
				     .edit()
				     .putString("name", name)
				     .putString("email", email)
				     .commit();
				} else {
					 firstLaunchModal("Please Enter a Valid E-mail Address to Continue.");
				}
			}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
		//Make Keyboard activate automatically.
		alertDialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
 	
	public void launchBootstrap(){
		// An empty stored e-mail means no registration yet; developerMode skips the modal.
		if (getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("email", "").equals("") && !developerMode){
			firstLaunchModal("Quick registration. Enter your e-mail address below to save your settings and receive updates.");
		}else{
			// A stored e-mail builds the user from the saved name and e-mail.
			user = new User(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("name", ""),getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("email", ""));
		}
	}

	
}
