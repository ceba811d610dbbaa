/*
 * Reads indicators from the IndicatorChain singleton and turns them into report data.
 * getAllHelathIndicators queries every enabled indicator for its level and detail, and records a
 * failure as text instead of throwing. getConfigableIndicatorMeta collects the configuration
 * metadata of configurable indicators and fills in field types once through reflection.
 * getIndicatorDesc maps names to descriptions, skipping indicators that IndicatorConfig disables.
 */
package kd.bos.mservice.monitor.healthmanage.inspect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfig;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorValInfo;
import kd.bos.mservice.monitor.items.Indicator;

/**
 *  Patrol indicators in registered chain and return indicators health report.
 * <p>
 * It will fetch indicators' value in {@link IndicatorChain} 
 * and return a list of {@link IndicatorValInfo}.
 *
 */
public class IndicatorsInspect {

	private static Log log = LogFactory.getLog(IndicatorsInspect.class);
	
	/**
	 * fetch  All Helath-level indicatotrs's value.
	 * 
	 * @see IndicatorValInfo
	 */
	public static List<IndicatorValInfo> getAllHelathIndicators() {
		
		// The list holds one entry per enabled indicator, in the chain map's iteration order.
		List<IndicatorValInfo> indicators = new ArrayList<>(4);
		for (Map.Entry<String, Indicator> e : IndicatorChain.getInstance()
				.getIndicators().entrySet()) {
			Indicator v = e.getValue();
			if (!v.isEnable())
				continue;
			// If reading the level throws, the report keeps NORMAL as the level and puts the error
			// text in the detail.
			int healthlevel = HealthLevel.NORMAL.getLevel();
			String detail = null;
			try {
				healthlevel = v.getHealthLevel().getLevel();
			} catch (Exception e1) {
				detail = "featch " + v.getName()
						+ " incidator level error!" + e1;
				log.error(detail,e1);
			}
			try {
				// A level failure keeps its message.
				if (detail == null)
					detail = v.getHealthDetail();
			} catch (Exception e1) {
				detail = "featch " + v.getName()
						+ " incidator detail error!" + e1;
				log.error(detail,e1);
			}
			// A failing indicator still yields an entry, so the caller sees it instead of losing
			// it.
			IndicatorValInfo indicatorVal = new IndicatorValInfo(v.getName(),
					healthlevel);
			indicatorVal.setHealthDetail(detail);
			indicators.add(indicatorVal);
		}
		return indicators;
	}
	
	/**
	 * Make out the Configable-Indicator-Meta
	 * 
	 * @return	map with indicatorName and {@link ConfigItemMeta} of indicator attributes.
	 */
	public static Map<String, Map<String, ConfigItemMeta>> getConfigableIndicatorMeta(){
		// Only indicators that are not disabled and implement IndicatorConfigurable appear, keyed
		// by indicator name.
		Map<String, Map<String, ConfigItemMeta>> indicators = new HashMap<>(4);
		for (Map.Entry<String, Indicator> e : IndicatorChain.getInstance()
				.getAllIndicators().entrySet()) {
			Indicator v = e.getValue();
			if (IndicatorConfig.isDisable(v.getName()))
				continue;
			if (!(v instanceof IndicatorConfigurable))
				continue;
			IndicatorConfigurable ivc = (IndicatorConfigurable) v;
			IndicatorItemConfig itemConfig = ivc.getIndicatorConfig();
			Map<String, ConfigItemMeta> fieldMetas = itemConfig.getConfigItemMap();
			// The config's own map object is stored, so the types set further down show through
			// the returned map.
			indicators.put(v.getName(),fieldMetas);
			// Once a config reports its field meta as initialized, the reflective scan is skipped.
			// Otherwise initFieldMeta runs first and the scan follows.
			if(itemConfig.hasInitedFieldMeta()) {
				continue;
			}
			itemConfig.initFieldMeta();
			// getDeclaredFields includes private fields but not inherited ones, so the direct
			// superclass is added by hand. Fields declared further up the hierarchy are not
			// scanned.
			Field[] fields =itemConfig.getClass().getDeclaredFields();
			Set<Field> fset = new HashSet<>(4);
			for(Field field: fields) {
				fset.add(field);
			}
			Class<?> superClass = itemConfig.getClass().getSuperclass();
			if(superClass!=null) {
				fields =superClass.getDeclaredFields();
				for(Field field: fields) {
					fset.add(field);
				}
			}
			for(Field field: fset) {
				// Only fields whose names match a meta key get a type. For example, an int field
				// named timeout sets the type of meta "timeout" to int.class.
				ConfigItemMeta fieldMeta = fieldMetas.get(field.getName());
				if(fieldMeta!=null) {
					fieldMeta.setType(field.getType());
				}
			}
		}
		return indicators;
	}
	
	/**
	 * fetch  All Helath-level indicators's description
	 */
	public static Map<String, String> getIndicatorDesc() {

		Map<String, String> indicators = new HashMap<>(4);
		for (Map.Entry<String, Indicator> e : IndicatorChain.getInstance()
				.getIndicators().entrySet()) {
			Indicator v = e.getValue();
			// If two indicators share a name, the later one's description overwrites the earlier
			// one's.
			if (IndicatorConfig.isDisable(v.getName()))
				continue;
			indicators.put(v.getName(), v.getDesc());
		}
		return indicators;
	}
}
