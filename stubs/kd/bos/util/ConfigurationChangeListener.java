// Platform stand-in: the listener of the platform's configuration changes.
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
