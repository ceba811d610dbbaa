package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metric.MetricSystem;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.mservice.monitor.healthmanage.node.NodeHealth;

/**
 * TPS Metric
 * <p>
 * supplies statistics info at statictics panel
 *
 */
public class TpsMetric {

	/**
	 * The name fragments below appear inside the gauge keys registered with MetricSystem.
	 */
	public static final String NODETPS = "nodetps";
	public static final String NODEHEALTH = "nodehealth";

	/**
	 * Eagerly created singleton, so getInstance never returns null.
	 */
	private static TpsMetric instance = new TpsMetric();

	public static TpsMetric getInstance() {
		return instance;
	}

	private TpsMetric() {

	}

	/**
	 * The node health gauge exists only after init has been called.
	 */
	public void init() {
		MetricSystem.registerGauge("kd.metrics.mservice." + NODEHEALTH,
				() -> {
					return NodeHealth.getNodeHealth().getLevel();
				});
	}

	/**
	 * The values are always empty strings. The keys only mark which statistics-and-instance pairs
	 * already have gauges.
	 */
	private Map<String, String> statisticsMap = new ConcurrentHashMap<>(2);
	/**
	 * Holds the TPS gauge names per statistics type. The nodeChealth gauge names are not added
	 * here.
	 */
	private Map<String, Set<String>> metricKeys = new ConcurrentHashMap<>(2);

	public void touchLastStatistics() {
		Collection<InvokeStatistics> staticticsColl = InvokeStatisticsFactory.getAllStatistics();
		staticticsColl.forEach(v -> {
			String staticticsName = v.getName();
			// computeIfAbsent makes registration happen once per pair. For example, type "rpc" and
			// instance "a1" register "kd.metrics.mservice.nodetps.rpc--a1" and
			// "kd.metrics.mservice.nodeChealth.rpc--a1" on the first touch.
			Set<String> metricKeySet = this.metricKeys.computeIfAbsent(staticticsName, k -> new HashSet<>(2));
			List<StatisticsInfo> sinfoLs = v.statistics();
			for (StatisticsInfo sinfo : sinfoLs) {
				statisticsMap.computeIfAbsent(staticticsName + "--" + sinfo.getInstanceid(), k -> {
					String registerMetricKey = "kd.metrics.mservice." + NODETPS + "." + staticticsName + "--"
							+ sinfo.getInstanceid();
					metricKeySet.add(registerMetricKey);
					// The gauge captures the statistics object and the instance id, so each poll
					// reads the current TPS.
					MetricSystem.registerGauge(registerMetricKey, () -> {
						return v.getTps(sinfo.getInstanceid());
					});
					String nodeHealthMetricKey = "kd.metrics.mservice.nodeChealth." + staticticsName + "--"
							+ sinfo.getInstanceid();
					MetricSystem.registerGauge(nodeHealthMetricKey, () -> {
						return ClusterHealth.getHealth(sinfo.getInstanceid());
					});
					return "";
				});
			}
		});
	}

	/**
	 * Returns null for a type never touched, otherwise the live set of gauge names.
	 */
	public Set<String> getAllMetricKeys(String type) {
		return this.metricKeys.get(type);
	}
}
