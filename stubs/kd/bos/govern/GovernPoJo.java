// Platform stand-in: a record for the platform's governance storage.
package kd.bos.govern;

import java.util.Map;

public abstract class GovernPoJo {

    /**
     * The storage index the record goes to.
     */
    public abstract String getIndexPrefix();

    public abstract Map<String, Object> data2map();
}
