/*
 * Drives one live node through an overloaded episode once per class, then queries what was stored.
 * runOverloaded starts HealthService and forces memory to OVERLOAD. It then records rpc
 * selections, reports a Pause and then a Resume action, and requests assist diagnostics, waiting
 * on the stored records after each step. Every test reads the records and HealthQuery answers that
 * this setup produced, so the tests share its state and rely on the order of its steps.
 */
package kd.bos.mservice.monitor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.instance.Instance;
import kd.bos.mservice.Await;
import kd.bos.mservice.HealthService;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.action.ActionParam;
import kd.bos.mservice.monitor.healthmanage.config.HealthConfig;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.healthmanage.inspect.InvokeStatisticsFactory;
import kd.bos.mservice.monitor.query.AppUnhealthDetail;
import kd.bos.mservice.monitor.query.AppUnhealthHead;
import kd.bos.mservice.monitor.query.HealthAssistDiagnoseData;
import kd.bos.mservice.monitor.query.HealthQuery;
import kd.bos.mservice.monitor.query.HistoryAppHealthData;
import kd.bos.mservice.monitor.query.NodehealthDetailInfo;
import kd.bos.mservice.monitor.query.TotalAppHealthData;
import kd.bos.mservice.monitor.report.pojo.LoadTpsPojo;
import kd.bos.mservice.monitor.report.pojo.NodeHealthPojo;
import kd.bos.mservice.monitor.report.pojo.UnhealthAssistDiagnosePojo;

/**
 * The node runs with memory overloaded; what it reports is read back through HealthQuery.
 */
public class HealthReportQueryTest {

    /**
     * 20 MB is kept reachable through a static field for as long as the class is loaded.
     */
    static byte[] ballast = new byte[20 * 1024 * 1024];

    /**
     * Fixed 60 s before class load, so every record stored during the run falls after it.
     */
    private static final Date from = new Date(System.currentTimeMillis() - 60000);

    /**
     * Taken just before the diagnostics request, so the tests can tell that request's diagnostics
     * from earlier or later ones.
     */
    private static long collectTime;

    /**
     * Counts the stored node health records whose worst indicator is memory, that is, the overload
     * reports.
     */
    static long overloadRecords() {
        return Await.stored(NodeHealthPojo.indexPrefix).stream().filter(r -> "memory".equals(r.get("worstIndicator"))).count();
    }

    @BeforeClass
    public static void runOverloaded() throws Exception {
        System.setProperty("healthactive.fullgc.disable", "true");
        new HealthService().start();
        // With fullgc disabled above, thresholds of 1% and 2% drive memory to OVERLOAD.
        IndicatorChain.getInstance().configIndicator("memory", "{\"normalMaxValue\":\"1\",\"busyMaxValue\":\"2\"}");
        // These 30 selections toward appb-7 give the stored tps records an outtps.rpc.appb-7 entry
        // and give queryHistoryTps an appb-7 series.
        for (int i = 0; i < 30; i++) {
            InvokeStatisticsFactory.getInvokeStatictics("rpc").select("appb-7");
        }
        // Waits for the first overload record before any action is reported, so the episode begins
        // with memory.
        assertTrue(Await.until(20000, () -> overloadRecords() >= 1));
        HealthReporter.getInstance().reportAction("Pause",
            new ActionParam().withIndicator("memory").withLevel(HealthLevel.OVERLOAD.getLevel()));
        // the Pause record is stored before Resume ends the trace
        assertTrue(Await.until(5000, () -> Await.stored(NodeHealthPojo.indexPrefix).stream()
            .anyMatch(r -> "[ACTION]Pause".equals(r.get("worstIndicator")))));
        HealthReporter.getInstance().reportAction("Resume",
            new ActionParam().withIndicator("memory").withLevel(HealthLevel.NORMAL.getLevel()));
        collectTime = System.currentTimeMillis();
        // Requests diagnostics for four indicators; the wait below needs all six ALL_TYPES stored
        // with timestamps at or after collectTime.
        UnhealthInfomationCollector.notifyCollect(Set.of("oom", "dbpool", "backendthread", "fullgc"));
        assertTrue(Await.until(10000, () -> assistTypesSince(collectTime).containsAll(ALL_TYPES)));
        // At least three overload records are needed later: three unhealthy records in the detail
        // query and at least two overloaded nodes across the buckets.
        assertTrue(Await.until(20000, () -> overloadRecords() >= 3));
    }

    private static final Set<String> ALL_TYPES =
        Set.of("oomstack", "stack", "dbactiveconnection", "backendthreadstack", "fullgcinfo", "topthread");

    /**
     * Timestamps are parsed from text; a record whose timestamp is null would throw
     * NumberFormatException here.
     */
    static Set<String> assistTypesSince(long time) {
        return Await.stored(UnhealthAssistDiagnosePojo.indexPrefix).stream()
            .filter(r -> Long.parseLong(r.get("timestamp")) >= time).map(r -> r.get("assistType"))
            .collect(Collectors.toSet());
    }

    @Test
    public void reportsNodeHealthTpsAndActions() {
        List<Map<String, String>> health = Await.stored(NodeHealthPojo.indexPrefix);
        Map<String, String> overload = health.stream().filter(r -> "memory".equals(r.get("worstIndicator")))
            .findFirst().get();
        // The overload record is expected to carry level 100 for both the node and memory,
        // compared as text.
        assertEquals("100", overload.get("nodeHealthLevel"));
        assertEquals("100", overload.get("indicator.level.memory"));
        assertTrue(overload.get("indicator.desc.memory").startsWith("high: "));
        assertTrue(overload.get("healthtrace").length() > 1);
        assertEquals(Instance.getInstanceId(), overload.get("instanceId"));
        Map<String, String> pause = health.stream().filter(r -> "[ACTION]Pause".equals(r.get("worstIndicator")))
            .findFirst().get();
        // The \\ in the Java literal is a single backslash character in the stored description.
        assertEquals("Will auto Pause becasue of  \\memory is OVERLOAD", pause.get("indicator.desc.[ACTION]"));
        // Only the first stored tps record is checked, so it must already hold the appb-7
        // selections made at the start of the setup.
        Map<String, String> tps = Await.stored(LoadTpsPojo.indexPrefix).get(0);
        assertTrue(tps.containsKey("outtps.rpc.appb-7"));
    }

    @Test
    public void collectsAssistDiagnosisOncePerPermit() throws Exception {
        // Reuses the diagnostics that the setup waited for instead of requesting them again.
        assertTrue(assistTypesSince(collectTime).containsAll(ALL_TYPES));
        Map<String, String> stack = Await.stored(UnhealthAssistDiagnosePojo.indexPrefix).stream()
            .filter(r -> "stack".equals(r.get("assistType"))).findFirst().get();
        assertTrue(stack.get("message").contains("_[HealthStatus-Daemon]"));
        assertTrue(stack.get("message").contains("stacktrace#"));

        // stack and oomstack refuse another output within two minutes
        long again = System.currentTimeMillis();
        UnhealthInfomationCollector.notifyCollect(Set.of("oom"));
        // After three seconds, no record of a type other than topthread may have a timestamp at or
        // after the repeated request.
        Thread.sleep(3000);
        assertTrue(Await.stored(UnhealthAssistDiagnosePojo.indexPrefix).stream()
            .noneMatch(r -> Long.parseLong(r.get("timestamp")) >= again && !"topthread".equals(r.get("assistType"))));
    }

    @Test
    public void countsInstancesPerLevelInTimeBuckets() {
        // Keys are application names, and only this node's application is expected.
        Map<String, TotalAppHealthData> apps = HealthQuery.queryHistoryApplicationHealth(from, new Date());
        assertEquals(Set.of(Instance.getAppName()), apps.keySet());
        List<HistoryAppHealthData> buckets = apps.get(Instance.getAppName()).getHistoryAppHealthDataList();
        assertTrue(buckets.stream().mapToInt(HistoryAppHealthData::getOverloadNode).sum() >= 2);
        // With only one node running, no bucket may count more than one instance.
        assertTrue(buckets.stream().allMatch(b -> b.getTotalNode() <= 1));

        // a range starting just before a slot still gets the slot that holds its end
        long t = Long.parseLong(Await.stored(NodeHealthPojo.indexPrefix).get(0).get("timestamp"));
        // The bucket width in ms is twice the broadcast interval; for example, an interval of 15 s
        // gives 30000.
        long step = HealthConfig.getBroadcastNotifyInterval() * 2 * 1000;
        // t / step * step rounds t down to the start of its slot, and one ms less falls in the
        // previous slot. With step 30000 and t = 95000 the range runs from 89999 to 95000, which
        // covers the slots starting at 60000 and 90000.
        buckets = HealthQuery.queryHistoryApplicationHealth(new Date(t / step * step - 1), new Date(t))
            .get(Instance.getAppName()).getHistoryAppHealthDataList();
        assertEquals(2, buckets.size());
        // The second bucket holds t, the record's own time, so it counts the one node.
        assertEquals(1, buckets.get(1).getTotalNode());
    }

    @Test
    public void listsUnhealthyRecordsNewestFirst() {
        Date to = new Date();
        // A null instance id queries by application, and this four-argument form is expected to
        // return unhealthy records only.
        List<NodehealthDetailInfo> unhealthy = HealthQuery.queryHistoryUnhealthDetail(Instance.getAppName(), null, from, to);
        assertTrue(unhealthy.size() >= 3);
        for (int i = 1; i < unhealthy.size(); i++) {
            assertTrue(Long.parseLong(unhealthy.get(i - 1).getTimestamp()) >= Long.parseLong(unhealthy.get(i).getTimestamp()));
        }
        assertTrue(unhealthy.stream().allMatch(d -> d.getNodeHealthLevel() >= HealthLevel.OVERLOAD.getLevel()));
        // The newest record comes first, and its memory entry must carry OVERLOAD and the "high: "
        // description.
        NodehealthDetailInfo.UnhealthIndicatorInfo memory = unhealthy.get(0).getUnhealthIndicators().get("memory");
        assertEquals(HealthLevel.OVERLOAD.getLevel(), memory.getHealthLevel());
        assertTrue(memory.getDesc().startsWith("high: "));

        // The fifth argument asks for every level, which requires an instance id; NORMAL records
        // then appear as well.
        List<NodehealthDetailInfo> all = HealthQuery.queryHistoryUnhealthDetail(null, Instance.getInstanceId(), from, to, true);
        assertTrue(all.stream().anyMatch(d -> d.getNodeHealthLevel() == HealthLevel.NORMAL.getLevel()));
        // The AssertionError from assertTrue(..., false) is not a RuntimeException, so it escapes
        // the catch and fails the test if no exception is thrown.
        try {
            HealthQuery.queryHistoryUnhealthDetail(Instance.getAppName(), null, from, to, true);
            assertTrue("no instance given", false);
        } catch (RuntimeException e) {
            assertEquals("must query a instance for all health", e.getMessage());
        }
    }

    @Test
    public void groupsUnhealthyEpisodesByTrace() {
        List<AppUnhealthHead> heads = HealthQuery.queryAppHealthUnhealthInfo(from, new Date());
        assertEquals(1, heads.size());
        assertEquals(Instance.getAppName(), heads.get(0).getAppName());
        List<AppUnhealthDetail> details = heads.get(0).getUnhealthDetail();
        // the NORMAL-level Resume record ends the first trace
        assertEquals(2, details.size());
        // The episode closed by the Pause action is found by its recovery type.
        AppUnhealthDetail first = details.stream().filter(d -> d.getRecoveryType().contains("Pause")).findFirst().get();
        assertEquals("memory", first.getIndicatorType());
        assertEquals(HealthLevel.OVERLOAD.getLevel(), first.getHealthlevel());
        assertTrue(first.getEndTimestamp() >= first.getBeginTimestamp());
        assertTrue(details.stream().anyMatch(d -> d.getRecoveryType().equals("automatic recovery")));
    }

    @Test
    public void mergesTheNearestDiagnosisByTimestamp() throws Exception {
        // Asked at collectTime, the query returns one entry that merges all six assist types.
        Map<Long, HealthAssistDiagnoseData> found = HealthQuery.queryAssistDiagnose(Instance.getInstanceId(), collectTime);
        assertEquals(1, found.size());
        HealthAssistDiagnoseData data = found.values().iterator().next();
        assertTrue(data.getTimestamp() >= collectTime);
        assertEquals(ALL_TYPES, data.getAllAssistDiagnose().keySet());
        // Each message is expected to begin with the x-axis label, followed by a space and a
        // newline.
        assertTrue(data.getAllAssistDiagnose().values().stream().allMatch(m -> m.startsWith(data.getxAxis() + " \n")));

        // after the last one: the latest diagnosis before the time, which the overloaded memory
        // asks for on every broadcast
        assertTrue(Await.until(15000, () -> !assistTypesSince(collectTime + 1).isEmpty()));
        // Taken after the wait, so the newest stored timestamp includes a diagnosis made after
        // collectTime.
        long latest = Await.stored(UnhealthAssistDiagnosePojo.indexPrefix).stream()
            .mapToLong(r -> Long.parseLong(r.get("timestamp"))).max().getAsLong();
        // A time one minute ahead lies after every stored diagnosis, so the single entry returned
        // must be at or after the latest one.
        found = HealthQuery.queryAssistDiagnose(Instance.getInstanceId(), System.currentTimeMillis() + 60000);
        assertEquals(1, found.size());
        assertTrue(found.keySet().iterator().next() >= latest);
    }

    @Test
    public void seriesTpsPerDestinationAlignedWithTheTimeAxis() {
        JSONObject tps = HealthQuery.queryHistoryTps(Instance.getAppName(), from, new Date());
        JSONObject series = tps.getJSONObject(Instance.getInstanceId());
        // Each destination series holds one value per x-axis point, so the two arrays have the
        // same length.
        assertEquals(series.getJSONArray("xAxis").size(), series.getJSONArray("appb-7").size());
    }
}
