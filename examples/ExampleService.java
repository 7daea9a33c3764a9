/*
 * Runs a service whose main object answers host status reports. Each report is logged with its CPU
 * rate, memory rate and total memory, then acknowledged with true on the same call. main hands the
 * arguments, service name and config path to ServiceManager.__main.
 */
import BralaTec.HostStatus;
import BralaTec.NmsStatusServer;
import Common.Application;
import Common.ServerCall;
import Common.Util;
import Service.ServiceManager;

/** The example: a service whose main server is an NmsStatusServer that logs each report. */
public class ExampleService extends ServiceManager
{
	public ExampleService(Application app) throws Common.Exception
	{
		super(app, "Main", true);
	}

	@Override
	public Common.ObjectServer getMainServiceServer()
	{
		return new NmsStatusServer()
		{
			@Override
			public void reportHostStatus_begin(ServerCall __call, String hostId, HostStatus hostStatus) throws Common.Exception
			{
				Util.LOG_IFO("Example", "host " + hostId + " reports cpu " + hostStatus.cpuOccupiedRate + "%, memory " + hostStatus.memoryOccupiedRate + "% of "
						+ hostStatus.memoryTotalKbytes + " KB");
				NmsStatusServer.reportHostStatus_end(__call, true);
			}
		};
	}

	public static void main(String[] args)
	{
		ServiceManager.__main(args, "ExampleService", "examples/example.conf");
	}
}
