/*
 * Contract for one health indicator: it supplies a level, a name and descriptions, a touch hook
 * and a response check, with defaults for enablement, diagnose types and actions.
 */
package kd.bos.mservice.monitor.items;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.action.Action;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfig;

public interface Indicator {
	
	HealthLevel getHealthLevel();
	
	String getName();
	
	String getDesc();
	
	String getHealthDetail();
	
	void touch();
	
	/**
	 * node is available
	 * */
	boolean canResponse();

	boolean isOnlyMservice();

	default boolean isOnlyWeb(){return false;}

	/**
	 * Enabled only when the implementation's $configEnable allows it and IndicatorConfig has not
	 * disabled this indicator's name.
	 */
	default boolean isEnable() {return $configEnable()&&!IndicatorConfig.isDisable(getName());};

	default boolean $configEnable() { return true; };
	
	default Set<String> getAssistDiagnoseType()
	{
	    return Collections.emptySet();
	}

	default List<Action> actionsWhenExceptions() {	    return Collections.emptyList();	}
}
