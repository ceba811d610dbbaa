/*
 * Records the worst health level among indicators along with an optional description and the names
 * of unhealthy and failed indicators. getInitial hands out one shared starting instance named
 * "empty" with level -1. toString builds a status line from the level, the name and the
 * description.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.mservice.monitor.HealthLevel;

/**
 * IndicatorInfo which records the worst level indicator name
 *
 */
public class WorstIndicatorInfo extends IndicatorInfo {

	private static final long serialVersionUID = -5384178092156205498L;
	
	/**
	 * Every call returns the same object, so a call to setDes or to either add method on it is
	 * seen by all other callers.
	 */
	public static WorstIndicatorInfo getInitial() {
		return Holder.instance;
	}
	
	private static class Holder {
		static WorstIndicatorInfo instance = new WorstIndicatorInfo("empty", -1);
	}
	
	/**
	 * Transient fields are skipped by Java serialization. The sets ignore duplicate names.
	 */
	private transient String des = null;
	private transient Set<String> unHealthIndicators = new HashSet<>(2);
	private transient Set<String> errorIndicators = new HashSet<>(2);
	
	public WorstIndicatorInfo() {
	}

	public WorstIndicatorInfo(String name, int level) {
		super(name, level);
	}

	public String toString() {
		int level = getLevel();
		// At NORMAL level the name is left out. Otherwise the output reads, for example, "db  is "
		// followed by the level and then ",des:" plus the description.
		return (HealthLevel.NORMAL.getLevel() == level ? "" : getName() + "  is ")
				+ HealthLevel.from(level)
				+ (des == null ? "" : ",des:" + des);
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public Set<String> getUnHealthIndicators() {
		// Returns a read-only view that still reflects later additions.
		return Collections.unmodifiableSet(unHealthIndicators);
	}

	public void addUnHealthIndicator(String ind) {
		this.unHealthIndicators.add(ind);
	}

	public Set<String> getErrorIndicators() {
		return Collections.unmodifiableSet(errorIndicators);
	}

	public void addErrorIndicator(String ind) {
		this.errorIndicators.add(ind);
	}
}
