/*
 * Holds the process-wide indicator registry, filled once when the eagerly created singleton is
 * constructed. Definitions from ServiceHealthIndicatorConfig are wrapped and registered first,
 * then ServiceLoader providers of Indicator, so a later entry with the same name replaces an
 * earlier one in the same map. Each indicator lands in either the managed map or the not-needed
 * map, depending on node type. Configuration arrives as JSON text kept in a
 * health.indicator.<name> system property and is copied by reflection onto the indicator's config
 * fields. initIndicators applies it at startup and on every change, but only when
 * health.indicator.loadfrommc is set.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.UnsupportedDataTypeException;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorConfig;
import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorDef;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.WebPortUtil;

public class IndicatorChainImpl implements IndicatorChain {

    /**
     * System property listing the names of managed indicators, each new name prepended with a
     * trailing comma: registering oom and then fullgc gives "fullgc,oom,".
     */
    private static final String SERVICE_HEALTH_INDICATORS = "service.health.indicators";

    private static final Log log = LogFactory.getLog(IndicatorChain.class);
    /**
     * Built during class initialisation, so loading runs once before getInstance can return.
     */
    private static final IndicatorChain chain = new IndicatorChainImpl();

    /**
     * 当前节点 需要进行管理的指标
     */
    private final Map<String, Indicator> indicators = new ConcurrentHashMap<>(2);
    /**
     * 当前节点 若出现 不需要进行管理的指标
     */
    private final Map<String, Indicator> currentNodeNotNeedIndicators = new ConcurrentHashMap<>(2);

    private IndicatorChainImpl() {
        loadIndicator();
    }

    protected static IndicatorChain getInstance() {
        return chain;
    }

    private void loadIndicator() {
        try {
            {

                ServiceHealthIndicatorConfig config = ServiceHealthIndicatorConfig.get();
                if (config != null) {
                    List<ServiceHealthIndicatorDef> defs = config.getItems();
                    // init is called before getName is read for registration.
                    defs.forEach(v -> {
                        ConfigurationIndicator configIndicator = new ConfigurationIndicator(v);
                        configIndicator.init();
                        registeIndicator(configIndicator.getName(), configIndicator);
                    });
                }

            }
            ServiceLoader<Indicator> loader = ServiceLoader.load(Indicator.class);
            Iterator<Indicator> iterator = loader.iterator();
            // A failing provider is logged and skipped. ServiceLoader reports a broken provider
            // with ServiceConfigurationError, which is an Error, hence the wider catch.
            while (iterator.hasNext()) {
                try {
                    Indicator indicator = iterator.next();
                    registeIndicator(indicator.getName(), indicator);
                } catch (Exception | Error e) {
                    log.warn("has not indicator ", e);
                }
            }
            if (Boolean.getBoolean("health.indicator.loadfrommc")) {
                initIndicators();
            }
        } catch (Exception e) {
            log.error("load indicator exception", e);
        }

    }

    /**
     * Only managed indicators are configured. The listener ignores the value passed to it and
     * reloads the system property by name.
     */
    private void initIndicators() {

        indicators.forEach((key, indicator) -> {
            if (indicator instanceof IndicatorConfigurable) {
                IndicatorConfigurable ivc = (IndicatorConfigurable)indicator;
                String name = ivc.getName();
                final String configName = getConfigName(name);
                parseConfig(getConfigValue(configName), ivc);
                ConfigurationUtil.observeChange(configName, new ConfigurationChangeListener() {
                    @Override
                    public void onChange(Object key, Object newValue) {
                        parseConfig(getConfigValue(configName), ivc);
                    }
                });
            }

        });

    }

    /**
     * Looks only in the managed map, so a key for a not-needed or unknown indicator is ignored, as
     * is a null value; the key is the registered name.
     */
    @Override
    public void configIndicator(String configKey, String configValue) {
        Indicator indicator = indicators.get(configKey);
        if (configValue == null) {
            return;
        }
        if (indicator instanceof IndicatorConfigurable) {
            IndicatorConfigurable ivc = (IndicatorConfigurable)indicator;
            parseConfig(configValue, ivc);
        }

    }

    private String getConfigValue(String configName) {

        return System.getProperty(configName);
    }

    /**
     * Stores the raw JSON under health.indicator.<name> first, so getConfigValue later sees it
     * even if parsing fails. Keys are matched only to fields declared on the config class and its
     * direct superclass. String values are converted by getObject and skipped when empty, and
     * other JSON values are assigned as they are. A conversion or assignment error ends the loop
     * and leaves any fields already set changed.
     */
    private void parseConfig(String configValue, IndicatorConfigurable ivc) {

        if (configValue == null) {
            return;
        }
        System.setProperty(getConfigName(ivc.getName()), configValue);
        try {
            Map<String, String> params = JSONUtils.cast(configValue, Map.class);
            IndicatorItemConfig itemconfig = ivc.getIndicatorConfig();
            Field[] fields = itemconfig.getClass().getDeclaredFields();
            Set<Field> fset = new HashSet<>(4);
            Collections.addAll(fset, fields);

            Class<?> superClass = itemconfig.getClass().getSuperclass();
            if (superClass != null) {
                fields = superClass.getDeclaredFields();
                Collections.addAll(fset, fields);
            }
            for (Field field : fset) {
                String fieldName = field.getName();
                Object fieldObj = params.get(fieldName);
                if (fieldObj instanceof String) {
                    String fieldValue = (String)fieldObj;
                    if (fieldValue != null && fieldValue.length() > 0) {
                        Class<?> fieldType = field.getType();
                        field.setAccessible(true);
                        field.set(itemconfig, getObject(fieldType, fieldValue));
                    }
                } else if (fieldObj != null) {
                    field.setAccessible(true);
                    field.set(itemconfig, fieldObj);
                }

            }

        } catch (IOException | IllegalArgumentException | IllegalAccessException e) {
            log.error("parseConfig params error ," + "configValue:" + configValue, e);
        }
    }

    /**
     * Handles only int, boolean, String and double fields; e.g. "45000" for an int field becomes
     * 45000. Any other type throws UnsupportedDataTypeException, an IOException that parseConfig
     * catches and logs. Boolean.parseBoolean turns any text other than true, in any case, into
     * false.
     */
    private Object getObject(Class<?> fieldType, String fieldValue) throws UnsupportedDataTypeException {
        if (fieldType == int.class) {
            return Integer.parseInt(fieldValue);
        }
        if (fieldType == boolean.class) {
            return Boolean.parseBoolean(fieldValue);
        }
        if (fieldType == String.class) {
            return fieldValue;
        }
        if (fieldType == double.class) {
            return Double.parseDouble(fieldValue);
        }
        throw new UnsupportedDataTypeException(fieldType.getName());
    }

    /**
     * Example: fullgc maps to health.indicator.fullgc.
     */
    private String getConfigName(String name) {
        return "health.indicator." + name;
    }

    /**
     * When web and mservice share a JVM, every indicator is managed. Otherwise a web node drops
     * isOnlyMservice indicators and a non-web node drops isOnlyWeb ones; dropped indicators are
     * still listed by getAllIndicators.
     */
    private void registeIndicator(String name, Indicator indicator) {
        boolean isNeededIndicator;
        if (Instance.isWebMserviceInOne()) {
            // 如果是web与mservice在同一个JVM，就不需要根据节点类型判断
            isNeededIndicator = true;
        } else {
            isNeededIndicator =
                ((!WebPortUtil.isWebNode() || !indicator.isOnlyMservice()) && (WebPortUtil.isWebNode() || !indicator
                    .isOnlyWeb()));
        }
        if (isNeededIndicator) {
            indicators.put(name, indicator);
            System.setProperty(SERVICE_HEALTH_INDICATORS, name + "," + System.getProperty(SERVICE_HEALTH_INDICATORS, ""));
        } else {
            currentNodeNotNeedIndicators.put(name, indicator);
        }
    }

    @Override
    public Map<String, Indicator> getIndicators() {
        // Read-only view over the live map, so later registrations show through.
        return Collections.unmodifiableMap(indicators);
    }

    @Override
    public Map<String, Indicator> getAllIndicators() {
        // A fresh copy each call; a name present in both maps takes the not-needed entry, because
        // that map is added last.
        Map<String, Indicator> allIndicators = new ConcurrentHashMap<>(2);
        allIndicators.putAll(indicators);
        allIndicators.putAll(currentNodeNotNeedIndicators);
        return Collections.unmodifiableMap(allIndicators);
    }

    @Override
    public void touch() {
        // Disabled indicators are skipped, and a failing indicator is logged without stopping the
        // others.
        for (Map.Entry<String, Indicator> entry : indicators.entrySet()) {
            try {
                Indicator indicator = entry.getValue();
                if (indicator.isEnable() == false) {
                    continue;
                }
                indicator.touch();
            } catch (Exception e) {
                log.error("touch indicator exception", e);
            }
        }

    }

}
