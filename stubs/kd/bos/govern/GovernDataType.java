// Platform stand-in: the kinds of data of the platform's governance storage.
package kd.bos.govern;

public enum GovernDataType {
    HEALTH_DATA
}
