/*
 * Turns a map of threads to stack frames into one numbered text report. getFormatStack adds each
 * thread's trace statistics and the tracer's in-flight method spans. sort moves threads whose
 * names carry a /time: start stamp to the front, ordered by that stamp. toDisplay then writes each
 * thread with its elapsed time, spans, statistics and stack, printing identical stacks only once
 * per report and pointing later copies to an id. getEStackTrace separately renders any Throwable's
 * trace as a string.
 */
package kd.bos.mservice.monitor.assistant;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;

/**
 * 堆栈格式化相关
 */
public class ThreadStackUtils {

    /**
     * Marker in a thread name that is expected to be followed by a 13-digit epoch value in
     * milliseconds.
     */
    private final static String TIME_STR = "/time:";
    /**
     * Shared by every report and never reset, so stack ids grow from 10001 upward for the life of
     * the process.
     */
    private static final AtomicInteger stacktraceIdSeq = new AtomicInteger(10000);

    public static String getFormatStack(Map<Thread, StackTraceElement[]> m) {
        ArrayList<IThreadInfo> threads = new ArrayList<>();
        // One Calendar and one formatter are reused for every span in this call; both are mutable
        // and stay confined to this invocation.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        m.forEach((t, stes) -> {
            String threadName = t.getName();
            IThreadInfo threadInfo = new IThreadInfo(threadName, stes, t);
            String threadTraceStatistic = TraceStatistics.getThreadTraceStatistic(t);
            // The statistic text carries HTML fragments: &nbsp; is removed and <br> becomes CRLF,
            // so it prints as plain text.
            if(threadTraceStatistic.length() > 0) {
                threadInfo.threadTraceStatistic = threadTraceStatistic.replaceAll("&nbsp;", "").replaceAll("<br>", "\r\n");
            }
            threads.add(threadInfo);
            // Null when the tracer has no spans for the thread; otherwise each entry maps a span
            // to its start time in epoch milliseconds.
            Map<MemSpan, Long> map = TracerImpl.getInstrumentMap(t);
            if (map != null) {
                // 需要打印正在执行的方法
                map.forEach((k, v) -> {
                    // Elapsed time is the current time minus the span's start; a span that started
                    // at now - 250 prints 250 milliseconds.
                    cal.setTimeInMillis(v);
                    threadInfo.memspanStr.append(String.format(LangRes.healthmanage.getString("ThreadStackUtils_2", "\t[Current Method] Start time: %1$s, Executed: %2$s milliseconds, Executing method: %3$s.%4$s,"),
                            formatter.format(cal.getTime()), (System.currentTimeMillis() - v), k.getType(), k.getName()));
                    Map<String, String> tags = k.tags();
                    threadInfo.memspanStr.append("\r\n");
                    // 追加该执行方法所携带参数的信息（树形打印）
                    if (tags != null) {
                        tags.forEach((tk, tv) -> {
                            // 排除service和remoteUrl
                            if (!"service".equals(tk) && !"remoteUrl".equals(tk)) {
                                threadInfo.memspanStr.append("\t\t\t")
                                        .append("[ ").append(tk).append(" ]: ").append(tv).append("\r\n");
                            }
                        });
                    }
                });
            }
        });
        // Sorting runs after every thread has been gathered, so the numbering in toDisplay follows
        // the sorted order.
        List<IThreadInfo> sortedThreads = sort(threads);
        return toDisplay(sortedThreads);
    }

    private static String toDisplay(List<IThreadInfo> threads) {
        StringBuilder out = new StringBuilder();
        int threadIndex = 0;
        // Maps rendered stack text to its id for this report only, so duplicate stacks collapse
        // within one report but never across reports.
        Map<String, String> steCache = new HashMap<>(2);
        for (IThreadInfo t : threads) {
            threadIndex++;
            String threadName = t.threadname;
            StackTraceElement[] stes = t.stes;

            int pos = threadName.indexOf(TIME_STR);
            StringBuilder sb = new StringBuilder();

            // Each thread opens with its 1-based position in sorted order, for example
            // 3_[worker-name].
            out.append("").append(threadIndex).append("_[").append(threadName).append("]\r\n");
            // pos > 0 ignores a marker at index 0, so a name starting with /time: gets no
            // elapsed-time line.
            if (pos > 0) {
                try {

                    // Takes exactly the 13 characters after the marker as epoch milliseconds; if
                    // they are not a number, the catch drops the elapsed-time line and the thread
                    // is still printed.
                    long time = Long.parseLong(threadName.substring(pos + TIME_STR.length(), pos + 13 + TIME_STR.length()));
                    long now = System.currentTimeMillis();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(time);
                    sb.append(String.format(LangRes.healthmanage.getString("ThreadStackUtils_1","[Current Thread] Start time: %1$s, Elapsed time: %2$s milliseconds"), formatter.format(cal.getTime()), (now - time)));

                } catch (NumberFormatException e) {
                }
            }
            if (sb.length() > 0) {
                out.append("\t");
                out.append(sb);
                out.append("\r\n");
            }


            if (t.memspanStr.length() > 0) {
                out.append(t.memspanStr);
            }

            // Trace statistics are printed only for threads whose name carries the time marker.
            if(pos > 0) {
                if(t.threadTraceStatistic != null && t.threadTraceStatistic.length() > 0) {
                    out.append("\t[").append(LangRes.healthmanage.getString("ThreadStackUtils_3", "Thread statistics")).append("]\r\n");
                    out.append(t.threadTraceStatistic);
                }
            }
            out.append("\t[").append(LangRes.healthmanage.getString("ThreadStackUtils_4", "Thread stack trace")).append("]\r\n");
            out.append(getSteString(stes,steCache));
            out.append("\r\n");
        }
        return out.toString();
    }
    /**
     * Renders the frames one per line, then looks the text up in the report cache. The first
     * occurrence gets a fresh stacktrace#N: header followed by the frames. Later identical stacks
     * print only a ref->stacktrace#N pointer; for example, two idle pool threads with the same
     * frames cost one full listing and one pointer line.
     */
    private static String getSteString(StackTraceElement[] stes, Map<String, String> steCache) {
    	 StringBuilder out = new StringBuilder();
    	 for (StackTraceElement ste : stes) {
             out.append("\t\tat  \t").append(ste).append("\r\n");
         }
    	 String outstr = out.toString();
		 String stacktraceId =  steCache.get(outstr);
		 if(stacktraceId == null){
			 stacktraceId = "stacktrace#" +stacktraceIdSeq.incrementAndGet();
			 steCache.put(outstr, stacktraceId);
			 return stacktraceId+":\r\n"+outstr;
		 }
		 return "\r\n ref->"+stacktraceId+"\r\n";
	}

	/**
	 * Bubble sort over an array copy. When a thread without a marker sits before one with a
	 * marker, the two are swapped, so marked threads rise to the front. Two marked threads are
	 * ordered by the number after the marker, the earlier start first. Unmarked pairs keep their
	 * order. This parse takes the whole tail after the marker, not 13 characters, so a name with
	 * text after the number throws, the catch ignores it, and that pair stays as it is.
	 */
	private static List<IThreadInfo> sort(List<IThreadInfo> threads) {

        IThreadInfo[] preSortThreads = threads.toArray(new IThreadInfo[0]);
        final int size = preSortThreads.length;
        IThreadInfo threadIf1, threadIf2;
        String preName, sufName;
        for (int i = 0; i < size; i++) {
            for (int j = 1; j < size - i; j++) {
                threadIf1 = preSortThreads[j - 1];
                threadIf2 = preSortThreads[j];
                preName = threadIf1.threadname;
                sufName = threadIf2.threadname;
                int prePos = preName.indexOf(TIME_STR);
                int sufPos = sufName.indexOf(TIME_STR);
                if (prePos < 0 && sufPos > 0) {
                    IThreadInfo temp = preSortThreads[j - 1];
                    preSortThreads[j - 1] = preSortThreads[j];
                    preSortThreads[j] = temp;
                } else if (prePos > 0 && sufPos > 0) {
                    try {
                        long l1 = Long.parseLong(preName.substring(prePos + TIME_STR.length()));
                        long l2 = Long.parseLong(sufName.substring(sufPos + TIME_STR.length()));
                        if (l1 > l2) {
                            IThreadInfo temp = preSortThreads[j - 1];
                            preSortThreads[j - 1] = preSortThreads[j];
                            preSortThreads[j] = temp;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Arrays.asList wraps the sorted array as a fixed-size list.
        return Arrays.asList(preSortThreads);
    }



	/**
	 * Writes the throwable's trace into a StringWriter and returns it; StringWriter.close declares
	 * IOException, which is rethrown as unchecked.
	 */
	public static String getEStackTrace(Throwable ex) {
		try(StringWriter sw=new StringWriter()){
		    try(PrintWriter pw = new PrintWriter(sw)){
		    	ex.printStackTrace(pw);
		    	pw.flush();
		    	return sw.toString();
		    }
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Per-thread record built in getFormatStack and read by sort and toDisplay; memspanStr and
     * threadTraceStatistic stay empty when the thread has no spans or statistics.
     */
    static class IThreadInfo {
        protected final String threadname;
        protected final StackTraceElement[] stes;
        protected final Thread thread;
        protected StringBuilder memspanStr = new StringBuilder();
        protected String threadTraceStatistic = "";

        IThreadInfo(String threadname, StackTraceElement[] stes, Thread thread) {
            this.threadname = threadname;
            this.stes = stes;
            this.thread = thread;
        }
    }
}
