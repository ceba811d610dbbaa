package kd.bos.mservice.monitor.healthmanage;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The JMX attribute, with an optional path inside it, whose value is an indicator's high level.
 */
public class HighLevelDef {

    private String objectName;

    private String attributeName;

    private String path;

    @XmlAttribute
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    @XmlAttribute
    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    @XmlAttribute
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
