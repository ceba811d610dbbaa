/*
 * Reports the node as ERROR once OutOfMemoryObserver has seen an out-of-memory error, and also
 * publishes that flag as a 1/0 gauge. When asked for actions it always returns pause and dump,
 * plus restart with a configured delay when autoRestart is on. The autoRestart default follows
 * whether the process runs inside a container. IndicatorChainImpl.parseConfig can overwrite both
 * settings, matched through their field names.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.metric.MetricSystem;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.action.Action;
import kd.bos.mservice.monitor.action.ActionFactory;
import kd.bos.mservice.monitor.action.ActionParam;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangSupplier;
import kd.bos.thread.OutOfMemoryObserver;
import kd.bos.util.EnvUtils;
import kd.bos.util.ExceptionUtils;

public class OOMIndicator implements Indicator, IndicatorConfigurable {

    static {
        // Runs once, at class initialisation. Throwable is caught, so a registration failure goes
        // to ExceptionUtils and does not stop the class from loading.
        try {
            String registerMetricKey = "kd.metrics.jvm.oom";
            MetricSystem.registerGauge(registerMetricKey, () -> OutOfMemoryObserver.hasOOM() ? 1 : 0);
        } catch (Throwable e) {
            ExceptionUtils.parseException(e);
        }

    }

    private ItemConfig config = new ItemConfig();

    @Override
    public HealthLevel getHealthLevel() {
        if (OutOfMemoryObserver.hasOOM()) {
            return HealthLevel.ERROR;
        }
        return HealthLevel.NORMAL;
    }

    @Override
    public String getName() {
        return "oom";
    }

    @Override
    public String getDesc() {
        return getName() + ":" + LangRes.healthmanage.getString("OOMIndicator_1", "When OOM occurs, the node is abnormal");
    }

    @Override
    public void touch() {

    }

    /**
     * Returns false once an OOM has been seen.
     */
    @Override
    public boolean canResponse() {
        return !OutOfMemoryObserver.hasOOM();
    }

    @Override
    public boolean isOnlyMservice() {
        return false;
    }

    @Override
    public String getHealthDetail() {
        if (OutOfMemoryObserver.hasOOM()) {
            // Appends the stack of the first recorded OOM.
            return "error case by : " + OutOfMemoryObserver.getFirstOOMStack();
        }
        return "no oom";
    }

    @Override
    public boolean $configEnable() {
        return config.isEnable();
    }

    private static class ItemConfig extends CommonIndicatorItemConfig {

        private boolean autoRestart = EnvUtils.isRunningInsideContainer();
        /**
         * Passed as the wait before restart, in seconds.
         */
        private int restartAfterSeconds = 300;

        @Override
        public void initFieldMeta() {
            super.initFieldMeta();
            ConfigItemMeta autoRestartFiledMeta =
                new ConfigItemMeta("autoRestart").withDefaultValue(EnvUtils.isRunningInsideContainer())
                    .withDisplayLabelName(new LangSupplier(LangRes.healthmanage, "OOMIndicator_2", "Abnormal auto-restart")); 
            initInfosMap.put(autoRestartFiledMeta.getFiledName(), autoRestartFiledMeta);

            ConfigItemMeta restartAfterSecondsFiledMeta =
                new ConfigItemMeta("restartAfterSeconds").withDefaultValue(300)
                    .withDisplayLabelName(new LangSupplier(LangRes.healthmanage, "OOMIndicator_3", "Restart delay (s)"));
            initInfosMap.put(restartAfterSecondsFiledMeta.getFiledName(), restartAfterSecondsFiledMeta);
        }
    }

    @Override
    public IndicatorItemConfig getIndicatorConfig() {
        return config;
    }

    /**
     * Each action carries this indicator's name, the current detail and the current level, all
     * read fresh. Example: inside a container with the default config this yields pause, dump, and
     * a restart that waits 300 s.
     */
    @Override
    public List<Action> actionsWhenExceptions() {
        List<Action> ls = new ArrayList<>(2);
        int level = getHealthLevel().getLevel();
        ls.add(ActionFactory.getExcutor("pause").withParam(
            new ActionParam().withIndicator(this.getName()).withDesc(getHealthDetail()).withLevel(level)));
        ls.add(ActionFactory.getExcutor("dump").withParam(
            new ActionParam().withIndicator(this.getName()).withDesc(getHealthDetail()).withLevel(level)));
        if (config.autoRestart) {
            ls.add(ActionFactory.getExcutor("restart").withParam(new ActionParam().withIndicator(this.getName())
                .withDesc(getHealthDetail()).withWaitSeconds(config.restartAfterSeconds).withLevel(level)));
        }
        return ls;
    }

    /**
     * Names the assist diagnoses to collect for this indicator.
     */
    @Override
    public Set<String> getAssistDiagnoseType() {
        Set<String> s = new HashSet<>(2);
        s.add("oomstack");
        s.add("stack");
        return s;
    }

}
