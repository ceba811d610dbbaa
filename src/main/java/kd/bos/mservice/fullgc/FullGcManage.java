/*
 * Watches the JVM for old-generation collections and classifies each finished one as overload or
 * recovery. listen registers this object on the G1 or Parallel old-generation collector bean and
 * then parks its thread. The JVM then calls handleNotification, which logs the GC, sums
 * old-generation pool usage through MemoryRecycle, and passes the event to every listener in the
 * shared static map, which starts with FullGcRegisterMetricListener.
 */
package kd.bos.mservice.fullgc;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FullGcManage implements NotificationListener{
    private static Log log = LogFactory.getLog(FullGcManage.class);
    /**
     * Keyed by listener name, so a second listener with the same name replaces the first; the map
     * is shared by all instances.
     */
    private static Map<String,FullGcListener> listeners=new ConcurrentHashMap<String,FullGcListener>();
    /**
     * Picks which pool-name prefix, "G1 " or "PS ", handleNotification sums over.
     */
    private volatile boolean isG1=false;
    private static int fullGcOverloadCount=0;
    static{
    	//注册默认的监听器
    	FullGcListener gcMetric=new FullGcRegisterMetricListener();
    	listeners.put(gcMetric.name(), gcMetric);
    }
    
    public static int getFullGcOverloadCount() {
		return fullGcOverloadCount;
	}

	public static void setFullGcOverloadCount(int fullGcOverloadCount) {
		FullGcManage.fullGcOverloadCount = fullGcOverloadCount;
	}

    public void listen() throws Exception {    	
        List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcBean : gcBeans) {
			String name = gcBean.getName();
			// Only these two collector names are watched, and with any other collector nothing is
			// registered; if both matched, the later one decides isG1.
			if (name.equals("G1 Old Generation") || name.equals("PS MarkSweep") ) {
				isG1 = name.equals("G1 Old Generation");
				ObjectName objectName = gcBean.getObjectName();
				NotificationFilter filter = new NotificationFilter() {
					private static final long serialVersionUID = 1L;

					public boolean isNotificationEnabled(Notification notification) {
						return notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION);
					}
				};
				ManagementFactory.getPlatformMBeanServer().addNotificationListener(objectName, this, filter, null);
			}
		}
        log.info("Full GC listener started.");
        // The sleeps keep the calling thread alive while notifications arrive on the JVM's own
        // thread; the method only leaves through InterruptedException.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }
    
    public void handleNotification(Notification notification, Object handback) {
        GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo
                .from((CompositeData) notification.getUserData());

        // Minor collections are ignored; only the end-of-major-GC action is processed.
        if (info.getGcAction().equals("end of major GC")){
            StringBuilder sb = new StringBuilder();

            sb.append("\r\n").append("fullgc event occurred:");
            sb.append("\r\n").append("GC action: ").append(info.getGcAction());
            sb.append("\r\n").append("GC name: ").append(info.getGcName());
            sb.append("\r\n").append("GC cause: ").append(info.getGcCause());
            sb.append("\r\n").append("GC start time: ").append(new Date(info.getGcInfo().getStartTime()));
            sb.append("\r\n").append("GC end time: ").append(new Date(info.getGcInfo().getEndTime()));
            sb.append("\r\n").append("GC duration: ").append(info.getGcInfo().getDuration()).append(" ms");
            sb.append("\r\n").append("GC memory usage before: ").append(info.getGcInfo().getMemoryUsageBeforeGc());
            sb.append("\r\n").append("GC memory usage after: ").append(info.getGcInfo().getMemoryUsageAfterGc());
            
            log.warn(sb.toString());
            List<MemoryRecycle> ls=MemoryRecycle.parseRecycleInfo(info.getGcInfo());
            String keyPre=isG1 ? "G1 ":"PS ";         
            MemoryRecycle summ=MemoryRecycle.sum(ls, keyPre);
            // Thresholds are read from system properties on each event, defaulting to 90 and 60
            // percent.
            int overloadPercent=Integer.getInteger("fullgc.overload.recycle.percent",90);
    		int recoverpercent=Integer.getInteger("fullgc.overload.recover.percent",60);
    		long useBeforeP=summ.getUseBefore();
    		long useAfter=summ.getAfter();
    		long max=summ.getMax();
            // Overload needs usage before GC above overloadPercent of max and usage after GC above
            // overloadPercent of before: max 1000MB, before 950MB, after 900MB gives 95000>90000
            // and 90000>85500. Recovery needs usage after below recoverpercent of before: before
            // 900MB, after 400MB gives 40000<54000. Before 950MB, after 700MB fires neither.
            if(useBeforeP*100>max*overloadPercent && useAfter*100>useBeforeP*overloadPercent){
            	//超载事件发生
            	listeners.forEach((key, value) -> {
					try {
						value.overloadAction(info.getGcInfo().getDuration(), summ );
					}catch (Exception e) {
						log.error("doAction for fullgc error,"+key, e);
					}
				});
            }	
            else if(useAfter*100<useBeforeP*recoverpercent){
            	//稳定事件发生
            	listeners.forEach((key, value) -> {
					try {
						value.recoverAction(info.getGcInfo().getDuration(), summ );
					}catch (Exception e) {
						log.error("doAction for fullgc error,"+key, e);
					}
				});
            }
        }
    }
}
