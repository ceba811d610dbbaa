/*
 * Rates node health by the count of long-running background threads. touch samples the count from
 * RunningThreadManage, and getHealthLevel and getHealthDetail read that last sample against two
 * thresholds kept in a nested config. canResponse always returns true, so this indicator never
 * refuses requests by itself.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangSupplier;
import kd.bos.thread.RunningThreadManage;

public class BackendThreadIndicator implements Indicator, IndicatorConfigurable {

	/**
	 * Volatile so that readers on other threads see the value written by the latest touch. It
	 * stays 0 until the first touch.
	 */
	private volatile int runningThreadCount = 0;

	private ItemConfig config = new ItemConfig();

	@Override
	public HealthLevel getHealthLevel() {

		// Both bounds are inclusive. With defaults 50 and 150, a count of 50 is NORMAL, 120 is
		// BUSY and 151 is OVERLOAD.
		if (runningThreadCount <= config.normalMaxValue)
			return HealthLevel.NORMAL;

		if (runningThreadCount <= config.busyMaxValue)
			return HealthLevel.BUSY;
		return HealthLevel.OVERLOAD;
	}

	@Override
	public String getName() {
		return "backendthread";
	}

	@Override
	public String getDesc() {
		return "BackendThreadIndicator:" + LangRes.healthmanage.getString("BackendThreadIndicator_3",
				"Various indicators of active background threads, when the thread count exceeds the threshold, the node is considered busy or overloaded");
	}

	@Override
	public void touch() {
		runningThreadCount = RunningThreadManage.longRunningCount(6);
	}

	@Override
	public boolean canResponse() {

		return true;
	}

	@Override
	public boolean isOnlyMservice() {
		return true;
	}

	@Override
	public String getHealthDetail() {
		return "Running Thread Count is [" + runningThreadCount + "] ";
	}

	@Override
	public boolean $configEnable() {
		return config.isEnable();
	}

	/**
	 * Thresholds start at 50 and 150. initFieldMeta registers the inherited enable entry first,
	 * then normalMaxValue and busyMaxValue with matching defaults.
	 */
	private static class ItemConfig extends CommonIndicatorItemConfig {
		private int normalMaxValue = 50;
		private int busyMaxValue = 150;

		@Override
		public void initFieldMeta() {
			super.initFieldMeta();
			ConfigItemMeta normalMaxValueFiledMeta = new ConfigItemMeta("normalMaxValue").withDefaultValue(50)
					.withDisplayLabelName(new LangSupplier(LangRes.healthmanage, "BackendThreadIndicator_1",
							"Maximum Threshold for Normal State"));
			initInfosMap.put(normalMaxValueFiledMeta.getFiledName(), normalMaxValueFiledMeta);
			ConfigItemMeta busyMaxValueFiledMeta = new ConfigItemMeta("busyMaxValue").withDefaultValue(150)
					.withDisplayLabelName(new LangSupplier(LangRes.healthmanage, "BackendThreadIndicator_2",
							"Maximum Threshold for Busy State"));
			initInfosMap.put(busyMaxValueFiledMeta.getFiledName(), busyMaxValueFiledMeta);
		}
	}

	@Override
	public Set<String> getAssistDiagnoseType() {
		Set<String> s = new HashSet<>(2);
		s.add("backendthreadstack");
		return s;
	}

	@Override
	public IndicatorItemConfig getIndicatorConfig() {
		return this.config;
	}

}
