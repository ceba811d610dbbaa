/*
 * Configuration hooks of an indicator. update and setConfigEnable do nothing unless an implementor
 * overrides them.
 */
package kd.bos.mservice.monitor.healthmanage.config;

import java.util.Map;

public interface IndicatorConfigurable {

	public static final String ENABLESTR = "isEnable";

	default void update(Map<String, String> pramaters) {
		return;
	}

	public String getName();

	default void setConfigEnable(boolean selfConfigEnable) {
		return;
	}

	public IndicatorItemConfig getIndicatorConfig();
}
