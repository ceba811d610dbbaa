/*
 * Keeps the set of indicator names switched off by one property. The set is loaded at class
 * initialisation, reloaded whenever a change to that key is reported, and queried through
 * isDisable.
 */
package kd.bos.mservice.monitor.healthmanage.config;

import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class IndicatorConfig {

	private static Log log = LogFactory.getLog(IndicatorConfig.class);

	private static final String SERVICE_HEALTH_DISABLED_INDICATOR = "service.health.disabled.indicators";

	private static Set<String> disableIndicator = new HashSet<>(2);

	static {
		initIndicator();
		ConfigurationUtil.observeChange(SERVICE_HEALTH_DISABLED_INDICATOR, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				initIndicator();
			}
		});
	}

	private static void initIndicator() {
		try {
			// Defaults to db. An empty value splits into one empty name, so no named indicator is
			// disabled. Example: "db;cpu" gives {db, cpu}.
			String s = System.getProperty(SERVICE_HEALTH_DISABLED_INDICATOR, "db");
			if (s != null) {

				Set<String> newDisableIndicator = new HashSet<>(2);
				for (String indicator : s.split(",|;")) {
					newDisableIndicator.add(indicator);
				}

				// The new set is built aside and swapped in whole, so a failure logged below
				// leaves the previous set in force.
				disableIndicator = newDisableIndicator;
			}
		} catch (Exception e) {
			log.error("init Indicator exception", e);
		}
	}

	public static boolean isDisable(String indicatorname) {
		return disableIndicator.contains(indicatorname);
	}

}
