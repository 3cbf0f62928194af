/*
 * Shows a blocking notice when the launch intent's "AlertDialog" extra equals "AlertDialog", as
 * LibInterface.startGameZoneIfNotRunning sets when the lobby package is missing; its button ends
 * the calling game and the process.
 */
package com.belbevo.jardyfifo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.LinearLayout;

public class DyOverlay extends Activity {

@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.e("DyOverlay","oncreate");
		String sRtn=DyOverlay.this.getIntent().getExtras().getString("AlertDialog");
		if(sRtn != null){
			if(sRtn.compareTo("AlertDialog") == 0)
			{
				AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
				MyAlertDialog.setMessage("请至 “应用商店”或 “市场” ，下载安装 “动游游戏大厅”!");
				// Not cancelable, so the back key cannot dismiss it and the button is the only way
				// out.
				MyAlertDialog.setCancelable(false);
				
				/*the positive button closes the calling game*/
				MyAlertDialog.setPositiveButton("确定" , new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					// myact was stored by startGameZoneIfNotRunning before this activity was
					// started.
					LibInterface.getInstance().myact.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				});
				MyAlertDialog.show();				
			}
		}
		
		// An empty layout gives the overlay a blank view behind the dialog.
		LinearLayout layout = new LinearLayout(this);
		setContentView(layout);
	}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.activity_dy_overlay, menu);
	return true;
}

}
