/*
 * Counts the distinct instances in one time bucket by health level, together with the bucket's
 * date label; setHealthLevel is the only method that changes the counters.
 */
package kd.bos.mservice.monitor.query;

import java.util.HashSet;
import java.util.Set;

import kd.bos.mservice.monitor.HealthLevel;

/**
 * 历史汇总计算的节点健康数据
 *
 */
public class HistoryAppHealthData {

	private String dateTime;
	private int totalNode = 0;
	private int healthNode = 0;
	private int exceptionNode = 0;
	private int overloadNode = 0;
	/**
	 * Instance ids already counted in this bucket; marked transient, so Java serialization skips
	 * it.
	 */
	private transient Set<String> instances = new HashSet<String>(2);

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public int getTotalNode() {
		return totalNode;
	}

	public int getHealthNode() {
		return healthNode;
	}

	public int getExceptionNode() {
		return exceptionNode;
	}

	public int getOverloadNode() {
		return overloadNode;
	}

	/**
	 * Only an instance's first report counts; NORMAL and BUSY both count as healthy, other levels
	 * raise only totalNode, and levelStr must parse as an int.
	 */
	public void setHealthLevel(String instanceId, String levelStr) {
		if (instances.add(instanceId)) {
			totalNode++;
			int level = Integer.parseInt(levelStr);
			HealthLevel hlevel = HealthLevel.from(level);
			switch (hlevel) {
			case NORMAL:
				healthNode++;
				break;
			case BUSY:
				healthNode++;
				break;
			case OVERLOAD:
				overloadNode++;
				break;
			case ERROR:
				exceptionNode++;
				break;
			default:
				break;
			}
		}
	}

}
