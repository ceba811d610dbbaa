/*
 * Turns one configured JMX attribute into a health indicator. The constructor derives a short name
 * and description from the MBean and attribute names. init must then load the high-water line,
 * which later checks divide by. Each touch offers a running average to a queue of capacity 20.
 * getHealthLevel compares the newest average with the line as a fraction, while canResponse
 * compares a fresh average as a percentage against a property threshold.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.LimitQueue;
import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorDef;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangSupplier;
import kd.bos.util.JmxUtils;
import kd.bos.util.WebPortUtil;

public class ConfigurationIndicator implements Indicator, IndicatorConfigurable {

	private ServiceHealthIndicatorDef healthIndicator;

	private ItemConfig config = new ItemConfig();

	private final String name;

	private final Supplier<String> desc;

	private Long highLevel;

	private final LimitQueue<Double> cacheStatus = new LimitQueue<>(20);

	private static final String CPU = "cpu";

	private static final String MEMORY = "memory";

	private static final String ACTIVEREQUESTS = "activeRpcRequests";

	/**
	 * Matching uses objectName.attribute. A key ending in ProcessCpuLoad gives cpu, one ending in
	 * HeapMemoryUsage gives memory, and one containing activeRequests past its first character
	 * gives activeRpcRequests. Any other key serves as both name and description.
	 */
	public ConfigurationIndicator(ServiceHealthIndicatorDef healthIndicator) {
		super();
		this.healthIndicator = healthIndicator;
		String key = healthIndicator.getObjectName() + '.' + healthIndicator.getAttributeName();
		if (key.endsWith("ProcessCpuLoad")) {
			this.name = CPU;
			desc = new LangSupplier(LangRes.healthmanage,
					"ConfigurationIndicator_3",
					"CPU usage rate, when this indicator exceeds the threshold, the node is considered busy or overloaded");
		} else if (key.endsWith("HeapMemoryUsage")) {
			this.name = MEMORY;
			desc = new LangSupplier(LangRes.healthmanage,
					"ConfigurationIndicator_4",
					"JVM memory usage rate, when this indicator exceeds the threshold, the node is considered busy or overloaded");
		} else if (key.indexOf("activeRequests") > 0) {
			this.name = ACTIVEREQUESTS;
			desc = new LangSupplier(LangRes.healthmanage, "ConfigurationIndicator_5",
					"RPC thread pool usage rate, when this indicator exceeds the threshold, the node is considered busy or overloaded");
		} else {
			this.name = key;
			desc = () -> key;
		}
	}

	public void init() {

		highLevel = healthIndicator.getHighlevelline();

	}

	@Override
	public HealthLevel getHealthLevel() {
		// Before the first touch the queue is empty, so NORMAL is reported.
		Double avgIndicator = cacheStatus.getLast();
		if (avgIndicator == null) {
			return HealthLevel.NORMAL;
		}
		// Percent thresholds become fractions. With a line of 1.0 and defaults 80 and 95, an
		// average of 0.85 is above 0.8 but not above 0.95, so the result is BUSY.
		double percentValue = avgIndicator / highLevel;
		if (percentValue <= config.normalMaxValue / 100)
			return HealthLevel.NORMAL;

		if (percentValue <= config.busyMaxValue / 100)
			return HealthLevel.BUSY;

		return HealthLevel.OVERLOAD;
	}

	/**
	 * Folds a fresh reading into the last stored average, weighted by the queue size. Example:
	 * with 2 entries, last 0.5 and reading 0.8, the result is (0.5*2+0.8)/3 = 0.6. An empty queue
	 * returns the raw reading.
	 */
	private double getAvgIndicator() {
		Double indicator = getIndicator();
		int itemsize = cacheStatus.size();
		if (itemsize == 0) {
			return indicator;
		}
		Double preindicators = cacheStatus.getLast();
		return (preindicators * itemsize + indicator) / (itemsize + 1d);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDesc() {
		return getName() + ":" + desc.get();
	}

	public ServiceHealthIndicatorDef getHealthIndicator() {
		return healthIndicator;
	}

	@Override
	public void touch() {
		cacheStatus.offer(getAvgIndicator());
	}

	private Double getIndicator() {
		Object obj;
		if (WebPortUtil.isWebNode()) {
			// On a web node, an only-mservice attribute is read only when web and microservice
			// share one process; otherwise the constant 1 is used. A non-empty path selects a
			// sub-value.
			if (Instance.isWebMserviceInOne() || !healthIndicator.isOnlymservice()) {
				if (healthIndicator.getPath() == null || healthIndicator.getPath().length() == 0) {
					obj = JmxUtils.getAtt(healthIndicator.getObjectName(), healthIndicator.getAttributeName());
				} else {
					obj = JmxUtils.getAtt(healthIndicator.getObjectName(), healthIndicator.getAttributeName(),
							healthIndicator.getPath());
				}
			} else {
				obj = "1";
			}
		} else {
			if (healthIndicator.getPath() == null || healthIndicator.getPath().length() == 0) {
				obj = JmxUtils.getAtt(healthIndicator.getObjectName(), healthIndicator.getAttributeName());
			} else {
				obj = JmxUtils.getAtt(healthIndicator.getObjectName(), healthIndicator.getAttributeName(),
						healthIndicator.getPath());
			}
		}
		// A null attribute counts as 0. A non-numeric value throws NumberFormatException.
		return new Double(obj == null ? "0" : obj.toString());
	}

	public boolean canResponse() {
		// The fresh average is not stored. Example: 0.96 against a line of 1 is 96 percent, above
		// the default 95, so the result is false.
		double avgIndicator = getAvgIndicator();
		double percentValue = 100 * avgIndicator / highLevel;
		int healthThreshold = getThreashold(healthIndicator);
		if (percentValue > healthThreshold)
			return false;
		return true;
	}

	/**
	 * A per-name property service.health.threshold.<name> overrides the global one, which defaults
	 * to 95.
	 */
	private int getThreashold(ServiceHealthIndicatorDef def) {
		String key = name;
		String thresholdKey = "service.health.threshold";
		String thresholdValue = System.getProperty(thresholdKey + "." + key);
		if (thresholdValue == null) {
			thresholdValue = System.getProperty(thresholdKey, "95");
		}
		return Integer.parseInt(thresholdValue);
	}

	@Override
	public boolean isOnlyMservice() {
		return healthIndicator.isOnlymservice();
	}

	@Override
	public boolean $configEnable() {
		return config.isEnable();
	}

	@Override
	public String getHealthDetail() {
		Double cur = cacheStatus.getLast();
		// Before the first touch the current reading is shown.
		if (cur == null) {
			cur = getAvgIndicator();
		}
		BigDecimal bg = BigDecimal.valueOf(cur).setScale(2, BigDecimal.ROUND_HALF_UP);
		BigDecimal percent = BigDecimal.valueOf(bg.doubleValue() * 100 / highLevel).setScale(0,
				BigDecimal.ROUND_HALF_UP);
		if (MEMORY.equals(name)) {
			// Example: used 536870912 bytes against a line of 1073741824 prints high 1024MB, used
			// 512.00MB, percent 50%. Dividing by 2^20 always terminates, so the exact divide
			// cannot throw.
			bg = bg.divide(BigDecimal.valueOf(1024L * 1024L)).setScale(2, BigDecimal.ROUND_HALF_UP);
			return "high: " + highLevel / 1024L / 1024L + "MB,used: " + bg + "MB, percent: " + percent + "%";
		} else {
			return "high: " + highLevel + ",used: " + bg + ", percent: " + percent + "%";
		}

	}

	/**
	 * Percent thresholds start at 80 and 95. initFieldMeta adds them after the enable entry.
	 */
	private static class ItemConfig extends CommonIndicatorItemConfig {
		private double normalMaxValue = 80d;
		private double busyMaxValue = 95d;

		@Override
		public void initFieldMeta() {
			super.initFieldMeta();
			ConfigItemMeta normalMaxValueFiledMeta = new ConfigItemMeta("normalMaxValue").withDefaultValue(80)
					.withDisplayLabelName(new LangSupplier(LangRes.healthmanage, "ConfigurationIndicator_1",
							"Normal state maximum percentage threshold (%)"));
			initInfosMap.put(normalMaxValueFiledMeta.getFiledName(), normalMaxValueFiledMeta);
			ConfigItemMeta busyMaxValueFiledMeta = new ConfigItemMeta("busyMaxValue").withDefaultValue(95)
					.withDisplayLabelName(new LangSupplier(LangRes.healthmanage, "ConfigurationIndicator_2",
							"Busy state maximum percentage threshold (%)"));
			initInfosMap.put(busyMaxValueFiledMeta.getFiledName(), busyMaxValueFiledMeta);
		}

	}

	@Override
	public IndicatorItemConfig getIndicatorConfig() {
		return this.config;
	}

	@Override
	public Set<String> getAssistDiagnoseType() {
		Set<String> s = new HashSet<>(2);
		// cpu and memory request a top-thread diagnosis, and activeRpcRequests requests
		// background-thread stacks. Every other name contains a dot and so matches none of these,
		// giving an empty set.
		if (CPU.endsWith(this.name)) {
			s.add("topthread");
		} else if (MEMORY.endsWith(this.name)) {
			s.add("topthread");
		} else if (ACTIVEREQUESTS.endsWith(this.name)) {
			s.add("backendthreadstack");
		}
		return s;
	}

}
