/*
 * Runs a once-only daemon timer that keeps the node's health state current and shares it. On every
 * second tick it touches the indicator chain and writes the node's worst health, or "normal", to
 * the node.health.value system property. On every broadcast interval it computes health with
 * getNodeHealth, logs warnings (ERROR logging is throttled through hasRecordError) and broadcasts
 * and receives cluster health. On the same interval it updates TPS statistics, reports, and passes
 * unhealthy and error indicator names on for collection, a full GC or node actions. canResponse
 * gives a yes or no from the same enabled indicators.
 */
package kd.bos.mservice.monitor.healthmanage.node;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.monitor.action.NodeAction;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterNotifyHealthFactory;
import kd.bos.mservice.monitor.healthmanage.config.HealthConfig;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.healthmanage.indicator.WorstIndicatorInfo;
import kd.bos.mservice.monitor.healthmanage.inspect.TpsMetric;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.report.HealthReporter;
import kd.bos.mservice.monitor.report.UnhealthInfomationCollector;

public class NodeHealth{
    
    private static final String SERVICE_HEALTH_OF_NODE = "node.health.value";

	private static Log log = LogFactory.getLog(NodeHealth.class);
	
	/**
	 * Guards init so the timer is scheduled only once per class loading, even when several threads
	 * call init.
	 */
	private static AtomicBoolean isinited = new AtomicBoolean(false);

	/**
	 * Becomes true on the first ERROR the daemon sees and is not cleared in this class, so every
	 * later ERROR goes through the throttled logging path.
	 */
	private static AtomicBoolean hasRecordError=new AtomicBoolean(false);
	
	
	public static void init() {
		// compareAndSet lets only the first caller through; later or concurrent callers return at
		// once without scheduling anything.
		if (isinited.compareAndSet(false,true)) {
			try {
			    // A daemon thread does not keep the JVM alive. A single Timer thread runs the
			    // ticks one after another, so two runs of the task below never overlap.
			    Timer timer=new Timer("HealthStatus-Daemon",true);
			    // Tick counter. The task runs every 1000 ms after a 6000 ms delay, so tick is roughly
			    // seconds since the first run.
			    AtomicLong tick=new AtomicLong(0);
	            timer.schedule(new TimerTask() {
                    
                    @Override
                    public void run() {
                        try {
                            // incrementAndGet advances the tick on every run before the check, so
                            // this block runs on even ticks, about every 2 seconds.
                            if(tick.incrementAndGet()%2==0)
                            {
                                IndicatorChain.getInstance().touch();
                                MserviceStatus ms= MserviceStatusManger.createMserviceStatus();
                                WorstIndicatorInfo worst= ms.getNodeHealthLevel();
                                // Only a worst level above NORMAL publishes the indicator's
                                // details; NORMAL or better publishes the fixed text normal.
                                if(worst.getLevel()>HealthLevel.NORMAL.getLevel())
                                {
                                    System.setProperty(SERVICE_HEALTH_OF_NODE, worst.toString());
                                }
                                else
                                {
                                    System.setProperty(SERVICE_HEALTH_OF_NODE,"normal");
                                }
                               
                            }
                            

                        } 
                        catch(Exception e)
                        {
                            // Each block has its own try, so a failure here is logged and the
                            // broadcast block still runs in the same tick.
                            log.warn("NodeHealth-Daemon touch",e);                            
                        }
                        try {
                            // Uses get rather than increment, so both blocks see the same tick.
                            // With an interval of 30, this runs at ticks 30, 60, 90 and so on. An
                            // interval of 0 makes the modulo throw ArithmeticException, which the
                            // catch below logs.
                            if(tick.get()%HealthConfig.getBroadcastNotifyInterval()==0)
                            {
                                WorstIndicatorInfo nodeHealth= NodeHealth.getNodeHealth();
                                int nodeLevel=nodeHealth.getLevel();
                                // The first ERROR is logged at once. After that it is logged only
                                // on throttled ticks, which for an interval of 30 are ticks 720,
                                // 1440 and so on.
                                if(nodeLevel==HealthLevel.ERROR.getLevel())
                                {
                                    if(!hasRecordError.get())
                                    {
                                        hasRecordError.set(true);
                                        log.warn("nodehealthwarn:"+nodeHealth.toString());
                                    }
                                    else
                                    {
                                        if(tick.get()%(HealthConfig.getBroadcastNotifyInterval()*24)==0)//报警时，每隔24个广播周期打一次日志，防止每次打出太多日志
                                        {
                                            log.warn("nodehealthwarn:"+nodeHealth.toString());
                                        }
                                    }
                                }
                                else if(nodeHealth.getDes()!=null)
                                {
                                    log.warn("nodehealthwarn:"+nodeHealth.toString());
                                }

                                // Broadcasting happens before receiving, on every interval,
                                // whatever the node's level.
                                ClusterNotifyHealthFactory.getNotifyer().broadcastHealth(nodeHealth);
                                ClusterNotifyHealthFactory.getNotifyer().receiveHealth();
                                //inspections
                                TpsMetric.getInstance().touchLastStatistics();
                                HealthReporter.getInstance().report();
                                Set<String> unhealthSet=nodeHealth.getUnHealthIndicators();
                                if(unhealthSet.size()>0)
                                {
                                    UnhealthInfomationCollector.notifyCollect(unhealthSet);
                                    
                                    // An unhealthy indicator named memory triggers a full GC on
                                    // each interval for as long as it stays unhealthy.
                                    if(unhealthSet.contains("memory"))
                                    {
                                        NodeAction.performFullGc();
                                    }
                                }
                                Set<String> healthErrorSet=nodeHealth.getErrorIndicators();
                                if(healthErrorSet.size()>0)
                                {
                                    // Only indicators at exactly ERROR reach NodeAction.
                                    NodeAction.notifyAction(healthErrorSet);
                                }
                                
                            }
                            

                        } 
                        catch(Exception e)
                        {
                            log.warn("NodeHealth-Daemon notify",e);                            
                        }
                    
                        
                    }
                }, 6000, 1000);
				// These run after the task is scheduled; the task's first run is delayed 6000 ms.
				TpsMetric.getInstance().init();
                HealthReporter.getInstance().init();
			} catch (Throwable e) {
				// isinited stays true after a failure, so a later init call does not retry.
				log.error("init  exception", e);
			}
		}
	}
	
	/**
	 * Returns the worst enabled indicator. Ties go to the later one in iteration order. With no
	 * enabled indicators, the result is "all" at INITIAL with no description. Every indicator above
	 * BUSY lands in the unhealthy set, and every one at ERROR in the error set.
	 */
	public static WorstIndicatorInfo getNodeHealth() {
		// Starting at INITIAL with the name all means an enabled indicator below INITIAL can never
		// become the worst.
		String name = "all";
		int level=HealthLevel.INITIAL.getLevel();
		String des= null;
		WorstIndicatorInfo info=new WorstIndicatorInfo();
		for (Map.Entry<String, Indicator> entry : IndicatorChain.getInstance().getIndicators().entrySet() ) {
			String k = entry.getKey();
			Indicator v = entry.getValue();
			// Disabled indicators count toward neither the worst level nor either set.
			if(!v.isEnable())
			{
			    continue;
			}
			int vlevel=v.getHealthLevel().getLevel();
			if(vlevel>=level)
			{
				name = k;
				level = vlevel;
				// des is taken only from a worst indicator above NORMAL and is replaced whenever a
				// later one ties or beats it. For example, A above NORMAL followed by B at the
				// same level gives B's name and B's detail.
				if(level>HealthLevel.NORMAL.getLevel())
				{	
			        des = v.getHealthDetail();
				}
			}
			
			// These checks run for every enabled indicator, not only for the current worst.
			if(vlevel>HealthLevel.BUSY.getLevel())
			{
			    info.addUnHealthIndicator(k);
			}
			if(vlevel == HealthLevel.ERROR.getLevel())
            {
                info.addErrorIndicator(k);
            }
		}
		info.setName(name);
		info.setLevel(level);
		info.setDes(des);
		return info;
	}
	
	/**
	 * Returns false at the first enabled indicator that cannot respond or is at ERROR. Disabled
	 * indicators are skipped, so with no enabled indicators it returns true.
	 */
	public static boolean canResponse()
	{
		for (Map.Entry<String, Indicator> entry : IndicatorChain.getInstance().getIndicators().entrySet() ) {
            Indicator indicator = entry.getValue();
            if(!indicator.isEnable())
            {
                continue;
            }
            if(!indicator.canResponse()||(HealthLevel.ERROR == indicator.getHealthLevel()))
            {
                return false;
            }
            
        }
		return true;
	}
}
