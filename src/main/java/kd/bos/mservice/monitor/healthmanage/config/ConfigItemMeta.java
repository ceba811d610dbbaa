/*
 * Describes one configurable field: its name, default value, display-label supplier and coarse
 * type. The with-methods return the same instance, so a meta can be built in one chained
 * expression.
 */
package kd.bos.mservice.monitor.healthmanage.config;

import kd.bos.mservice.monitor.lang.LangSupplier;

public class ConfigItemMeta {
	private LangSupplier displayLabelNameSupplier;
	private String filedName;
	private ItemType type;

	public ConfigItemMeta(String filedName) {
		super();
		this.filedName = filedName;
	}

	private Object defaultValue;

	public String getDisplayLabelName() {
		// The supplier is called on every read. This throws NullPointerException if
		// withDisplayLabelName was never called.
		return displayLabelNameSupplier.get();
	}

	public String getFiledName() {
		return filedName;
	}

	public ItemType getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public ConfigItemMeta withDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public ConfigItemMeta withDisplayLabelName(LangSupplier displayLabelNameSupplier) {
		this.displayLabelNameSupplier = displayLabelNameSupplier;
		return this;
	}

	/**
	 * Only the primitive int, double and boolean classes and String are recognised. A boxed class
	 * such as Integer leaves type unchanged.
	 */
	public void setType(Class<?> cla) {
		if (int.class == cla) {
			type = ItemType.INT;
		} else if (double.class == cla) {
			type = ItemType.DOUBLE;
		} else if (String.class == cla) {
			type = ItemType.STRING;
		} else if (boolean.class == cla) {
			type = ItemType.BOOLEAN;
		}
	}

	public static enum ItemType {
		INT, BOOLEAN, STRING, DOUBLE;
	}
}
