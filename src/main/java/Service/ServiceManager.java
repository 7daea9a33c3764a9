/*
 * Runs a service process that exposes an admin server on a loopback Admin adapter and a
 * subclass-supplied main server on a second adapter, and reports itself to a host manager agent.
 * The constructor creates both adapters. onActivate activates only the admin adapter and registers
 * the servers. Each onUpdateConfigs activates the main adapter once the subclass reports ready,
 * reloads the manager agent and sends an online update. onDeactivate sends an offline update
 * before deactivating both adapters. __main parses command-line configs, builds the application,
 * instantiates the named subclass by reflection and waits until shutdown.
 */
package Service;

import Common.Adapter;
import Common.AgentAsync;
import Common.Application;
import Common.Holder;
import Common.ObjectAgent;
import Common.RouterAgent;
import Common.Util;

import BralaTec.ServiceAdminServer;
import BralaTec.ServiceManagerAgent;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public abstract class ServiceManager extends Application.AppScheduler
{
	public ServiceManager(Application app, String mainProxy, boolean mainAutoAdd) throws Common.Exception
	{
		_application = app;
		// The Admin endpoint is set before the Admin adapter is created, so creation picks it up
		// and binds it to the loopback address.
		_application.setConfig("global.Admin.Endpoints", "sudp -h 127.0.0.1;");
		_adminAdapter = _application.createAdapter("Admin", true);
		_mainAdapter = _application.createAdapter(mainProxy, mainAutoAdd);
		if(_mainAdapter == null || _adminAdapter == null) {
			throw new Common.Exception("create adapter error");
		}
		// This stays false until onUpdateConfigs succeeds in activating the main adapter.
		_isMainServiceReady = false;
		Util.addLogShieldCall("updateService.ServiceManager.BralaTec", Util.LogDebug);
	}

	@Override
	public boolean onActivate()
	{
		// Only the admin adapter is activated here; the main adapter waits for readiness in
		// onUpdateConfigs.
		if(!_adminAdapter.activate(0)) {
			return false;
		}
		// A fresh random identity is made on each activation; getAdminObjectId builds on it, and
		// that id goes to the host manager in online updates.
		_adminIdentity = Util.randString();
		_adminAdapter.addServer(_adminIdentity, new ServiceAdminServer()
		{
			@Override
			public boolean shutdown(Common.ServerCall __call)throws Common.Exception
			{
				_application.indShutdown();
				return true;
			}
			@Override
			public boolean outOfService(Common.ServerCall __call, boolean enable)throws Common.Exception
			{
				_application.setOutOfService(enable);
				return true;
			}
			@Override
			public void getAllStatistics_begin(Common.ServerCall __call, String serviceId)throws Common.Exception
			{
				// Only an empty serviceId, meaning the application itself, is answered; any other
				// value raises an exception.
				if(serviceId.isEmpty()) {
					ServiceAdminServer.getAllStatistics_end(__call, true, _application.getStatistics());
					return;
				}
				throw new Common.Exception("invalid serviceId");
			}
			@Override
			public void getAllConfigs_begin(Common.ServerCall __call, String serviceId)throws Common.Exception
			{
				if(serviceId.isEmpty()) {
					ServiceAdminServer.getAllConfigs_end(__call, true, _application.getAppConfigs());
					return;
				}
				throw new Common.Exception("invalid serviceId");
			}
			@Override
			public void checkUpdate_begin(Common.ServerCall __call, String serviceId)throws Common.Exception
			{
				throw new Common.Exception("not support");
			}
		}, false);
		// When this is null, no main server is registered and _mainIdentity stays null.
		Common.ObjectServer server = getMainServiceServer();
		if(server != null) {
			Holder.String serviceName = new Holder.String();
			Holder.Bool serviceFamous = new Holder.Bool();
			if(getMainServiceName(serviceName, serviceFamous)) {
				_mainIdentity = serviceName.value;
				_mainAdapter.addServer(_mainIdentity, server, serviceFamous.value);
			} else {
				// By default the server gets two names: the prefix name, and that name plus the
				// data center, so prefix "Foo" with data center "dc1" also registers "Foo.dc1".
				_mainIdentity = _application.getPrefixName();
				_mainAdapter.addServer(_mainIdentity, server, true);
				String dataCenter = _application.getDataCenter();
				if(!dataCenter.isEmpty())_mainAdapter.addServer(_mainIdentity+"."+dataCenter, server, true);
			}
		}
		return true;
	}
	@Override
	public void onDeactivate()
	{
		// The offline update goes out before the adapters are deactivated.
		updateService(false);
		_mainAdapter.deactivate();
		_adminAdapter.deactivate();
	}
	@Override
	public void onShutdown()
	{
		_mainAdapter = null;
		_adminAdapter = null;
		_serviceManager = null;
	}

	@Override
	public void onSchd()
	{
	}	
	@Override
	public void onUpdateConfigs()
	{
		// Readiness is polled on each config update until activation succeeds; if activate returns
		// false, the next update tries again.
		if(!_isMainServiceReady) {
			Holder.Int serviceTimeout = new Holder.Int(0);
			if(isMainServiceReady(serviceTimeout)) {
				if(_mainAdapter.activate(serviceTimeout.value)) {
					_isMainServiceReady = true;
				}	
			}
		}
		// This runs on every config update, so the online report to the manager is refreshed each
		// time.
		loadServiceManager();
		updateService(true);
	}

	public abstract Common.ObjectServer getMainServiceServer();

//to register the main server under your own name in a derived class, return true and set serviceName
	public boolean getMainServiceName(Holder.String serviceName, Holder.Bool serviceFamous)
	{
		return false;
	}
//if service need check ready, return false until it is ready; it is checked again on each config update
//serviceTimeout is passed to the activation of the main adapter
	public boolean isMainServiceReady(Holder.Int serviceTimeout)
	{
		return true;
	}

//derive class need add some runtime props, can override this method
	public void getRuntimeProps(Map<String,String> runtimeProps)
	{
		return;
	}	
	
	public String getManagerConfigPath()
	{
		return "host.manager";
	}
	public String getAdminObjectId()
	{
		return _adminAdapter.getObjectId(_adminIdentity, "");
	}
	public String getMainObjectId()
	{
		return _mainAdapter.getObjectId(_mainIdentity, "");
	}
	public String getMainReplicaObjectId(int balanceIndex, int replicaCount, int replicaIndex)
	{
		return _mainAdapter.getReplicaObjectId(balanceIndex, replicaCount, replicaIndex, _mainIdentity);
	}

	private void loadServiceManager()
	{
		String configVal = Util.fileReadString(getManagerConfigPath(), 256);
		// If the read returns null, both the name and the agent are cleared, so updateService
		// sends nothing.
		if(configVal == null) {
			_hostManager = null;
			_serviceManager = null;
			return;
		}
		// The agent is only recreated when the file content changes.
		if(_hostManager != null && _hostManager.equals(configVal)) {
			return;
		}
		_hostManager = configVal;
		_serviceManager = _application.createAgent(_hostManager, true);
		if(_serviceManager != null)_serviceManager.setUrgent(true);
	}
	private void updateService(boolean online)
	{
		// The field is read once into a local, so the null check and the call use the same agent.
		ObjectAgent serviceManager = _serviceManager;
		if(serviceManager == null) {
			return;
		}
		// These statistics are fetched from the application, and then subclasses may add entries
		// through getRuntimeProps.
		String[] props = {"Network.SendAvgKbps", "Network.RecvAvgKbps", "Network.SendAvgPkts", "Network.RecvAvgPkts", "Common.Build"};
		Map<String,String> runtimeProps = _application.getStatistics(props);
		getRuntimeProps(runtimeProps);
		if(!online) {
			// The offline update has no callback and sends an empty admin object id.
			ServiceManagerAgent.updateService_begin(serviceManager, null, 
					_application.getAppName(), Util.getPid(), "", runtimeProps, null, null);
		} else ServiceManagerAgent.updateService_begin(serviceManager, new AgentAsync()
		{
			@Override
			public void cmdResult(int status, Common.IputStream istm, Object userdata)
			{
				if(ServiceManagerAgent.updateService_end(status, istm))return;
				String reason = ObjectAgent.getLastReason();
				Util.LOG_IFO("Service", "update service failed:"+reason);
				// A ServiceNotFound reason shuts the application down; any other failure is only
				// logged.
				if(reason.equals("ServiceNotFound")) {
					Util.LOG_ERR("Service", "ServiceNotFound, shutdown ...");
					_application.indShutdown();
				}
			};
		}, 	_application.getAppName(), Util.getPid(), getAdminObjectId(), runtimeProps, null, null);
	}

	public static void __main(String[] args, String serviceClsName, String configPath)
	{
		if(!Util.loadLibrary("CommonJNI")) {
			return;
		}
		if(args.length < 1){
			System.out.print("syntax error: ServiceName [configs ...]\r\n");
			return;
		}
		Map<String,String> appConfigs = null;
		// Each argument after the service name must be name=value, trimmed on both sides, so "a =
		// b" gives name "a" and value "b". An argument with no '=' or with an empty name stops
		// startup.
		if(args.length > 1) {
			appConfigs = new HashMap<String,String>(args.length-1);
			for(int i=1; i<args.length; ++i) {
				int pos = args[i].indexOf('=');
				if(pos < 0) {
					System.out.print("syntax error: ServiceName [configs ...]\r\n");
					return;
				}
				String n = args[i].substring(0, pos).trim();
				if(n.isEmpty()) {
					System.out.print("syntax error: ServiceName [configs ...]\r\n");
					return;
				}
				appConfigs.put(n, args[i].substring(pos+1).trim());
			}
		}
		Application app;
		try {
			RouterAgent driver = new RouterAgent(null);
			app = new Application(args[0], configPath, driver, appConfigs);
			driver.start(app);
			// The named class needs a public constructor taking Application and must extend
			// ServiceManager; otherwise the Throwable branch prints the error and returns.
			Class<?> cls = Class.forName(serviceClsName);			
			Constructor<?> con = cls.getConstructor(Application.class);
			app.addScheduler((ServiceManager)(con.newInstance(app)));
			if(!app.activate()) {
				System.out.print("Activate application failed.\r\n");
				return;
			}
		} catch(Common.Exception ex) {
			System.out.print("Create application exception: "+ex._reason+"\r\n");
			return;
		} catch(Throwable e) {
			System.out.print("Create application exception: "+e.toString()+"\r\n");
			return;
		}
		Util.LOG_IFO("Service", "Start running ...");
		// The main thread only polls the shutdown flag; the work runs in the application and
		// driver.
		while(!app.isShutdown()) {		
			Util.sleep(1000);
		}
		return;
	}

	public final Application _application;
	protected Adapter _adminAdapter;
	protected Adapter _mainAdapter;
	private boolean _isMainServiceReady;
	
	private String _adminIdentity;
	private String _mainIdentity;
	private String _hostManager;
	/**
	 * This is null whenever the manager config file cannot be read.
	 */
	protected ObjectAgent _serviceManager;
}
