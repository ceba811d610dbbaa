/*
 * Reads stored monitoring records from search indexes and reshapes them for health displays:
 * per-instance TPS series, per-app health counts in time buckets, detail rows for one node,
 * assist-diagnose messages, and unhealthy episodes grouped by app. Each query method builds an
 * Elasticsearch bool filter and wraps its accumulation logic in a consumer. It passes both to
 * StorageSearcherRegister.queryByScroll, along with a time range, index prefix, batch size 1000
 * and a size cap. The consumer fills a result held in the method's local variables, and the method
 * returns that result once the scroll call comes back, so the consumer must have run by then. Only
 * queryAssistDiagnose chains two lookups, first resolving a nearby timestamp.
 */
package kd.bos.mservice.monitor.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.govern.SearcherCondition;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.report.HealthReporter;
import kd.bos.mservice.monitor.report.pojo.LoadTpsPojo;
import kd.bos.mservice.monitor.report.pojo.NodeHealthPojo;
import kd.bos.mservice.monitor.report.pojo.UnhealthAssistDiagnosePojo;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * 
 * 查询实现，根据不同条件查询展现所需要的数据。
 *
 */
public class HealthQueryImpl {
	
	/**
	 * query instances tps histogram data
	 */
	protected JSONObject queryHistoryTps(String appName, Date from, Date to, int maxSize) {
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		boolQueryBuilder.must(QueryBuilders.termQuery("appName.keyword", appName));
		// Result keyed by instanceId; each value holds an xAxis array plus one array per
		// destination instance, both filled by seriesTPS.
		final JSONObject ret = new JSONObject();
		// The intersection cast makes the lambda serializable as well as a Consumer; each batch is
		// merged into ret and an empty batch changes nothing.
		Consumer<List<Map<String, String>>> consumer = (Consumer<List<Map<String, String>>> & Serializable) datas -> {
			if (datas.isEmpty())
				return;
			datas.forEach(v -> {
				String key = v.get("instanceId");
				// The first record of an instance creates its object and later ones append to it,
				// so with ascending timestamp order each array runs oldest to newest.
				if (ret.containsKey(key)) {
					seriesTPS(v, ret.getJSONObject(key));
				} else {
					JSONObject data = new JSONObject();
					seriesTPS(v, data);
					ret.put(key, data);
				}
			});
		};
		SearcherCondition condition = new SearcherCondition();
		condition.withFrom(from).withTo(to).withIndexPre(LoadTpsPojo.indexPrefix).withFields("*").withWhere(boolQueryBuilder)
				.withOrderby("timestamp:asc").withBatch(1000).withConsumer(consumer).withMaxSize(maxSize);
		StorageSearcherRegister.queryByScroll(condition);
		return ret;
	}
	
	/**
	 * series tps data
	 */
	private void seriesTPS(Map<String, String> v, JSONObject jsonObject) {
		// Appends one point per record: the record's xAxis label goes on the shared axis, and each
		// outtps.rpc.<id> field goes onto the array named by that destination id.
		JSONArray xAxis = jsonObject.getJSONArray("xAxis");
		if (xAxis == null) {
			xAxis = new JSONArray();
			jsonObject.put("xAxis", xAxis);
		}
		xAxis.add(v.get("xAxis"));
		final JSONArray tempXAxis = xAxis;
		v.forEach((key, value) -> { // key=outtps.rpc.<instanceId>
			if (key.startsWith("outtps.rpc.")) {
				String destInstanceId = key.substring("outtps.rpc.".length());
				JSONArray destInstanceArray = jsonObject.getJSONArray(destInstanceId);
				if (destInstanceArray == null) {
					destInstanceArray = new JSONArray();
					// A destination seen for the first time is front-filled with nulls for every
					// earlier axis point so its indices line up with xAxis; e.g. if it first
					// appears in the third record the axis has 3 entries, it gets 2 nulls, and its
					// value lands at index 2.
					for (int i = 0; i < tempXAxis.size() - 1; i++) {
						destInstanceArray.add(null);
					}
					jsonObject.put(destInstanceId, destInstanceArray);
				}
				destInstanceArray.add(value);
			}
		});
	}
	
	/**
	 * query application total healthdata
	 */
	protected Map<String, TotalAppHealthData> queryHistoryApplicationHealth(Date from, Date to, int maxSize) {
		// A missing end means now; an end in the future is clamped to now by changing the caller's
		// Date object in place.
		if (to == null) {
			to = new Date();
		} else if (to.getTime() > System.currentTimeMillis()) {
			to.setTime(System.currentTimeMillis());
		}
		// An effectively final copy is needed because to is reassigned above and the lambda must
		// capture it.
		final Date clampedTo = to;
		Map<String, TotalAppHealthData> ret = new HashMap<>(4);
		Consumer<List<Map<String, String>>> consumer = (Consumer<List<Map<String, String>>> & Serializable) datas -> {
			if (datas.isEmpty())
				return;
			datas.forEach(data -> {
				String appName = data.get("appName");
				// The first record of an app builds its bucket list covering from to clampedTo, so
				// from must be non-null once any record arrives.
				TotalAppHealthData tahd = ret.computeIfAbsent(appName, k -> {
					TotalAppHealthData newtahd = new TotalAppHealthData(appName);
					newtahd.initHistoryAppHealthDatas(from, clampedTo);
					return newtahd;
				});
				// Maps the record time to its bucket; records outside the prepared range give null
				// and are dropped.
				HistoryAppHealthData hahd = tahd.getHistoryAppHealthData(Long.parseLong(data.get("timestamp")));
				if (hahd != null) {
					// Each instance counts once per bucket, so repeat reports within the same
					// bucket are ignored.
					hahd.setHealthLevel(data.get("instanceId"), // add instance
							data.get("nodeHealthLevel"));
				}
			});
		};
		SearcherCondition condition = new SearcherCondition();
		// No filter or sort here: every node health record in the range is read, capped at maxSize
		// squared.
		condition.withFrom(from).withTo(to).withIndexPre(NodeHealthPojo.indexPrefix)
				.withFields("appName", "timestamp", "nodeHealthLevel", "instanceId").withWhere(null)
				.withOrderby(null).withBatch(1000).withConsumer(consumer).withMaxSize(maxSize * maxSize);
		StorageSearcherRegister.queryByScroll(condition);
		return ret;
	}
	
	/**
	 * query unhealth server detail info
	 */
	protected List<NodehealthDetailInfo> queryHistoryUnhealthDetail(String appName, String instanceid, Date from,
			Date to, boolean includeNormal, int maxSize) {
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		// With includeNormal, every level from INITIAL up is returned, which is allowed only for a
		// single instance; otherwise only OVERLOAD and worse.
		if (includeNormal) {// must include one instance query
			if (instanceid == null || instanceid.length() == 0) {
				throw new RuntimeException("must query a instance for all health");
			}
			boolQueryBuilder.must(QueryBuilders.rangeQuery("nodeHealthLevel").gte(HealthLevel.INITIAL.getLevel()));
		} else {// only unhealth
			boolQueryBuilder.must(QueryBuilders.rangeQuery("nodeHealthLevel").gte(HealthLevel.OVERLOAD.getLevel()));
		}
		// An instance id takes precedence over the app name; with neither, records of all apps are
		// searched.
		if (instanceid != null && instanceid.length() > 0) {
			boolQueryBuilder.must(QueryBuilders.termQuery("instanceId.keyword", instanceid));
		} else if (appName != null && appName.length() > 0) {
			boolQueryBuilder.must(QueryBuilders.termQuery("appName.keyword", appName));
		}
		final List<NodehealthDetailInfo> ret = new ArrayList<>(2);
		Consumer<List<Map<String, String>>> consumer = (Consumer<List<Map<String, String>>> & Serializable) datas -> {
			if (datas.isEmpty())
				return;
			datas.forEach(v -> {
				NodehealthDetailInfo ndi = new NodehealthDetailInfo();
				ret.add(ndi);
				ndi.setInstanceId(v.get("instanceId"));
				ndi.setAppName(v.get("appName"));
				ndi.setxAxis(v.get("xAxis"));
				ndi.setTimestamp(v.get("timestamp"));
				ndi.setNodeHealthLevel(Integer.parseInt(v.get("nodeHealthLevel")));
				// Indicator fields are parsed only for unhealthy rows; indicator.level.<name> and
				// indicator.desc.<name> keys merge into one entry per name whatever order they
				// come in.
				if (!ndi.isHealth()) {
					final String levelpre = "indicator.level.";
					final String levelDesc = "indicator.desc.";
					v.forEach((key, vvalue) -> {
						if (key.startsWith(levelpre)) {
							ndi.setUnhealthIndicatorLevel(key.substring(levelpre.length()),
									Integer.parseInt(vvalue));
						}
						if (key.startsWith(levelDesc)) {
							ndi.setUnhealthIndicatorDesc(key.substring(levelDesc.length()), vvalue);
						}

					});
				}
			});
		};
		SearcherCondition condition = new SearcherCondition();
		condition.withFrom(from).withTo(to).withIndexPre(NodeHealthPojo.indexPrefix).withFields("*")
				.withWhere(boolQueryBuilder).withOrderby("timestamp:desc").withBatch(1000).withConsumer(consumer)
				.withMaxSize(maxSize);
		StorageSearcherRegister.queryByScroll(condition);
		// sort by timestamp desc
		Collections.sort(ret, new Comparator<NodehealthDetailInfo>() {
			@Override
			public int compare(NodehealthDetailInfo o1, NodehealthDetailInfo o2) {
				// Descending by numeric timestamp (o2 before o1), so the newest row comes first
				// however batches arrived; a row lacking a timestamp makes parseLong throw.
				return Long.compare(Long.parseLong(o2.getTimestamp()), Long.parseLong(o1.getTimestamp()));
			}
		});
		return ret;
	}
	
	/**
	 * query unhealth server assist diagnose
	 */
	protected Map<Long, HealthAssistDiagnoseData> queryAssistDiagnose(String instanceId, long timestamp, int maxSize) {
		// The given time is replaced by the nearest time that actually has diagnose data; if none
		// is found it becomes 0 and the exact match below searches near time zero.
		timestamp = queryNearByTimestampOfAssist(instanceId, timestamp);
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		boolQueryBuilder.must(QueryBuilders.termQuery("instanceId.keyword", instanceId));
		boolQueryBuilder.must(QueryBuilders.termQuery("timestamp", timestamp));
		final Map<Long, HealthAssistDiagnoseData> ret = new HashMap<>(2);
		// Records sharing a timestamp merge into one entry; each adds its message under its
		// assistType, prefixed by the xAxis label and a newline.
		Consumer<List<Map<String, String>>> consumer = (Consumer<List<Map<String, String>>> & Serializable) datas -> {
			if (datas.isEmpty())
				return;
			datas.forEach(data -> {
				long timestampret = Long.parseLong(data.get("timestamp"));
				HealthAssistDiagnoseData hadd = ret.computeIfAbsent(timestampret, k -> new HealthAssistDiagnoseData());
				String appName = data.get("appName");
				hadd.setAppName(appName);
				hadd.setInstanceId(data.get("instanceId"));
				hadd.setxAxis(data.get("xAxis"));
				hadd.setTimestamp(timestampret);
				hadd.addAssistDiagnoseData(data.get("assistType"), hadd.getxAxis() + " \n" + data.get("message"));
			});
		};
		SearcherCondition condition = new SearcherCondition();
		// The window runs from one minute before to five minutes after the resolved time, which
		// contains the exact timestamp being matched.
		condition.withFrom(new Date(timestamp - 1000 * 60)).withTo(new Date(timestamp + 1000 * 60 * 5))
				.withIndexPre(UnhealthAssistDiagnosePojo.indexPrefix).withFields("*").withWhere(boolQueryBuilder)
				.withOrderby(null).withBatch(1000).withConsumer(consumer).withMaxSize(maxSize);
		StorageSearcherRegister.queryByScroll(condition);
		return ret;
	}
	
	/**
	 * if timestamp has no diagnose data,find the nearby timestamp data
	 */
	private long queryNearByTimestampOfAssist(String instanceId, long timestamp) {
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		boolQueryBuilder.must(QueryBuilders.termQuery("instanceId.keyword", instanceId));
		boolQueryBuilder.must(QueryBuilders.rangeQuery("timestamp").gte(timestamp));
		// 0 means not found; the consumer keeps only the first timestamp of the first non-empty
		// batch and ignores later batches.
		final AtomicLong nearbyTimestamp = new AtomicLong(0); // closeby
		Consumer<List<Map<String, String>>> consumer = (Consumer<List<Map<String, String>>> & Serializable) datas -> {
			if (datas.isEmpty())
				return;
			if (nearbyTimestamp.get() > 0) {
				return;
			}
			nearbyTimestamp.set(Long.parseLong(datas.get(0).get("timestamp")));
		};
		SearcherCondition condition = new SearcherCondition();
		// Forward search: records at or after the time, within one minute before to 1000 minutes
		// after, ascending, so the first hit is the earliest at or after it.
		condition.withFrom(new Date(timestamp - 1000 * 60)).withTo(new Date(timestamp + 1000 * 1000 * 60))
				.withIndexPre(UnhealthAssistDiagnosePojo.indexPrefix).withFields("timestamp").withWhere(boolQueryBuilder)
				.withOrderby("timestamp:asc").withBatch(1000).withConsumer(consumer).withMaxSize(10);
		StorageSearcherRegister.queryByScroll(condition);
		// Only when the forward search finds nothing: search from ten minutes before to six
		// seconds after, descending, reusing the same condition and consumer, so the first hit is
		// the latest record at or before the time.
		if (nearbyTimestamp.get() == 0) {// find for backward
			boolQueryBuilder = QueryBuilders.boolQuery();
			boolQueryBuilder.must(QueryBuilders.termQuery("instanceId.keyword", instanceId));
			boolQueryBuilder.must(QueryBuilders.rangeQuery("timestamp").lte(timestamp));
			condition.withFrom(new Date(timestamp - 1000 * 60 * 10)).withTo(new Date(timestamp + 1000 * 6))
					.withIndexPre(UnhealthAssistDiagnosePojo.indexPrefix).withFields("timestamp")
					.withWhere(boolQueryBuilder).withOrderby("timestamp:desc").withBatch(1000).withConsumer(consumer)
					.withMaxSize(10);
			StorageSearcherRegister.queryByScroll(condition);
		}
		return nearbyTimestamp.get();
	}
	
	/**
	 *
	 * query unhealth info group by appName
	 */
	protected List<AppUnhealthHead> queryAppHealthUnhealthInfo(Date from, Date to, int maxSize) {
		// Heads are added to ls when an app is first seen, so output order follows first
		// appearance.
		final List<AppUnhealthHead> ls = new ArrayList<>(2);
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		boolQueryBuilder.must(QueryBuilders.rangeQuery("nodeHealthLevel").gte(HealthLevel.OVERLOAD.getLevel()));
		// mapDetail groups records by healthtrace across all apps, each trace forming one
		// unhealthy episode.
		final Map<String, AppUnhealthHead> mapHeader = new HashMap<>(2);
		final Map<String, AppUnhealthDetail> mapDetail = new HashMap<>(2);
		Consumer<List<Map<String, String>>> consumer = (Consumer<List<Map<String, String>>> & Serializable) datas -> {
			if (datas.isEmpty())
				return;
			datas.forEach(v -> {
				String appName = v.get("appName");
				AppUnhealthHead ahead = mapHeader.computeIfAbsent(appName, k -> {
					AppUnhealthHead newHead = new AppUnhealthHead(appName);
					ls.add(newHead);
					return newHead;
				});
				String healthtrace = v.get("healthtrace");
				String mainIndicator = v.get("worstIndicator");
				// worstIndicator must be present; a value starting with HealthReporter.ACTION
				// carries the recovery actions after that prefix.
				boolean isAction=mainIndicator.startsWith(HealthReporter.ACTION);
				String actions=isAction?mainIndicator.substring(HealthReporter.ACTION.length()):null;
				// Records without a healthtrace only register the app head.
				if (healthtrace != null) {
					// Must be checked before computeIfAbsent, which always leaves the key present.
					boolean isFirst = !mapDetail.containsKey(healthtrace);
					// A new episode is seeded from its first record and attached to that record's
					// app head; without actions its recovery type is the localized
					// automatic-recovery text.
					AppUnhealthDetail detail = mapDetail.computeIfAbsent(healthtrace, k -> {
						AppUnhealthDetail auhd = new AppUnhealthDetail();
						auhd.setInstanceId(v.get("instanceId"));
						auhd.setBegin(v.get("xAxis"));
						auhd.setBeginTimestamp(Long.parseLong(v.get("timestamp")));
						auhd.setEnd(auhd.getBegin());
						auhd.setEndTimestamp(auhd.getBeginTimestamp());
						auhd.setHealthlevel(Integer.parseInt(v.get("nodeHealthLevel")));
						auhd.setIndicatorType(mainIndicator);
						auhd.setRecoveryType(actions == null
								? LangRes.healthmanage.getString("HealthQuery_1",
										"automatic recovery")
								: actions);
						ahead.addUnhealthDetail(auhd);
						return auhd;
					});
					// Later records with actions append them comma-separated, so actions A then B
					// give "A,B", or "automatic recovery,B" if the first record had none.
					if(actions!=null && !isFirst) {
						detail.setRecoveryType(detail.getRecoveryType()+","+actions);
					}
					// Records may arrive in any order, so the span widens both ways: records at
					// 5000, 1000 and 3000 end with begin 1000 and end 5000.
					long timestamp = Long.parseLong(v.get("timestamp"));
					if (timestamp > detail.getEndTimestamp()) {
						detail.setEndTimestamp(timestamp);
						detail.setEnd(v.get("xAxis"));
					}
					if (timestamp < detail.getBeginTimestamp()) {
						detail.setBeginTimestamp(timestamp);
						detail.setBegin(v.get("xAxis"));
					}
					int level = Integer.parseInt(v.get("nodeHealthLevel"));
					// Keeps the highest level seen and the indicator reported with it.
					if (level > detail.getHealthlevel()) {
						detail.setHealthlevel(level);
						detail.setIndicatorType(mainIndicator);
					}
					ahead.setHealthDispatch((int) (detail.getEndTimestamp() - detail.getBeginTimestamp()) % 100);
				}
			});
		};
		SearcherCondition condition = new SearcherCondition();
		condition.withFrom(from).withTo(to).withIndexPre(NodeHealthPojo.indexPrefix).withFields("*")
				.withWhere(boolQueryBuilder).withOrderby(null).withBatch(1000).withConsumer(consumer)
				.withMaxSize(maxSize);
		StorageSearcherRegister.queryByScroll(condition);
		return ls;
	}
	
}
