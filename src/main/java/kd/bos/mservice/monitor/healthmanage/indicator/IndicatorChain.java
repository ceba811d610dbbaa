/*
 * Contract for the node's indicator registry: one shared instance from getInstance, lookups of
 * managed and of all indicators, string-based configuration, and a polling pass over managed
 * indicators.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.util.Map;

import kd.bos.mservice.monitor.items.Indicator;

/**
 * 指标链
 *
 */
public interface IndicatorChain {

    static IndicatorChain getInstance() {
        return IndicatorChainImpl.getInstance();
    }

    /**
     * 获取当前节点需要进行管理的指标
     */
    public Map<String, Indicator> getIndicators();

    /**
     * 获取包括所有指标
     */
    public Map<String, Indicator> getAllIndicators();

    /**
     * 配置指标
     * 
     * @param configKey
     * @param configValue
     */
    public void configIndicator(String configKey, String configValue);

    /**
     * 轮询 指标状态
     */
    public void touch();
}
