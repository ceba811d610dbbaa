/*
 * Stores per-indicator field metadata in an insertion-ordered map keyed by field name. A flag is
 * raised once a subclass's initFieldMeta has filled that map.
 */
package kd.bos.mservice.monitor.healthmanage.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractIndicatorItemConfig implements IndicatorItemConfig {
	protected Map<String, ConfigItemMeta> initInfosMap = new LinkedHashMap<String, ConfigItemMeta>(2);

	protected AtomicBoolean initedMeta = new AtomicBoolean(false);

	/**
	 * A name that is not registered, including any name before initFieldMeta runs, makes get
	 * return null, so this call throws NullPointerException. getDefaultValue behaves the same way.
	 */
	public String getDisplayLabel(String filedName) {
		return initInfosMap.get(filedName).getDisplayLabelName();
	}

	public Object getDefaultValue(String filedName) {
		return initInfosMap.get(filedName).getDefaultValue();
	}

	@Override
	public Map<String, ConfigItemMeta> getConfigItemMap() {
		return initInfosMap;
	}

	@Override
	public boolean hasInitedFieldMeta() {
		return initedMeta.get();
	}

}
