/*
 * Counts how often each instance is selected for RPC calls and tracks a per-instance rate. select
 * updates a reset-on-overflow counter map, publishes that map as a system property every fifth
 * call, and increments a TimeWindow. statistics and getTps read those windows back as the average
 * over the last ten seconds. invoked records nothing.
 */
package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;

/**
 * RpcInvokeStatictics
 *
 */
public class RpcInvokeStatictics implements InvokeStatistics {

	/**
	 * Selection counts per instance id, zeroed together once total passes 10000.
	 */
	private Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
	/**
	 * One TimeWindow per instance, created on that instance's first selection.
	 */
	private Map<String,TimeWindow> tpsMap = new ConcurrentHashMap<>();
	private AtomicInteger total = new AtomicInteger(0);
	
	@Override
	public String getName() {
		return InvokeStatisticsFactory.RPCSTATICTICSTYPE;
	}

	@Override
	public List<StatisticsInfo> statistics() {
		List<StatisticsInfo> ls = new ArrayList<>(2);
		this.tpsMap.forEach((k,v) -> {
			StatisticsInfo sinfo = new StatisticsInfo();
			sinfo.setInstanceid(k);
			sinfo.setHosts(ClusterHealth.getInstanceHost(k));
			sinfo.setTps(v.getTps(10));
			ls.add(sinfo);
		});
		return ls;
	}

	@Override
	public void select(String instanceid) {
		if(instanceid==null) return ;
		// The reset zeroes the values but keeps the keys, so the published map still lists every
		// instance seen.
		if(total.get()>10000) {
			counts.forEach((k,v)->{
				v.set(0);
			});
			total.set(0);
		}
		counts.computeIfAbsent(instanceid, k -> new AtomicInteger(0)).incrementAndGet();
		total.incrementAndGet();
		// The property is written when total reaches 5, 10, 15 and so on.
		if(total.get()%5==0) {
			System.setProperty("dubbo.healthloadbalance.least.10000",counts.toString());
		}
		// The window covers 60 one-second slots, and each slot expires 62 seconds after its last
		// write.
		this.tpsMap.computeIfAbsent(instanceid, k -> new TimeWindow(1, 60)).incr();
	}

	@Override
	public void invoked(String instanceid) {
	}

	@Override
	public int getTps(String instanceid) {
		// An instance that has never been selected reports 0.
		TimeWindow tw = this.tpsMap.get(instanceid);
		if(tw != null) {
			return tw.getTps(10);
		}
		return 0;
	}

}
