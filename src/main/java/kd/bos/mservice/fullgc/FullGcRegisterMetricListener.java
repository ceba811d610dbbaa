/*
 * Turns overload events into a gauge. Overload GCs lasting at least the health time are
 * timestamped into a bounded queue, the gauge counts the entries still inside the time window, and
 * any recovery event clears the queue. Each gauge read also publishes the count to a system
 * property and to FullGcManage.
 */
package kd.bos.mservice.fullgc;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;
import kd.bos.mservice.monitor.LimitQueue;
import kd.bos.util.ExceptionUtils;

public class FullGcRegisterMetricListener implements FullGcListener {

	private static Log log = LogFactory.getLog(FullGcRegisterMetricListener.class);
	private static final String KEY_TIMEWINDOW="fullgc.overload.timewindow.seconds";
	private static final String KEY_HEALTHGCTIME="fullgc.overload.healthgctime.millis";
	private static final LimitQueue<MemoryRecycleItem> lqueue = new LimitQueue<MemoryRecycleItem>(100);
	
	static {
		try {
			String registerMetricKey = "kd.metrics.jvm.fullgc.overload";
			MetricSystem.registerGauge(registerMetricKey, ()->{
				int overloadCount=getOverLoadCount();
				System.setProperty("jvm.fullgc.overloadCount", String.valueOf(overloadCount));
				FullGcManage.setFullGcOverloadCount(overloadCount);
				return overloadCount;
			});
		}catch (Throwable e) {
			ExceptionUtils.parseException(e);
		}
	}
	
	private static synchronized int getOverLoadCount() {
		int count=0;
		// The window defaults to 180 seconds (180000 ms). Walking from the last index down and
		// stopping at the first expired item assumes later indices hold newer entries.
		long timeWindow=Long.getLong(KEY_TIMEWINDOW,180)*1000;
		for(int i=lqueue.size()-1;i>=0;i--){
			MemoryRecycleItem item=lqueue.get(i);
			if(item.timestamp + timeWindow > System.currentTimeMillis()){
				count++;
			}else{
				break;
			}
		}
		return count;
	}
	
	@Override
	public String name() {
		return FullGcRegisterMetricListener.class.getSimpleName();
	}

	@Override
	public void overloadAction(long duration,MemoryRecycle summ) {
		// The default is 10000 ms, so a 12000 ms overload GC is recorded and an 8000 ms one is
		// not.
		int healthtime=Integer.getInteger(KEY_HEALTHGCTIME,10*1000);
		if(duration >= healthtime){
			MemoryRecycleItem item=new MemoryRecycleItem();
			item.timestamp=System.currentTimeMillis();
			item.dur=duration;
			item.summ=summ;
			log.warn("fullgc:"+item);
			lqueue.offer(item);
		}
	}
	
	static class MemoryRecycleItem{
		long timestamp;
		long dur;
		MemoryRecycle summ;
		public String toString(){
			return "fullgc At "+timestamp+",duration:"+ dur +"ms. " + summ;
		}
	}

	@Override
	public void recoverAction(long duration, MemoryRecycle summ) {
		// Takes the class lock that the static synchronized getOverLoadCount also holds, so a
		// count cannot run in the middle of a clear.
		synchronized (FullGcRegisterMetricListener.class) {
			while(lqueue.size()>0){
				lqueue.poll();
			}
		}
	}

}
