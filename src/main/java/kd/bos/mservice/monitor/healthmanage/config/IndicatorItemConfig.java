/*
 * Field-metadata contract: initFieldMeta fills the map, and the other methods read from it.
 */
package kd.bos.mservice.monitor.healthmanage.config;

import java.util.Map;

public interface IndicatorItemConfig {

	public void initFieldMeta();

	public String getDisplayLabel(String fieldname);

	public Object getDefaultValue(String filedName);

	public Map<String, ConfigItemMeta> getConfigItemMap();

	public boolean hasInitedFieldMeta();
}
