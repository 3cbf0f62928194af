package com.belbevo.jardyfifo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

/**
 * Singleton that checks for the lobby package and opens, foregrounds or launches it. Every
 * IGameInterface method is implemented natively.
 */
public class LibInterface implements IGameInterface  {

    static {
        // Runs on first use of the class, so the library is loaded before any native method can be
        // called.
        System.loadLibrary("dygameinterface"); //load the library
    }
	
	private String TAG="LibInterface"; //for android studio log
	private String GAME_ZONE_PACKAGE_NAME = "com.belbevo.gamezone2";
	/**
	 * Name passed to GamezoneCheckIsExist to tell whether the lobby is running.
	 */
	public static String SINGLE_INSTANCE_NAME="GAME_ZONE_SOCKET_SINGLE";

	/**
	 * Null until startGameZoneIfNotRunning runs; DyOverlay's button finishes this activity.
	 */
	public Activity myact=null;
	//for activity result
	private int LOBBY_NOT_EXIST=1;
	private int LOBBY_OPEN=0;
	private int BRING_LOBBY_TO_FRONT=2;
	private int LOBBY_LAUNCH=3;
	
	/**
	 * Unique singleton
	 */
	static private LibInterface _instance = null;
	
    /**
     * Private constructor (to defeat the instantiations)
     */
    private LibInterface () {}
    
    /**
     * Returns the unique singleton
     */
    static public LibInterface getInstance()
    {
    	// Fast path: once created, the instance is returned without taking the lock.
    	if (_instance != null){return _instance;}
    	synchronized (LibInterface.class) { 
	        if (_instance == null) { 
	            _instance = new LibInterface(); 
	        } 
    	} 
        return _instance;
    }

    /**
     * @param context
     * @param sPackage
     * @return
     */
    public boolean IsLobbyExist(Context context, String sPackage)
    {
        boolean bIsExist = false;
        try
        {
    		Log.e(TAG,"IsGameExist iGameVersionCode start");
            // getPackageInfo throws when the package is not installed; the catch then leaves
            // bIsExist false.
            int iGameVersionCode = context.getPackageManager().getPackageInfo(sPackage, 0).versionCode;
    		Log.e(TAG,"IsGameExist iGameVersionCode " + iGameVersionCode);
            String sGameVersionName = context.getPackageManager().getPackageInfo (sPackage, 0).versionName;
            Log.i("dygamezone", String.format("Package : %s , Version Code : %d , Version Name : %s", sPackage, iGameVersionCode,sGameVersionName));
            
            bIsExist = true;
        }catch (Exception e) {
        	Log.e(TAG,"Utility::IsGameExist error");
        }
    	Log.e("is lobby exist",bIsExist+"");
        return bIsExist;
    }
    
	public void SetAlertDialog(final Activity act){
		
		// Posted to the UI thread, so this may be called from any thread. The button ends the
		// whole process.
		act.runOnUiThread(new Runnable(){
		   @Override
		   public void run(){	
		
				AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(act);
				MyAlertDialog.setMessage("请先安装 “动游游戏大厅”!");
				
				/*the positive button closes the calling game*/
				MyAlertDialog.setPositiveButton("确定" , new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					act.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				});
				MyAlertDialog.show();
        }
		});
	}

    /**
     * @param act
     * @return
     */
    public int startGameZoneIfNotRunning(Activity act) {
		// Steps in order: lobby not installed, so show the overlay; started by the lobby, so
		// return; lobby running, so bring it forward and exit; otherwise launch it and exit.
		Log.e(TAG, "20140513_1");
		Log.e(TAG, "Jar version 1.3");
		// Must be set before DyOverlay starts, because its button finishes this activity.
		this.myact=act;//kept so DyOverlay can finish the calling game
		boolean lobbyexist = IsLobbyExist(act, GAME_ZONE_PACKAGE_NAME);
    	if (lobbyexist == false) {
			Log.e(TAG, "Lobby not exist");
			Intent intent = new Intent(act,DyOverlay.class);
			intent.putExtra("AlertDialog", "AlertDialog");//parameter to identify which alertdialog to show
			act.startActivity(intent);
			Log.e(TAG, "startActivity finish");
			return LOBBY_NOT_EXIST;
		
		}
		else {
			Log.e(TAG, "lobby exist");
	        Log.e("startGameZoneIfNotRunning", "startGameZoneIfNotRunning");
			String sParam = GetParameter(act, "FromGameZone");
			// GetParameter never returns null, so length() is always defined. A nonempty
			// "FromGameZone" extra means this game was opened from the lobby.
			if(sParam.length()>0)
				return LOBBY_OPEN;
				
	        //The lobby's single-instance socket tells whether it is running
        	int iSingle=GamezoneCheckIsExist(SINGLE_INSTANCE_NAME);
        	Log.i(TAG, "startGameZoneIfNotRunning, iSingle="+iSingle);

        	//iSingle == 1 means GameZone is running.
        	if(iSingle == 1){
	        	Log.e(TAG, "startGameZoneIfNotRunning, GameZone is running(So File).");
	        	bringGameZone2Front(GAME_ZONE_PACKAGE_NAME,act);
	        	
	             // Tells the lobby which game called it. Sent before finish and kill, since
	             // nothing after killProcess runs.
	             Intent intent = new Intent();
	             intent.setAction("com.belbevo.gamezone2");
	             intent.putExtra(Intent.EXTRA_TEXT, act.getPackageName());
	             act.sendBroadcast(intent);
				act.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
	        	
	        	return BRING_LOBBY_TO_FRONT;
	        }
        	else{
        		return LaunchGameZone(act, GAME_ZONE_PACKAGE_NAME, act.getPackageName());}
	    }
    }
     
     //Brings the running GameZone task back to the front
     private void bringGameZone2Front(String sGameZonePackageName,Activity act){
    	Log.i(TAG, "bringGameZone2Front");

    	ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);           
 	    try { 
 	    	int iTaskID=0;

           	// Takes the first task whose base activity belongs to the lobby package. Id 0 serves
           	// as not found.
           	List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(Integer.MAX_VALUE);
            for(int i=0;i<runningTasks.size();i++){
        		ActivityManager.RunningTaskInfo curTask=runningTasks.get(i);
        		if(sGameZonePackageName.equalsIgnoreCase(curTask.baseActivity.getPackageName())){
        			iTaskID=curTask.id;
        			break;
        		}
        	}
        	if (iTaskID == 0) {
        		Log.e(TAG, "iTaskID == 0");
        		return;
        	}
        	
        	// The matching recent task's base intent is restarted to return to the lobby's
        	// existing task.
        	List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);
            for(int i = 0; i < recentTasks.size(); i++){
            	ActivityManager.RecentTaskInfo recentTask=recentTasks.get(i);
                if(iTaskID == recentTask.id){
                    Intent restartTaskIntent = new Intent(recentTask.baseIntent);
                    if(restartTaskIntent!=null){  
                    	restartTaskIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        try{
                            Log.i(TAG, "bringGameZone2Front , GameZone to front");
                            act.getBaseContext().startActivity(restartTaskIntent);
                        }
                        catch(Exception ex){
                            Log.e(TAG, "bringGameZone2Front, Unable to launch recent task");
                        }
                    }
                    break;
                }  
            }

	     } catch (Exception e) {
	        // Any failure is only logged; the caller still broadcasts and exits.
	        e.printStackTrace();
	     }
    }
     
	/**
	 * Launch the GameZone with the current game name, then close the current game.
	 * @param act Current Activity of the the calling Game.
	 * @param sPackageName Package Name of the GameZone.
	 * @param sGameName Current GameName.
	 */
	private int LaunchGameZone(Activity act, String sPackageName, String sGameName){
		// Always returns LOBBY_LAUNCH, but the process is killed first.
		Log.i(TAG, "sPackageName = " + sPackageName + " , sGameName = " + sGameName);
        
        
        // Find the lobby activiy class name
        PackageManager pkgMgt = act.getPackageManager(); 
               
        Intent it = new Intent(Intent.ACTION_MAIN); 
        it.addCategory(Intent.CATEGORY_LAUNCHER); 
        List <ResolveInfo> ra = pkgMgt.queryIntentActivities(it, 0); 
        
        boolean bFind = false;
        int j = 0;
        // Used when no launcher activity of the package is found; the launch is tried with it
        // anyway.
        String sClassName = "com.belbevo.gamezone2.Logo";
        for (j = 0; j < ra.size(); j++)
        {
        	ActivityInfo ai = ra.get(j).activityInfo; 
        	String sCurPackageName = ai.applicationInfo.packageName;
        	if (sPackageName.equals(sCurPackageName))
        	{
        		sClassName = ai.name;
        		bFind = true;
        		break;
        	}
        }
        if (bFind == false)
        {
        	Log.e(TAG, "not find PackageName:" + sPackageName);
        }
        Log.i(TAG, "Try launch GameZone, sPackageName = "+sPackageName+" , Class Name = "+sClassName);
        
        Intent intent1 = new Intent(Intent.ACTION_MAIN); 
        // NEW_TASK is required because the base context, not an activity, starts it.
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent1.setComponent(new ComponentName(sPackageName, sClassName));
        
        Bundle bundle = new Bundle();
        // The lobby receives the calling game's package name under "GameName".
        bundle.putString("GameName", sGameName);
        
        intent1.putExtras(bundle);
        act.getBaseContext().startActivity(intent1);
  		act.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		return LOBBY_LAUNCH;
	}

    /**
     * Retrieve Intent parameter
     * @param act Current Activity of the Game
     * @param sPara string parameter
     * @return result
     */
    private String GetParameter(Activity act, String sPara) {
		// Returns "" when there are no extras, the key is missing or reading fails. Null extras
		// throw here and are caught.
		String sRtn = "";
		Log.i(TAG, "sPara = " + sPara);
		try
		{
			Bundle bundle = act.getIntent().getExtras();
			sRtn = bundle.getString(sPara);
		}
		catch (Exception e)
		{
			Log.i(TAG," GetParameter : error");
			Log.i(TAG," error :: " + e.toString());
		}
		if (sRtn == null)
		{
			sRtn = "";
		}
		
		return sRtn;
	}

    /**
     * check running or not
     * @param act activity of the game
     * @return true: running
     */
    private boolean checkGameZoneRunning(Activity act) {
		// Compares process names with the lobby package, ignoring case. A null process list yields
		// false.
		boolean bRunning=false;
    	ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if(null != processes) {
			for(ActivityManager.RunningAppProcessInfo process : processes) {
				if(GAME_ZONE_PACKAGE_NAME.equalsIgnoreCase(process.processName)) {
					bRunning = true;
					break;
				}
			}
		}
		return bRunning;
	}

    /*************************************************/
    //function : check whether the po is run or not
    //usage    : call by the main game
    //sPOName  : the po name to be checked
    //return   : 1 when the po is running
    @Override
    public native int GamezoneCheckIsExist(String sPOName);

    /*************************************************/
    //function : monitor the po exist (run or stop) and callback the results
    //usage    : call by the main game
    //return   : 0 : CreateThread success; otherwise : CreateThread fail
    //-----------------------------------------------------------------
    //sPOName : the po name to be monitor
    @Override
    public native int GamezoneExistCheckStart(String sPOName);

    /*************************************************/
    //function : stop to monitor the po exist (run or stop)
    //usage    : call by the main game
    //-----------------------------------------------------------------
    //iGamezoneExistCheckID : the thread id for monitor po exist status
    @Override
    public native void GamezoneExistCheckStop(int iGamezoneExistCheckID);

    ////////////////////////////////////////////////////////////////////////////

    /*************************************************/
    //function : start the client fifo, create thread for read response from server
    //usage    : call by the game zone
    //return   : = 0 fail; != 0 the client thread id
    //sFifoName : the fifo to be used
    @Override
    public native int InterfaceFifoClnStart(String sFifoName);

    /*************************************************/
    //function : stop the client fifo for any reason
    //usage    : call by the game zone
    //iClientHandle : the client thread id
    @Override
    public native void InterfaceFifoStop(int iClientHandle);

    /*************************************************/
    //function : this function is for client to send command to the server
    //Comment  : client call this function to send command to the server, it will insert the
    //			msg into the client thread's queue
    //usage    : call by the game zone
    //return   : = 0 success; otherwise fail
    //-------------------------------------------------
    //iClientHandle : the client thread id
    //sMsg : the msg to be sent
    @Override
    public native int InterfaceFifoWrite(int iClientHandle, String sMsg);

    /*************************************************/
    //function : interface to inform the client time to be out of time, it will set the condition
    //Comment  : to inform the client which is blocked because of time out.
    //usage    : call by the game zone
    //return   : 0 if success; otherwise fail
    //-----------------------------------
    //iClientHandle : the client thread id
    //lTimeInSec  : the client thread to be timeout in seconds
    @Override
    public native int InterfaceFifoWaitMsg(int iClientHandle,long lTimeInSec); //timeout in seconds

    /*************************************************/
    //function : retrieve the fifo status for debug
    //usage    : call by the game zone
    //return   : status
    //-----------------------------------------------
    //iClientHandle : the client thread id
    @Override
    public native int InterfaceFifoStatus(int iClientHandle); //0:not start; 1:start; 2:stop

    /*************************************************/
    //function : this function is for the client to read the msg from the client thread's queue
    //usage    : call by the game zone
    //return   : the msg read from the client thread's queue, if EMPTY it means there is no
    //			 data in the queue
    //-----------------------------------------------
    //iClientHandle : the client thread id
    @Override
    public native String InterfaceFifoRead(int iClientHandle); //read queue
}
