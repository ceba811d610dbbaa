/*
 * Loading the class registers a gauge that reports the JVM out-of-memory count, and start
 * initialises node health before handing full-GC monitoring to a separate thread that runs
 * FullGcManage.listen.
 */
package kd.bos.mservice;

import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;
import kd.bos.mservice.fullgc.FullGcManage;
import kd.bos.mservice.monitor.healthmanage.node.NodeHealth;
import kd.bos.thread.OutOfMemoryObserver;
import kd.bos.util.ExceptionUtils;

public class HealthService  implements Service {

	private volatile boolean isStartedFlag = false;
	private static Log logger = LogFactory.getLog(HealthService.class);
	
	static {
		try {
			String registerMetricKey = "kd.metrics.jvm.oomcount";
			MetricSystem.registerGauge(registerMetricKey, ()->{
				return OutOfMemoryObserver.getCount();
			});
		}catch (Throwable e) {
			// Registration failures go to ExceptionUtils instead of propagating, so the class
			// still loads, only without the gauge.
			ExceptionUtils.parseException(e);
		}
	}
	
	@Override
	public String getName() {
		return "HealthService";
	}

	@Override
	public boolean isStarted() {
		return isStartedFlag;
	}

	@Override
	public void start() {
		NodeHealth.init();
		// listen blocks its thread indefinitely, so it gets its own thread and start returns at
		// once; the started flag is set without waiting for listener registration.
		new Thread(()->{FullGcManage full=new FullGcManage();try {
				full.listen();
			} catch (Exception e) {
				logger.error("start fullgcmanager error",e);
			}},"full gc callback").start();	
		isStartedFlag = true;
		logger.info("HealthService started ");
	}

	@Override
	public void stop() {
		isStartedFlag = false;
		logger.info("HealthService stopped ");
	}
}
