/*
 * Runs a service against an in-process manager and checks its registration, admin calls and
 * shutdown. startManager serves a ServiceManagerServer on loopback and writes its object id to a
 * temporary file, and TestService hands that file's path to ServiceManager so the service can find
 * the manager. The manager's updateService accepts only "Test.DC1", pushing each update onto a
 * shared queue, and throws ServiceNotFound for any other id. The tests read that queue to follow
 * the service from its first update to one with an empty admin oid, so startManager must run
 * before any test.
 */
package Service;

import static org.junit.jupiter.api.Assertions.*;

import BralaTec.ServiceAdminAgent;
import BralaTec.ServiceManagerServer;
import Common.Adapter;
import Common.Application;
import Common.Holder;
import Common.ObjectAgent;
import Common.ServerCall;
import Common.StrStrMap;
import Common.Util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J1 to J3: a service runs, registers with its host manager and is administered through its admin oid. */
class ServiceManagerTest
{
	/**
	 * Set once by startManager and read by TestService.getManagerConfigPath, so services can only
	 * be started after startManager.
	 */
	static Path managerFile;
	static Application managerApp;
	/**
	 * Unbounded queue written by the manager's updateService and read by the tests, so adding an
	 * update never blocks the manager.
	 */
	static final BlockingQueue<String[]> updates = new LinkedBlockingQueue<String[]>();

	public static class TestService extends ServiceManager
	{
		/**
		 * "Main" is the name whose endpoints startService configures.
		 */
		public TestService(Application app) throws Common.Exception { super(app, "Main", true); }
		@Override public Common.ObjectServer getMainServiceServer() { return null; }
		@Override public String getManagerConfigPath() { return managerFile.toString(); }
	}

	@BeforeAll
	static void startManager() throws java.lang.Exception
	{
		// A failure in this @BeforeAll method fails every test in the class.
		assertTrue(Util.loadLibrary("CommonJNI"));
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("global.Manager.Endpoints", "tcp -h 127.0.0.1;");
		managerApp = new Application("Manager", null, null, configs);
		Adapter adapter = managerApp.createAdapter("Manager", true);
		adapter.addServer("manager", new ServiceManagerServer() {
			@Override
			public boolean updateService(ServerCall call, String serviceId, int pid, String adminOid, Map<String, String> props) throws Common.Exception
			{
				// Any other id throws here, which unknownServiceShutsItselfDown relies on.
				if(!serviceId.equals("Test.DC1")) throw new Common.Exception("ServiceNotFound");
				// Record layout: [0] service id, [1] pid as text, [2] admin oid, [3] the
				// Common.Build property, which is null if the service did not send it.
				updates.add(new String[] {serviceId, String.valueOf(pid), adminOid, props.get("Common.Build")});
				return true;
			}
			@Override
			public boolean wantUpdateFile(ServerCall call, String path) { return false; }
		}, true);
		assertTrue(adapter.activate(0));
		// The temporary file holds only the manager's object id.
		managerFile = Files.createTempFile("host", ".manager");
		Files.writeString(managerFile, adapter.getObjectId("manager", ""));
	}

	static Application startService(String name) throws java.lang.Exception
	{
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("global.Main.Endpoints", "tcp -h 127.0.0.1;");
		Application app = new Application(name, null, null, configs);
		app.addScheduler(new TestService(app));
		assertTrue(app.activate());
		return app;
	}

	static void awaitShutdown(Application app) throws InterruptedException
	{
		// Up to 100 checks 50 ms apart, so about 5 seconds before the assert fails.
		for(int i = 0; i < 100 && !app.isShutdown(); ++i) Thread.sleep(50);
		assertTrue(app.isShutdown());
	}

	@Test
	void serviceRegistersAndIsAdministered() throws java.lang.Exception
	{
		Application app = startService("Test.DC1");
		// poll returns null on timeout, which assertNotNull then reports.
		String[] first = updates.poll(5, TimeUnit.SECONDS);
		assertNotNull(first);
		assertEquals("Test.DC1", first[0]);
		// The service runs inside the test's JVM, so its pid is this process's pid.
		assertEquals(String.valueOf(ProcessHandle.current().pid()), first[1]);
		assertNotNull(first[3]);

		// The agent is built from the admin oid the service reported in its first update.
		ServiceAdminAgent admin = new ServiceAdminAgent(managerApp.createAgent(first[2], true));
		StrStrMap.Holder values = new StrStrMap.Holder();
		assertTrue(admin.getAllStatistics("", values, null));
		assertTrue(values.value.containsKey("Network.SendAvgKbps"));
		assertTrue(admin.getAllConfigs("", values, null));
		// The test expects an sudp admin endpoint on loopback, although startService configures
		// only Main's endpoints.
		assertEquals("sudp -h 127.0.0.1;", values.value.get("global.Admin.Endpoints"));
		assertTrue(admin.outOfService(true, null));
		assertTrue(app.isOutOfService());

		// The failure reason is read from ObjectAgent's static last reason, not from the call's
		// result.
		assertFalse(admin.checkUpdate("", new Holder.Bool(), null));
		assertEquals("not support", ObjectAgent.getLastReason());
		// Only the empty service id is accepted, so "other" is rejected.
		assertFalse(admin.getAllConfigs("other", values, null));
		assertEquals("invalid serviceId", ObjectAgent.getLastReason());

		assertTrue(admin.shutdown(null));
		String[] update;
		// Any updates sent before the final one are skipped; each poll waits up to 5 seconds.
		do {
			update = updates.poll(5, TimeUnit.SECONDS);
			assertNotNull(update);
		} while(!update[2].isEmpty());
		awaitShutdown(app);
	}

	@Test
	void unknownServiceShutsItselfDown() throws java.lang.Exception
	{
		// The manager rejects "Unknown.DC1", and the test expects that service to end within about
		// 5 seconds.
		awaitShutdown(startService("Unknown.DC1"));
	}
}
