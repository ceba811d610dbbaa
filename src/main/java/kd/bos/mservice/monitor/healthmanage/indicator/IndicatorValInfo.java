/*
 * Indicator result that adds a free-text health detail to the name and numeric level held by
 * IndicatorInfo; toString shows the name with the level converted by HealthLevel.from.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import kd.bos.mservice.monitor.HealthLevel;

/**
 * 
 * 取得指标，附加详细信息
 * 
 *
 */
public class IndicatorValInfo  extends  IndicatorInfo{
    
    private static final long serialVersionUID = -543217182904539615L;
    private String healthDetail ;
    public IndicatorValInfo() {
        
    }
    public IndicatorValInfo(String name,int level) {
        super(name,level);
    }
    @Override
    public String toString()
    {
        return  getName()+"  is " +HealthLevel.from(getLevel());
    }
    public String getHealthDetail()
    {
        return healthDetail;
    }
    public void setHealthDetail(String healthDetail)
    {
        this.healthDetail = healthDetail;
    }
    
    
    

}
