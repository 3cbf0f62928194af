package com.belbevo.jardyfifo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibInterfaceTest {

	private final LibInterface lib = LibInterface.getInstance();
	private Process gamezone;

	/** Starts the lobby's stand-in holding sName, and waits until it holds it. */
	private void startGamezone(String sName) throws Exception {
		gamezone = new ProcessBuilder("target/native/gamezone", sName).start();
		new BufferedReader(new InputStreamReader(gamezone.getInputStream())).readLine();
	}

	private void stopGamezone() throws Exception {
		gamezone.destroy();
		gamezone.waitFor();
	}

	@After
	public void tearDown() throws Exception {
		if (gamezone != null) stopGamezone();
	}

	@Test
	public void checkIsExistSeesTheHeldName() throws Exception {
		assertEquals(0, lib.GamezoneCheckIsExist("jardyfifo.check"));
		startGamezone("jardyfifo.check");
		assertEquals(1, lib.GamezoneCheckIsExist("jardyfifo.check"));
	}

	private void waitForLog(String sMsg) throws Exception {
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
			lib.GamezoneExistCheckStop(0);
		}
	}

	@Test
	public void fifoClientSendsAndReadsLines() throws Exception {
		startGamezone("jardyfifo.fifo");
		int iHandle = lib.InterfaceFifoClnStart("jardyfifo.fifo");
		assertNotEquals(0, iHandle);
		assertEquals(1, lib.InterfaceFifoStatus(iHandle));
		assertEquals(0, lib.InterfaceFifoWrite(iHandle, "first"));
		assertEquals(0, lib.InterfaceFifoWrite(iHandle, "second"));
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
		assertNotEquals(0, lib.InterfaceFifoWaitMsg(iHandle, 1));
		lib.InterfaceFifoStop(iHandle);
	}
}
