/*
 * Holds one node health record for display: identity, time label, level and, for unhealthy
 * records, a level and description per indicator. Indicator entries are created on demand, so a
 * level and a description for the same name fill one entry. getFullAssistDiagnoseQueryCondition
 * packages the fields needed to query the full assist-diagnose data again.
 */
package kd.bos.mservice.monitor.query;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * 节点健康详情数据
 *
 */
public class NodehealthDetailInfo {

	private String appName;

	private String instanceId;

	private String xAxis;

	private int nodeHealthLevel;

	/**
	 * Keyed by indicator name; ConcurrentHashMap rejects null keys, so a null name throws.
	 */
	private Map<String, UnhealthIndicatorInfo> unhealthIndicators = new ConcurrentHashMap<String, UnhealthIndicatorInfo>(
			2);

	private Map<String, String> assistDiagnose = new ConcurrentHashMap<String, String>(2);

	/**
	 * Kept as the raw string from the record, used for sorting and follow-up queries; transient,
	 * so Java serialization skips it.
	 */
	private transient String timestamp;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getxAxis() {
		return xAxis;
	}

	public void setxAxis(String xAxis) {
		this.xAxis = xAxis;
	}

	public int getNodeHealthLevel() {
		return nodeHealthLevel;
	}

	public void setNodeHealthLevel(int nodeHealthLevel) {
		this.nodeHealthLevel = nodeHealthLevel;
	}

	public Map<String, UnhealthIndicatorInfo> getUnhealthIndicators() {
		return unhealthIndicators;
	}

	/**
	 * Healthy means below OVERLOAD, the same threshold the queries use to select unhealthy rows.
	 */
	public boolean isHealth() {
		return nodeHealthLevel < HealthLevel.OVERLOAD.getLevel();
	}

	public void setUnhealthIndicatorLevel(String indictorName, int level) {
		UnhealthIndicatorInfo uii = getUnhealthIndicatorInfo(indictorName);
		uii.healthLevel = level;
	}

	public void setUnhealthIndicatorDesc(String indictorName, String desc) {
		UnhealthIndicatorInfo uii = getUnhealthIndicatorInfo(indictorName);
		uii.desc = desc;
	}

	/**
	 * Creates the entry on first use, so either setter can come first for a given indicator.
	 */
	private UnhealthIndicatorInfo getUnhealthIndicatorInfo(String indictorName) {
		return unhealthIndicators.computeIfAbsent(indictorName, k -> {
			UnhealthIndicatorInfo uii = new UnhealthIndicatorInfo();
			uii.indicatorName = indictorName;
			return uii;
		});
	}

	public Map<String, String> getAssistDiagnose() {
		return assistDiagnose;
	}

	/**
	 * Builds a new map on each call, carrying the instance, label, timestamp and localized display
	 * text.
	 */
	public Map<String, String> getFullAssistDiagnoseQueryCondition() {
		Map<String, String> queryMoreConditions = new HashMap<String, String>(2);
		queryMoreConditions.put("instanceId", instanceId);
		queryMoreConditions.put("xAxis", xAxis);
		queryMoreConditions.put("display", LangRes.healthmanage.getString("NodehealthDetailInfo_1", "更多(使用条件再次查询)"));
		queryMoreConditions.put("timestamp", timestamp);
		return queryMoreConditions;
	}

	/**
	 * Replaces the entries in place rather than the map itself; ConcurrentHashMap rejects null
	 * keys or values in the source.
	 */
	public void setAssistDiagnose(Map<String, String> assistDiagnose) {
		this.assistDiagnose.clear();
		this.assistDiagnose.putAll(assistDiagnose);
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public static class UnhealthIndicatorInfo {
		private String indicatorName;
		private int healthLevel;
		private String desc;

		public String getIndicatorName() {
			return indicatorName;
		}

		public int getHealthLevel() {
			return healthLevel;
		}

		public String getDesc() {
			return desc;
		}
	}

}
