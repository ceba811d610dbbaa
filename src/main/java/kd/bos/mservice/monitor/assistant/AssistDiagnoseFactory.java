/*
 * Maps a type key to a diagnostic provider, builds each provider on its first request and caches
 * it, so later calls with the same key get the same object and its state.
 */
package kd.bos.mservice.monitor.assistant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AssistDiagnoseFactory {

    private static Map<String,AssistDiagnose<?>> allAssistsMap =new ConcurrentHashMap<>(2);

    public static AssistDiagnose<?> getType(String type){

        // computeIfAbsent stores the lambda's result per key, so the throttling timestamps kept by
        // the stack providers survive across calls. An unknown key yields null, which
        // ConcurrentHashMap does not store, so the lambda runs again on every such call and the
        // caller receives null.
        return allAssistsMap.computeIfAbsent(type,t->{
            if( "stack".equals(type)){
                return new StackAssistDiagnose();
            }else if("topthread".equals(type)){
                return  new TopThreadAssistDiagnose();
            }else if("oomstack".equals(type)){
                return new OOMStackAssistDiagnose();
            }else if("backendthreadstack".equals(type)){
                return new BackendThreadStackAssistDiagnose();
            }else if("dbactiveconnection".equals(type)){
                return new DBActionConnectionAssistDiagnose();
            } else if("redisAssist".equals(type)){
                // The redis and full-GC keys return the class-wide singletons, so whatever other
                // code has set on those singletons is what these keys report.
                return  RedisAssistDiagnose.getInstance();
            } else if("fullgcinfo".equals(type)){
                return FullGCAssistDiagnose.getInstance();
            }
            return null;
        });
    }
}
