/*
 * Singleton reporter that keeps named Tps sources in a concurrent map. From the first registration
 * on, it logs them once a second on one scheduler thread. Each tick reads tps and tpm from every
 * source and writes a debug line only when either value is non-zero.
 */
package net.zenviren.cloud.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.zenviren.common.log.AttrLog;
import net.zenviren.common.tpool.NamedThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerReporter implements MetricReporter
{
	private static Logger log = LoggerFactory.getLogger("metrics");

	private static LoggerReporter lr = new LoggerReporter();

	/**
	 * Keyed by name: addTps rejects a name already taken, while addTpsIfAbsent keeps the existing
	 * source.
	 */
	public Map<String, Tps> tpsMap = new ConcurrentHashMap<>();

	private ScheduledExecutorService ses = null;

	private LoggerReporter()
	{

	}

	public static LoggerReporter getInstance()
	{
		return lr;
	}

	/**
	 * Synchronized, so two threads calling addTps at once create one scheduler.
	 */
	private synchronized void initSes()
	{
		if(ses != null)
		{
			return;
		}
		ses = NamedThreadPoolExecutor.newScheduledThreadPool(1,"LoggerReporter");

		ses.scheduleAtFixedRate(this::logMatric,1,1, TimeUnit.SECONDS);

	}

	/**
	 * Stops the scheduled logging; called as the bean's destroy method by MetricAutoConfiguration.
	 */
	public void shutdown()
	{
		if(ses != null)
		{
			ses.shutdown();
		}
	}

	@Override
	public void addTps(String name,Tps tps)
	{
		// The scheduler starts on the first addTps or addTpsIfAbsent.
		initSes();

		// putIfAbsent checks and puts in one step, so of concurrent adds of one name only one succeeds.
		if(tpsMap.putIfAbsent(name,tps) != null)
		{
			throw new RuntimeException("该name已经被占用！name="+name);
		}
	}

	@Override
	public void addTpsIfAbsent(String name, Tps tps)
	{
		initSes();
		tpsMap.putIfAbsent(name,tps);
	}

	@Override
	public void removeTps(String name)
	{
		tpsMap.remove(name);
	}

	private void logMatric()
	{
		// The catch stops an exception from escaping the task, because a ScheduledExecutorService
		// stops repeating a fixed-rate task once a run throws.
		try
		{
			if(tpsMap.size()>0)
			{
				tpsMap.forEach((name,tps)->{
					int tpsv = tps.getTps();
					int tpmv = tps.getTpm();
					if((tpsv != 0)||(tpmv != 0))
					{
						AttrLog alog = AttrLog.get("log tps!")
								.log("name", name)
								.log("tps", tpsv)
								.log("tpm", tpmv)
								.log("tpm/60", tpmv/60.0f)
								;
						log.debug(alog.toString());
					}
				});
			}
		}
		catch (Exception e)
		{
			log.error("",e);
		}

	}

}
