/*
 * Checks the node actions that follow an ERROR indicator (pause, heap dump and restart), and looks
 * up actions by name. The settings are made as system properties before any service starts: a
 * temporary dump directory, indicator configuration taken from properties, and oom with
 * autoRestart off. The first test shows that an OOM on its own only records health, and that
 * switching on health.action.enable afterwards runs pause and dump once each. Restart is tested in
 * a child JVM, because restarting ends the process.
 */
package kd.bos.mservice.monitor.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.instance.Instance;
import kd.bos.mservice.Await;
import kd.bos.mservice.HealthService;
import kd.bos.mservice.monitor.action.impl.Alarm;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.report.pojo.NodeHealthPojo;

public class NodeActionTest {

    private static File dumpDir;

    @BeforeClass
    public static void actionSettings() throws Exception {
        // Dumps go to a fresh temporary directory, so hasDump sees only files that this class
        // produced.
        dumpDir = Files.createTempDirectory("dump").toFile();
        System.setProperty("dump.path", dumpDir.getPath());
        System.setProperty("JAVA_HOME", System.getProperty("java.home"));
        System.setProperty("health.indicator.loadfrommc", "true");
        System.setProperty("health.indicator.oom", "{\"autoRestart\":\"false\"}");
    }

    /**
     * Counts the stored node health records whose worstIndicator equals the given name; action
     * records are stored under names such as [ACTION]Pause, so the same helper counts them as
     * well.
     */
    private static long records(String worstIndicator) {
        return Await.stored(NodeHealthPojo.indexPrefix).stream()
            .filter(r -> worstIndicator.equals(r.get("worstIndicator"))).count();
    }

    private static boolean hasDump() {
        String[] files = dumpDir.list();
        // Only the first file listed is checked, so the directory is expected to hold no file
        // other than the dump.
        return files.length > 0 && files[0].endsWith(".hprof");
    }

    @Test
    public void errorIndicatorRunsItsActionsOnceWhenSwitchedOn() throws Exception {
        new HealthService().start();
        IndicatorChain.getInstance().getIndicators().get("oom").getHealthLevel();
        Await.throwOutOfMemory();
        assertTrue(Await.until(20000, () -> records("oom") > 0));
        // The extra second shows that no action runs while health.action.enable is unset, rather
        // than only that none had run yet.
        Thread.sleep(1000);
        assertFalse(Instance.pausedServiceByMonitor);
        assertFalse(hasDump());

        System.setProperty("health.action.enable", "true");
        // The actions are expected to follow from the property change alone, without a new error.
        assertTrue(Await.until(10000, () -> Instance.pausedServiceByMonitor));
        assertTrue(Await.until(30000, NodeActionTest::hasDump));
        assertTrue(Await.until(5000, () -> records("[ACTION]Pause") == 1 && records("[ACTION]Dump") == 1));
        assertEquals(0, records("[ACTION]Restart"));
        long oomRecords = records("oom");
        // Further oom records keep arriving while the indicator stays at ERROR, yet Pause is still
        // counted once, so the actions run once and not on each report.
        assertTrue(Await.until(10000, () -> records("oom") > oomRecords));
        assertEquals(1, records("[ACTION]Pause"));
    }

    @Test
    public void resumeAndAlarmResolveByName() {
        Action resume = ActionFactory.getExcutor("resume");
        // Each call to getExcutor returns a new instance.
        assertNotSame(resume, ActionFactory.getExcutor("resume"));
        Instance.pausedServiceByMonitor = true;
        resume.execute();
        assertFalse(Instance.pausedServiceByMonitor);
        assertTrue(ActionFactory.getExcutor("alarm") instanceof Alarm);
    }

    @Test
    public void restartExitsWithOne() throws Exception {
        // The child runs RestartingNode with actions enabled and oom set to restart after one
        // second; stderr is merged into stdout so that the expected message can be found.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Ddump.path=" + dumpDir, "-Dhealth.action.enable=true",
            "-Dhealth.indicator.loadfrommc=true",
            "-Dhealth.indicator.oom={\"autoRestart\":\"true\",\"restartAfterSeconds\":\"1\"}",
            RestartingNode.class.getName()).redirectErrorStream(true).start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A restart shows up as the child exiting with status 1, long before its 30 second sleep
        // would end.
        assertEquals(out, 1, child.exitValue());
        // The match is literal, including the double space and the backslash before oom.
        assertTrue(out, out.contains("will auto restart because  \\oom is error"));
    }

    /**
     * A node whose oom indicator is at ERROR, with autoRestart on.
     */
    public static class RestartingNode {
        public static void main(String[] args) throws Exception {
            // This child never starts a HealthService, so the action is triggered by calling
            // notifyAction directly with the oom name.
            IndicatorChain.getInstance().getIndicators().get("oom").getHealthLevel();
            Await.throwOutOfMemory();
            NodeAction.notifyAction(Set.of("oom"));
            // Keeps the JVM alive long enough for the one-second restart to end it.
            Thread.sleep(30000);
        }
    }
}
