/*
 * Adds the enable switch that each indicator config inherits: a flag that starts true, and a
 * metadata entry for it whose default is also true.
 */
package kd.bos.mservice.monitor.healthmanage.config;

import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangSupplier;

public class CommonIndicatorItemConfig extends AbstractIndicatorItemConfig {

	private boolean isEnable = true;

	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	@Override
	public void initFieldMeta() {
		ConfigItemMeta isEnableFiledMeta = new ConfigItemMeta(IndicatorConfigurable.ENABLESTR).withDefaultValue(true).withDisplayLabelName(
				new LangSupplier(LangRes.healthmanage, "CommonIndicatorItemConfig_1", "Enable"));
		// This entry is keyed by IndicatorConfigurable.ENABLESTR, so subclasses that call super
		// first list it ahead of their own entries.
		initInfosMap.put(isEnableFiledMeta.getFiledName(), isEnableFiledMeta);
		initedMeta.set(true);
	}
}
