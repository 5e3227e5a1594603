package com.evvalio.emm.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvalio.emm.mdm.cache.AuthenticateCache;
import com.evvalio.emm.mdm.cache.CommandCache;
import com.evvalio.emm.mdm.cache.CommandHandler;
import com.evvalio.emm.mdm.cache.CurrentCommandCache;
import com.evvalio.emm.mdm.ios.dao.CommandDao;
import com.evvalio.emm.mdm.ios.model.CommandModel;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;

import org.junit.Test;

/** A device played by plist bodies: check-in, then the MDM server and the command queue. */
public class MdmDeviceTest extends IosTestCase {

	/** Authenticate links the UDID to the device, TokenUpdate stores the token as hex and the push magic, CheckOut removes the record. */
	@Test
	public void checkinAndCheckOut() {
		String dev = device("user1", "model", 1, 1);
		String udid = enrol(dev);
		assertEquals(udid, AuthenticateCache.getModelByDeviceId(dev).getId());
		// The token bytes 1, 2, 0xab are stored as "0102ab".
		assertEquals("0102ab/pm/" + dev, value("SELECT CONCAT(TOKEN, '/', PUSHMAGIC, '/', DEVICEID) FROM MDM_IOS_AUTHENTICATE WHERE ID=?", udid));
		// CheckOut is answered with an empty body.
		assertEquals("", checkin(null, "MessageType", "CheckOut", "UDID", udid, "Topic", "t"));
		assertNull(AuthenticateCache.getModel(udid));
		assertNull(value("SELECT ID FROM MDM_IOS_AUTHENTICATE WHERE ID=?", udid));
	}

	/**
	 * Idle gets the queued command (sent, 1); Acknowledged closes it (2) and gets the next; NotNow
	 * puts that back (0) and gets nothing until the next Idle; Error fails it (3). An unknown UDID
	 * gets nothing.
	 */
	@Test
	public void serverStatusTransitions() throws InterruptedException {
		String dev = device("user2", "model", 1, 1);
		String udid = enrol(dev);
		String first = IOSMDMCommand.uninstallProfile(dev, "p.one");
		// The pause gives the second command a later create time, so the first heads the queue.
		Thread.sleep(5);
		String second = IOSMDMCommand.uninstallProfile(dev, "p.two");
		// An unknown UDID gets an empty answer.
		assertEquals("", serve("no.such.udid", "Idle", null));
		assertTrue(serve(udid, "Idle", null).contains(first));
		assertEquals("RemoveProfile/p.one//1", cmd(first));
		// The answer to an acknowledgement carries the next queued command.
		assertTrue(serve(udid, "Acknowledged", first).contains("<string>p.two</string>"));
		assertEquals("RemoveProfile/p.one//2", cmd(first));
		assertEquals("RemoveProfile/p.two//1", cmd(second));
		// NotNow returns nothing and puts the command back to 0 until the next Idle.
		assertEquals("", serve(udid, "NotNow", second));
		assertEquals("RemoveProfile/p.two//0", cmd(second));
		assertTrue(serve(udid, "Idle", null).contains(second));
		assertEquals("", serve(udid, "Error", second));
		assertEquals("RemoveProfile/p.two//3", cmd(second));
		// After the Error nothing is left to send.
		assertEquals("", serve(udid, "Idle", null));
	}

	/** A command alike to one queued for the device (same type and arguments) is not queued again; for another device or argument it is. */
	@Test
	public void commandDeduplicatedPerDevice() {
		String a = device("user1", "model", 1, 1);
		String b = device("user1", "model", 1, 1);
		enrol(a);
		enrol(b);
		assertNotNull(IOSMDMCommand.uninstallProfile(a, "p"));
		// A duplicate for the same device and argument returns null instead of an id.
		assertNull(IOSMDMCommand.uninstallProfile(a, "p"));
		assertNotNull(IOSMDMCommand.uninstallProfile(b, "p"));
		assertNotNull(IOSMDMCommand.uninstallProfile(a, "q"));
	}

	/** A queued command answered through CommandResponse leaves the queue when the device next asks, so an alike one can be queued again. */
	@Test
	public void answeredCommandLeavesQueue() {
		String dev = device("user1", "model", 1, 1);
		String udid = enrol(dev);
		String id = IOSMDMCommand.uninstallProfile(dev, "p");
		aslp("CommandResponse", sid("user1", "123456"), "cmdId", id);
		// The answered command still blocks an alike one until the device asks again.
		assertNull(IOSMDMCommand.uninstallProfile(dev, "p"));
		// The handler takes the queue's head and pushes it.
		CurrentCommandCache.putModel(CommandCache.getModel(id));
		// The answered current command is not sent again; asking removes it from the queue.
		assertEquals("", serve(udid, "Idle", null));
		assertNotNull(IOSMDMCommand.uninstallProfile(dev, "p"));
	}

	/** The handler thread takes the head of a device's queue (no push while MDM is off) and the device's Idle gets it. */
	@Test
	public void handlerThreadTakesQueuedCommand() throws InterruptedException {
		String udid = enrol(device("user2", "model", 1, 1));
		CommandModel model = new CommandModel();
		model.setId(unique("c"));
		model.setDeviceUdid(udid);
		model.setCommand(IOSMDMCommand.CMD_PROFILE_LIST);
		model.setiOSMDM(true);
		model.setCreateTime(ago(0));
		new CommandDao().insert(model);
		// Only in this handler's queue, not in CommandCache.
		CommandHandler handler = new CommandHandler();
		handler.putCommand(model);
		Thread thread = new Thread(handler::loopCommand);
		// As a daemon, the endless loop does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		// Waits at most 100 × 20 ms = 2 s for the handler to make the command current.
		for (int i = 0; i < 100 && CurrentCommandCache.getModel(model.getId()) == null; i++) {
			Thread.sleep(20);
		}
		assertTrue(serve(udid, "Idle", null).contains("<string>ProfileList</string>"));
		assertEquals("ProfileList///1", cmd(model.getId()));
		handler.resultCallBack(model, CommandModel.RESULT_OK);
	}
}
