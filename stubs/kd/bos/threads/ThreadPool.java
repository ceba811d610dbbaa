// Platform stand-in: a thread pool of the platform.
package kd.bos.threads;

public interface ThreadPool {

    void execute(Runnable command);
}
