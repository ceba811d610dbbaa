package kd.bos.mservice.monitor.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.monitor.healthmanage.config.HealthConfig;

/**
 * show app health level in a granular time
 *
 */
public class TotalAppHealthData {

	private String appName;

	/**
	 * The list keeps buckets in time order for display; the map finds a bucket by time divided by
	 * stepTime.
	 */
	private List<HistoryAppHealthData> historyAppHealthDataList = new ArrayList<HistoryAppHealthData>(2);

	private transient Map<Long, HistoryAppHealthData> historyAppHealthDataMap = new ConcurrentHashMap<Long, HistoryAppHealthData>(
			2);

	public TotalAppHealthData(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public List<HistoryAppHealthData> getHistoryAppHealthDataList() {
		return historyAppHealthDataList;
	}

	/**
	 * Bucket width in ms, twice the broadcast interval; a 30 s interval gives 60,000.
	 */
	private int stepTime = HealthConfig.getBroadcastNotifyInterval() * 2 * 1000;

	public HistoryAppHealthData getHistoryAppHealthData(long time) {
		long key = getSlot(time);
		return historyAppHealthDataMap.get(key);
	}

	/**
	 * must be called before getHistoryAppHealthData
	 */
	public void initHistoryAppHealthDatas(Date from, Date to) {
		long fromTime = from.getTime();
		long toTime = to.getTime();
		// Widens by 10 s until at most 500 buckets; one day (86,400,000 ms) from 60,000 stops at
		// 180,000, giving 480.
		while ((toTime - fromTime) / stepTime > 500L) {
			stepTime += 10000;// extend timerange to avoid too many nodes
		}
		long step = getStepTime();
		SimpleDateFormat xAxisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// One bucket per slot, from the slot holding from to the one holding to. Keys are time/step,
		// so a label marks the aligned slot start, e.g. from at 12:00:30 with a 60 s step is
		// labelled 12:00:00.
		for (long i = getSlot(fromTime) * step; i <= toTime; i += step) {
			long key = getSlot(i);
			HistoryAppHealthData hahd = new HistoryAppHealthData();
			hahd.setDateTime(xAxisFormat.format(new Date(key * getStepTime())));
			historyAppHealthDataMap.put(key, hahd);
			historyAppHealthDataList.add(hahd);
		}
	}

	private long getSlot(long time) {
		return time / getStepTime();
	}

	private long getStepTime() {
		return stepTime;
	}

}
