/*
 * Rates node health by database connection pressure. Every fifth touch scans all thread stacks and
 * stores how many threads are blocked obtaining a connection. getHealthLevel checks that count
 * against two thresholds first, and only then asks DataSourceFactory for pools near their limit.
 * canResponse always returns true.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangSupplier;

public class DBPoolIndicator implements Indicator, IndicatorConfigurable {
	private AtomicInteger totalWaitCount = new AtomicInteger(0);

	@Override
	public HealthLevel getHealthLevel() {
		// Checks run from worst to best with strict comparisons. With defaults 5 and 50, 51
		// waiters give ERROR, 6 to 50 give OVERLOAD, and 5 or fewer fall through to the per-pool
		// check.
		if (totalWaitCount.get() > config.overloadMaxWaitCount)
			return HealthLevel.ERROR;

		if (totalWaitCount.get() > config.normalMaxWaitCount)
			return HealthLevel.OVERLOAD;

		Map<String, Map<String, Object>> conResult = getBusyConPool();// 获取忙的连接池
		if (!conResult.isEmpty())
			return HealthLevel.BUSY;
		return HealthLevel.NORMAL;

	}

	private Map<String, Map<String, Object>> getBusyConPool() {
		Map<String, Map<String, Object>> conDetailStautsMap = DataSourceFactory.dumpDetailStatus();
		Map<String, Map<String, Object>> conResult = new HashMap<>(1);
		conDetailStautsMap.forEach((k, m) -> {
			// Values are unboxed from the status map, so a missing key throws
			// NullPointerException.
			int poolMaxActive = (Integer) m.get("pooMaxActive");
			int activeCount = (Integer) m.get("activeCount");
			int waitCount = (Integer) m.get("waitCount");
			// A pool is busy when anyone waits or active connections reach one below the maximum.
			// Example: with pooMaxActive 20, 19 active is already busy.
			if (waitCount > 0 || activeCount >= poolMaxActive - 1) {
				conResult.put(k, m);
			}
		});
		return conResult;
	}

	@Override
	public String getName() {
		return "dbpool";
	}

	@Override
	public String getDesc() {
		return getName() + ":" + LangRes.healthmanage.getString("DBPOolIndicator_1",
				"Database connection pool usage indicator, when there is a connection waiting, the node is considered busy or overloaded");
	}

	private AtomicLong touchCount = new AtomicLong(0L);

	@Override
	public void touch() {
		// The full stack scan runs only on calls 5, 10, 15 and so on. Before the fifth call the
		// count stays 0, and the calls in between keep the last result.
		if (touchCount.incrementAndGet() % 5 == 0) {// 每调用5次统计一次
			Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
			AtomicInteger waitCount = new AtomicInteger(0);
			allThreads.values().forEach(elements -> {
				if (isStatckElementsForDBWait(elements))
					waitCount.incrementAndGet();
			});
			totalWaitCount.set(waitCount.get());
		}
	}

	public static boolean isStatckElementsForDBWait(StackTraceElement[] elements) {
		// Only the top 20 frames are examined, with index 0 as the most recent call. An empty
		// stack returns false.
		for (int i = 0; i < 20 && i < elements.length; i++) {
			StackTraceElement element = elements[i];
			if ("getConnection".equals(element.getMethodName()) && element.getClassName().indexOf("DataSource") >= 0)
				return true;

		}
		return false;
	}

	@Override
	public boolean canResponse() {

		return true;
	}

	@Override
	public boolean isOnlyMservice() {
		return false;
	}

	@Override
	public String getHealthDetail() {
		// The pools listed come from a second status dump, taken after the one in getHealthLevel,
		// so they can differ from the pools that set the level.
		if (getHealthLevel() == HealthLevel.NORMAL)
			return " No db pool wait ";
		Map<String, Map<String, Object>> conResult = getBusyConPool();
		StringBuilder sb = new StringBuilder("total db pool wait is ");
		sb.append(totalWaitCount.get()).append(", ");
		conResult.forEach((k, v) -> sb.append(k).append(" -> ").append(v).append(" \r\n "));
		return sb.toString();
	}

	private ItemConfig config = new ItemConfig();

	@Override
	public boolean $configEnable() {
		return config.isEnable();
	}

	public IndicatorItemConfig getIndicatorConfig() {

		return config;
	}

	@Override
	public Set<String> getAssistDiagnoseType() {
		Set<String> s = new HashSet<>(2);
		s.add("dbactiveconnection");
		return s;
	}

	/**
	 * Wait thresholds start at 5 and 50. initFieldMeta registers them after the inherited enable
	 * entry, with the same defaults.
	 */
	private static class ItemConfig extends CommonIndicatorItemConfig {
		private int normalMaxWaitCount = 5;
		private int overloadMaxWaitCount = 50;

		@Override
		public void initFieldMeta() {
			super.initFieldMeta();
			ConfigItemMeta normalMaxWaitCountFiledMeta = new ConfigItemMeta("normalMaxWaitCount").withDefaultValue(5)
					.withDisplayLabelName(new LangSupplier(LangRes.healthmanage, "DBPoolIndicator_2",
							"Maximum connection wait in busy state"));
			initInfosMap.put(normalMaxWaitCountFiledMeta.getFiledName(), normalMaxWaitCountFiledMeta);
			ConfigItemMeta overloadMaxWaitCountFiledMeta = new ConfigItemMeta("overloadMaxWaitCount").withDefaultValue(50)
					.withDisplayLabelName(new LangSupplier(LangRes.healthmanage, "DBPoolIndicator_3",
							"Maximum connection wait in overloaded state"));
			initInfosMap.put(overloadMaxWaitCountFiledMeta.getFiledName(), overloadMaxWaitCountFiledMeta);

		}
	}

}
