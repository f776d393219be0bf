/*
 * Shows the activity_finished_timer layout, the screen opened once a timer countdown reaches zero.
 */
package com.selrotor.rootchakra;

import android.app.Activity;
import android.os.Bundle;

public class FinishedTimer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finished_timer);
	}
}
