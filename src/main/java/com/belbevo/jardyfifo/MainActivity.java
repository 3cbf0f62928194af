package com.belbevo.jardyfifo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Plain activity showing activity_main; it takes no part in LibInterface's lobby checks.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

}
