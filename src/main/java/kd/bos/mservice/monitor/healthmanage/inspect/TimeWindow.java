package kd.bos.mservice.monitor.healthmanage.inspect;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.util.SafeLogUtils;

/**
 * TimeWindow entity, which divided by time.
 *<br>
 * Each window is 1 second by default; the TPS value is averaged over the requested number of recent windows. <br>
 * The value of TPS is put on to statictics panel for maintenance.
 *
 */
public class TimeWindow{
	
	private int minWindowTimeSecond = 1;
	private int windowNumber = 60;
	
	private LoadingCache<Long, AtomicLong> cache ;
	
	private TimeWindow() {
		
	}

	public TimeWindow(int minWindowTimeSecond, int windowNumber) {

		this.minWindowTimeSecond = minWindowTimeSecond;
		this.windowNumber = windowNumber;
		// Windows expire (windowNumber + 2) * minWindowTimeSecond seconds after they were last
		// written. For (1, 60) that is 62 s.
		this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite((this.windowNumber + 2) * minWindowTimeSecond, TimeUnit.SECONDS)
                .build(new CacheLoader<Long, AtomicLong>() {
					@Override public AtomicLong load(Long key) throws Exception {
						return new AtomicLong(0);
					} });
	}
	
	public void incr() {
		// The key is the window index since the epoch. With 1-second windows it is the current
		// second.
		long curTimeSecondKey = System.currentTimeMillis() / (1000 * minWindowTimeSecond);
		try {
			cache.get(curTimeSecondKey).getAndIncrement();
		} catch (ExecutionException e) {

			SafeLogUtils.error(TimeWindow.class, "incr errro", e);
		}
	}
	
	public int getTps(int windowNumber) {
		
		if(windowNumber == 0) return 0;
		long curSecond = System.currentTimeMillis() / 1000;
		// Starts at the window before the current one, so the window still being filled is not
		// counted.
		long curTimeSecondKey = curSecond / minWindowTimeSecond - 1;
		long total = 0;
		for(int i = 0; i < windowNumber; i++) {
			AtomicLong ai = this.cache.getIfPresent(curTimeSecondKey - i);
			if(ai != null) {
				total += ai.get();
			}
		}
		// Idle windows count too. With 30 and 10 hits in the only two live windows of 10, the
		// result is 40 / (10 * 1) = 4.
		return (int)(total / (windowNumber * minWindowTimeSecond));
	}
	
}
