/*
 * Exercises the library's singleton entry point under Robolectric: name-existence checks, the
 * existence monitor, the FIFO client and the lobby start decision made by
 * startGameZoneIfNotRunning. Native tests launch the helper at target/native/gamezone holding a
 * chosen name, and tearDown destroys it. Lobby tests build a MainActivity and fake the package and
 * activity managers. They then check the returned code, the started intent, any dialog, and
 * whether the game finished and killed its own process.
 */
package com.belbevo.jardyfifo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LibInterfaceTest {

	/**
	 * The same instance serves every test, so anything a test starts must be stopped before that
	 * test ends.
	 */
	private final LibInterface lib = LibInterface.getInstance();
	/**
	 * Null until a test starts the helper; tearDown uses it to destroy whatever is still running.
	 */
	private java.lang.Process gamezone;
	private static final String LOBBY = "com.belbevo.gamezone2";

	/** Starts the lobby's stand-in holding sName, and waits until it holds it. */
	private void startGamezone(String sName) throws Exception {
		gamezone = new ProcessBuilder("target/native/gamezone", sName).start();
		// Blocks until the helper prints its first line, which tells the test the name is held
		// before the library is called.
		new BufferedReader(new InputStreamReader(gamezone.getInputStream())).readLine();
	}

	private void stopGamezone() throws Exception {
		gamezone.destroy();
		// Waiting for exit frees the name before the next check, which the "stopped" log test
		// depends on.
		gamezone.waitFor();
	}

	@After
	public void tearDown() throws Exception {
		if (gamezone != null) stopGamezone();
	}

	@Test
	public void checkIsExistSeesTheHeldName() throws Exception {
		// Returns 0 before the helper exists and 1 after, so the check follows the live holder of
		// the name.
		assertEquals(0, lib.GamezoneCheckIsExist("jardyfifo.check"));
		startGamezone("jardyfifo.check");
		assertEquals(1, lib.GamezoneCheckIsExist("jardyfifo.check"));
	}

	private void waitForLog(String sMsg) throws Exception {
		// Polls the captured log up to 50 times at 100 ms, about five seconds, because the monitor
		// reports from another thread.
		for (int i = 0; i < 50; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dygameinterface"))
				if (item.msg.equals(sMsg)) return;
			Thread.sleep(100);
		}
		throw new AssertionError("not logged: " + sMsg);
	}

	@Test
	public void existCheckLogsRunningThenStopped() throws Exception {
		startGamezone("jardyfifo.monitor");
		assertEquals(0, lib.GamezoneExistCheckStart("jardyfifo.monitor"));
		try {
			waitForLog("jardyfifo.monitor running");
			stopGamezone();
			waitForLog("jardyfifo.monitor stopped");
		} finally {
			// Stop the monitor even when a wait times out, since the shared instance would
			// otherwise keep it running into later tests.
			lib.GamezoneExistCheckStop(0);
		}
	}

	@Test
	public void fifoClientSendsAndReadsLines() throws Exception {
		startGamezone("jardyfifo.fifo");
		int iHandle = lib.InterfaceFifoClnStart("jardyfifo.fifo");
		// A zero handle means the client could not connect, as the error test shows for a name
		// nobody holds.
		assertNotEquals(0, iHandle);
		// Status is 1 while connected and 2 after InterfaceFifoStop; an unknown handle such as
		// 1000 reads 0.
		assertEquals(1, lib.InterfaceFifoStatus(iHandle));
		assertEquals(0, lib.InterfaceFifoWrite(iHandle, "first"));
		assertEquals(0, lib.InterfaceFifoWrite(iHandle, "second"));
		// Each wait returns 0 once a line is ready, and the lines come back in write order; an
		// empty string means nothing is left.
		assertEquals(0, lib.InterfaceFifoWaitMsg(iHandle, 5));
		assertEquals("first", lib.InterfaceFifoRead(iHandle));
		assertEquals(0, lib.InterfaceFifoWaitMsg(iHandle, 5));
		assertEquals("second", lib.InterfaceFifoRead(iHandle));
		assertEquals("", lib.InterfaceFifoRead(iHandle));
		lib.InterfaceFifoStop(iHandle);
		assertEquals(2, lib.InterfaceFifoStatus(iHandle));
	}

	@Test
	public void fifoClientErrors() throws Exception {
		assertEquals(0, lib.InterfaceFifoClnStart("jardyfifo.nobody"));
		assertEquals(0, lib.InterfaceFifoStatus(1000));
		startGamezone("jardyfifo.idle");
		int iHandle = lib.InterfaceFifoClnStart("jardyfifo.idle");
		// The idle helper never sends anything, so waiting with timeout 1 returns nonzero.
		assertNotEquals(0, lib.InterfaceFifoWaitMsg(iHandle, 1));
		lib.InterfaceFifoStop(iHandle);
	}

	/** A game activity, opened with the given "FromGameZone" extra when it is not null. */
	private MainActivity startGame(String sFromGameZone) {
		Intent intent = new Intent();
		if (sFromGameZone != null) intent.putExtra("FromGameZone", sFromGameZone);
		// setup() runs the activity through create, start and resume, so it behaves like a shown
		// game screen.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private void installLobby(MainActivity game) {
		PackageInfo info = new PackageInfo();
		info.packageName = LOBBY;
		// Registering this package is what makes the lobby count as installed.
		shadowOf(game.getPackageManager()).installPackage(info);
	}

	private void assertGameEnded(MainActivity game) {
		assertTrue(game.isFinishing());
		// Ending the game means both finishing the activity and killing the test's own process id.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private AlertDialog clickDialogButton(String sMessage) {
		// Idling first lets a dialog posted to the main looper appear; idling after the click runs
		// the button's handler.
		shadowMainLooper().idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sMessage, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowMainLooper().idle();
		return dialog;
	}

	@Test
	public void lobbyNotInstalledShowsOverlay() {
		MainActivity game = startGame(null);
		// Code 1 means no lobby is installed: the library opens DyOverlay and asks it to show an
		// alert dialog. That dialog cannot be cancelled, and its button ends the game.
		assertEquals(1, lib.startGameZoneIfNotRunning(game));
		Intent overlay = shadowOf(game).getNextStartedActivity();
		assertEquals(DyOverlay.class.getName(), overlay.getComponent().getClassName());
		assertEquals("AlertDialog", overlay.getStringExtra("AlertDialog"));
		Robolectric.buildActivity(DyOverlay.class, overlay).setup();
		AlertDialog dialog = clickDialogButton("请至 “应用商店”或 “市场” ，下载安装 “动游游戏大厅”!");
		assertFalse(shadowOf(dialog).isCancelable());
		assertGameEnded(game);
	}

	@Test
	public void openedFromLobbyStartsNothing() {
		MainActivity game = startGame("1");
		installLobby(game);
		// Code 0: the FromGameZone extra means the lobby opened this game, so nothing is launched
		// and the game stays open.
		assertEquals(0, lib.startGameZoneIfNotRunning(game));
		assertNull(shadowOf(game).getNextStartedActivity());
		assertFalse(game.isFinishing());
	}

	@Test
	public void runningLobbyIsBroughtToFront() throws Exception {
		MainActivity game = startGame(null);
		installLobby(game);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The running entry and the recent entry share id 7, which ties the recent task's base
		// intent to the running lobby.
		task.id = 7;
		task.baseActivity = new ComponentName(LOBBY, LOBBY + ".Logo");
		ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
		recent.id = 7;
		recent.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(task.baseActivity)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityManager am = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
		shadowOf(am).setRecentTasks(Arrays.asList(recent));
		// With the single-instance name also held, code 2 relaunches the lobby task from history,
		// broadcasts the game's package under the lobby's action, and ends the game.
		startGamezone(LibInterface.SINGLE_INSTANCE_NAME);

		assertEquals(2, lib.startGameZoneIfNotRunning(game));
		Intent front = shadowOf(game).getNextStartedActivity();
		assertEquals(task.baseActivity, front.getComponent());
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
		Intent broadcast = shadowOf(game.getApplication()).getBroadcastIntents().get(0);
		assertEquals(LOBBY, broadcast.getAction());
		assertEquals(game.getPackageName(), broadcast.getStringExtra(Intent.EXTRA_TEXT));
		assertGameEnded(game);
	}

	private void assertLobbyLaunched(MainActivity game, String sClassName) {
		// Code 3 means the lobby is installed but not running: it is started in a new task with
		// the game's package as "GameName", and the game ends.
		assertEquals(3, lib.startGameZoneIfNotRunning(game));
		Intent launch = shadowOf(game).getNextStartedActivity();
		assertEquals(new ComponentName(LOBBY, sClassName), launch.getComponent());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(game.getPackageName(), launch.getStringExtra("GameName"));
		assertGameEnded(game);
	}

	@Test
	public void stoppedLobbyIsLaunched() {
		MainActivity game = startGame(null);
		installLobby(game);
		assertLobbyLaunched(game, LOBBY + ".Logo");

		// The first launch already recorded a kill of this pid. Clearing it keeps the second
		// assertGameEnded from passing without a new kill.
		ShadowProcess.clearKilledProcesses();
		game = startGame(null);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = LOBBY;
		launcher.activityInfo.name = LOBBY + ".Lobby";
		launcher.activityInfo.applicationInfo = new ApplicationInfo();
		launcher.activityInfo.applicationInfo.packageName = LOBBY;
		// Once a launcher activity resolves for the lobby, that activity is launched instead of
		// the default Logo class.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
		assertLobbyLaunched(game, LOBBY + ".Lobby");
	}

	@Test
	public void alertDialogEndsTheGame() {
		MainActivity game = startGame(null);
		// SetAlertDialog shows the install prompt directly on the game, and its button ends the
		// game just as the overlay's does.
		lib.SetAlertDialog(game);
		clickDialogButton("请先安装 “动游游戏大厅”!");
		assertGameEnded(game);
	}
}
