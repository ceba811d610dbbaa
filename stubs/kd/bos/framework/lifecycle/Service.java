// Platform stand-in: the lifecycle interface of the services that the platform starts and stops.
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    boolean isStarted();

    void start();

    void stop();
}
