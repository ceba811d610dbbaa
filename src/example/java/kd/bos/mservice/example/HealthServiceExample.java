package kd.bos.mservice.example;

import kd.bos.mservice.HealthService;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.monitor.healthmanage.indicator.WorstIndicatorInfo;
import kd.bos.thread.OutOfMemoryObserver;

/**
 * Does the platform's part: starts HealthService, prints the node's status every two seconds, and
 * stops it after the number of seconds given as argument (default 30).
 */
public class HealthServiceExample {

    public static void main(String[] args) throws InterruptedException {
        long seconds = args.length > 0 ? Long.parseLong(args[0]) : 30;
        // the platform brings its OOM observer up at boot, before it starts the services
        OutOfMemoryObserver.hasOOM();
        HealthService service = new HealthService();
        service.start();
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(Math.min(2000, Math.max(1, end - System.currentTimeMillis())));
            MserviceStatus ms = MserviceStatusManger.getMserviceStatus();
            WorstIndicatorInfo worst = ms.getNodeHealthLevel();
            System.out.println("node status: worst indicator " + worst.getName() + " at "
                + HealthLevel.from(worst.getLevel()) + ", canResponse " + MserviceStatusManger.canResponse());
        }
        service.stop();
        // the full GC listener's thread is parked for good, as the platform's own threads are
        System.exit(0);
    }
}
