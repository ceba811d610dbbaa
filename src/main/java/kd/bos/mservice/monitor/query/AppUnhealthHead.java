/*
 * Groups one application's unhealthy detail records with two dispatch counts that callers set;
 * occur reports how many details have been added.
 */
package kd.bos.mservice.monitor.query;

import java.util.ArrayList;
import java.util.List;

public class AppUnhealthHead {
    private String appName;
    private List<AppUnhealthDetail> unhealthDetail=new ArrayList<>(1);
    private int healthDispatch;
    private int unHealthDispatch;
    public AppUnhealthHead(String appName)
    {
        this.appName=appName;
    }
    public String getAppName() {
        return appName;
    }
    public int getHealthDispatch() {
        return healthDispatch;
    }
    public void setHealthDispatch(int healthDispatch) {
        this.healthDispatch = healthDispatch;
    }
    public int getUnHealthDispatch() {
        return unHealthDispatch;
    }
    public void setUnHealthDispatch(int unHealthDispatch) {
        this.unHealthDispatch = unHealthDispatch;
    }
    public List<AppUnhealthDetail> getUnhealthDetail() {
        return unhealthDetail;
    }
    public void addUnhealthDetail(AppUnhealthDetail unhealthDetail)
    {
        this.unhealthDetail.add(unhealthDetail);
    }
    
    /**
     * Counts detail records, not dispatches. getUnhealthDetail returns the live list, so additions
     * made through it change this count too.
     */
    public int occur()
    {
        return unhealthDetail.size();
    }
}
