/*
 * Holds one memory region's max, used-before and used-after bytes for a GC. parseRecycleInfo
 * builds one entry per pool from a GcInfo, and sum folds the matching pools into a single total
 * that FullGcManage compares against its thresholds.
 */
package kd.bos.mservice.fullgc;

import com.sun.management.GcInfo;

import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MemoryRecycle{
	private String region;
	private long max;
	private long useBefore;
	private long after;
	public long getMax() {
		return max;
	}
	public void setMax(long max) {
		this.max = max;
	}
	public long getUseBefore() {
		return useBefore;
	}
	public void setUseBefore(long useBefore) {
		this.useBefore = useBefore;
	}
	public long getAfter() {
		return after;
	}
	public void setAfter(long after) {
		this.after = after;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public String toString(){
		// Bytes become megabytes by integer division, so 1610612736 prints as 1536 and anything
		// under 1 MB prints as 0.
		return String.format("name:%s  max:%sMB, %sMB -> %s MB  ; \r\n", region, max/1024/1024, useBefore/1024/1024,after/1024/1024);
	}
	public static  List<MemoryRecycle> parseRecycleInfo(GcInfo gc){
		Map<String, MemoryUsage> before = gc.getMemoryUsageBeforeGc();
        Map<String, MemoryUsage> after = gc.getMemoryUsageAfterGc();
        List<MemoryRecycle> mrecycle=new ArrayList<MemoryRecycle>(2);
        // There is one entry per pool in the before map, and its after value is looked up under
        // the same pool name.
        before.forEach((key, value) -> {
        	MemoryRecycle re=new MemoryRecycle();
        	mrecycle.add(re);
        	re.setRegion(key);
        	re.setMax(value.getMax());
        	re.setUseBefore( value.getUsed());
        	re.setAfter(after.get(key).getUsed());
        });
        return mrecycle;
	}
	
	/**
	 * 将区块名以keyPre开头的回收信息进行合并，keyPre为null时合并全部
	 * @param sourceLs
	 * @param keyPre
	 * @return
	 */
	public static MemoryRecycle sum(List<MemoryRecycle> sourceLs,String keyPre){
		MemoryRecycle mr=new MemoryRecycle();
		// Starting from "" and appending " & " plus each name gives results like " & G1 Eden Space
		// & G1 Old Gen" for two matching pools, in list order.
		mr.setRegion("");
		sourceLs.forEach((recycle)->{
			if(keyPre==null || recycle.getRegion().startsWith(keyPre)){
				mr.setRegion(mr.getRegion()+" & "+recycle.getRegion());
				mr.setMax(mr.max + recycle.max);
				mr.setUseBefore(mr.useBefore + recycle.useBefore);
				mr.setAfter(mr.after + recycle.after);
			}		
		});
		return mr;
	}
}
