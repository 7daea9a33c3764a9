import BralaTec.ServiceAdminAgent;
import BralaTec.ServiceManagerServer;
import Common.Adapter;
import Common.Application;
import Common.Holder;
import Common.ObjectAgent;
import Common.ServerCall;
import Common.StrStrMap;
import Common.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the host manager, the program that runs services on a machine (it cannot be had).
 * Started with the service ids it manages, it serves ServiceManagerServer on a loopback adapter, writes
 * its oid to host.manager in the current folder, and drives ServiceAdmin on a registered service from
 * typed lines: list, stats ID, configs ID, oos ID on|off, update ID, shutdown ID.
 */
public class HostManager
{
	private static final class Service
	{
		int pid;
		String adminOid;
		ObjectAgent admin;
	}

	private static final Map<String, Service> _services = new ConcurrentSkipListMap<String, Service>();

	public static void main(String[] args) throws java.lang.Exception
	{
		if(!Util.loadLibrary("CommonJNI")) {
			return;
		}
		if(args.length < 1) {
			System.out.print("syntax error: HostManager ServiceId [ServiceId ...]\r\n");
			return;
		}
		final Set<String> managed = new HashSet<String>(Arrays.asList(args));
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("global.HostManager.Endpoints", "sudp -h 127.0.0.1;");
		final Application app = new Application("HostManager", null, null, configs);
		Adapter adapter = app.createAdapter("HostManager", true);
		adapter.addServer("ServiceManager", new ServiceManagerServer()
		{
			@Override
			public boolean updateService(ServerCall __call, String serviceId, int pid, String adminOid, Map<String, String> runtimeProps) throws Common.Exception
			{
				if(!managed.contains(serviceId)) {
					throw new Common.Exception("ServiceNotFound");
				}
				if(adminOid.isEmpty()) {
					if(_services.remove(serviceId) != null) {
						System.out.println(serviceId + " offline (pid " + pid + ")");
					}
					return true;
				}
				Service old = _services.get(serviceId);
				if(old == null || !old.adminOid.equals(adminOid)) {
					Service service = new Service();
					service.pid = pid;
					service.adminOid = adminOid;
					service.admin = app.createAgent(adminOid, true);
					_services.put(serviceId, service);
					System.out.println(serviceId + " registered: pid " + pid + ", admin " + adminOid + ", runtime props "
							+ new TreeMap<String, String>(runtimeProps));
				}
				return true;
			}

			@Override
			public boolean wantUpdateFile(ServerCall __call, String path) throws Common.Exception
			{
				return !new File(path).exists();
			}
		}, true);
		if(!adapter.activate(0)) {
			System.out.print("activate adapter failed\r\n");
			return;
		}
		String oid = adapter.getObjectId("ServiceManager", "");
		Files.write(new File("host.manager").toPath(), oid.getBytes(StandardCharsets.UTF_8));
		System.out.println("host manager " + oid + " manages " + managed + "; commands: list, stats ID, configs ID, oos ID on|off, update ID, shutdown ID");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			if(words[0].isEmpty()) {
				continue;
			}
			if(words[0].equals("list")) {
				for(Map.Entry<String, Service> m : _services.entrySet()) {
					System.out.println(m.getKey() + ": pid " + m.getValue().pid + ", admin " + m.getValue().adminOid);
				}
				continue;
			}
			Service service = words.length > 1 ? _services.get(words[1]) : null;
			if(service == null) {
				System.out.println(words.length > 1 ? words[1] + " is not registered" : "syntax error: " + words[0] + " ID");
				continue;
			}
			command(new ServiceAdminAgent(service.admin), words);
		}
	}

	private static void command(ServiceAdminAgent admin, String[] words)
	{
		boolean ok;
		StrStrMap.Holder values = new StrStrMap.Holder();
		Holder.Bool isUpdated = new Holder.Bool();
		switch(words[0]) {
		case "stats":
			ok = admin.getAllStatistics("", values, null);
			break;
		case "configs":
			ok = admin.getAllConfigs("", values, null);
			break;
		case "oos":
			if(words.length < 3 || !(words[2].equals("on") || words[2].equals("off"))) {
				System.out.println("syntax error: oos ID on|off");
				return;
			}
			ok = admin.outOfService(words[2].equals("on"), null);
			break;
		case "update":
			ok = admin.checkUpdate("", isUpdated, null);
			break;
		case "shutdown":
			ok = admin.shutdown(null);
			break;
		default:
			System.out.println("unknown command: " + words[0]);
			return;
		}
		if(!ok) {
			System.out.println(words[0] + " failed: " + ObjectAgent.getLastReason());
			return;
		}
		if(values.value != null) {
			for(Map.Entry<String, String> m : new TreeMap<String, String>(values.value).entrySet()) {
				System.out.println("  " + m.getKey() + " = " + m.getValue());
			}
		}
		System.out.println(words[0].equals("update") ? "update: isUpdated " + isUpdated.value : words[0] + " done");
	}
}
