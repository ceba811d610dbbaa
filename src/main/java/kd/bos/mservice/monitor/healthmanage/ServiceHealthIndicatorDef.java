package kd.bos.mservice.monitor.healthmanage;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JmxUtils;

/**
 * One indicator entry from the XML config. It names a JMX attribute by objectName and
 * attributeName, with an optional path inside it, plus its weight and high-level threshold.
 */
public class ServiceHealthIndicatorDef {

    private String objectName;

    private String attributeName;

    private String path;

    private int weight;

    private long highlevelline;

    /**
     * Stays false when the XML omits the attribute.
     */
    private boolean deteriorationindicator = false;

    private boolean onlymservice = false;

    /**
     * Only the first element is used, by getHighlevelline.
     */
    private List<HighLevelDef> highlevelref = null;

    private static Log log = LogFactory.getLog(ServiceHealthIndicatorDef.class);

    /**
     * Gets the value of the objectName property.
     * 
     * @return possible object is
     * {@link String }
     *     
     */
    @XmlAttribute
    public String getObjectName() {
        return objectName;
    }

    /**
     * Sets the value of the objectName property.
     * 
     * @param objectName
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    /**
     * Gets the value of the attributeName property.
     * 
     * @return possible object is
     * {@link String }
     *     
     */
    @XmlAttribute
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Sets the value of the attributeName property.
     * 
     * @param attributeName
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
     * Gets the value of the path property.
     * 
     * @return possible object is
     * {@link String }
     *     
     */
    @XmlAttribute
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     * 
     * @param path
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Gets the value of the weight property.
     * 
     */
    @XmlAttribute
    public int getWeight() {
        return weight;
    }

    /**
     * Sets the value of the weight property.
     * 
     */
    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Gets the value of the highlevelline property.
     * 
     */
    @XmlAttribute
    public long getHighlevelline() {
        // When a highlevelref is configured, the threshold is read live from the first referenced
        // JMX attribute. The static highlevelline is returned only when there is no reference or
        // the read throws.
        List<HighLevelDef> hds = getHighlevelref();
        try{
            if(hds != null && hds.size() > 0){
                HighLevelDef hd = hds.get(0);
                Object o;
                // A non-empty path selects the lookup inside the attribute; otherwise the
                // attribute value is read as a whole.
                if (hd.getPath() != null && hd.getPath().length() != 0) {
                    o = JmxUtils.getAtt(hd.getObjectName(), hd.getAttributeName(), hd.getPath());
                } else {
                    o = JmxUtils.getAtt(hd.getObjectName(), hd.getAttributeName());
                }
                // A missing dubbo.maxThreads value falls back to the dubbo.protocol.threads system
                // property, default 200.
                if(o == null && hd.getObjectName().endsWith("dubbo.maxThreads")){
                    return Integer.getInteger("dubbo.protocol.threads", 200);
                }
                // Parsing through Double accepts integer and decimal text alike, and the fraction
                // is dropped: "75.9" gives 75. Any other null value throws here and ends in the
                // catch.
                return new Double(o.toString()).longValue();
            }
        }catch(Exception e){
            log.error("get jmx attr exception", e);
        }
        return highlevelline;
    }

    /**
     * Sets the value of the highlevelline property.
     * 
     */
    public void setHighlevelline(long highlevelline) {
        this.highlevelline = highlevelline;
    }

    /**
     * Gets the value of the deteriorationindicator property.
     * 
     */
    @XmlAttribute
    public boolean isDeteriorationindicator() {
        return deteriorationindicator;
    }

    /**
     * Sets the value of the deteriorationindicator property.
     * 
     */
    public void setDeteriorationindicator(boolean deteriorationindex) {
        this.deteriorationindicator = deteriorationindex;
    }

    /**
     * Gets the value of the highlevelref property.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HighLevelDef }
     * 
     * 
     */
    @XmlElements({
        @XmlElement(name = "highlevelref", type = HighLevelDef.class)
    })
    public List<HighLevelDef> getHighlevelref() {
        return highlevelref;
    }

    public void setHighlevelref(List<HighLevelDef> highlevelref) {
		this.highlevelref = highlevelref;
	}
    /**
     * Gets the value of the onlymservice property.
     * 
     */
    @XmlAttribute
    public boolean isOnlymservice() {
        return onlymservice;
    }

    /**
     * Sets the value of the onlymservice property.
     * 
     */
    public void setOnlymservice(boolean onlymservice) {
        this.onlymservice = onlymservice;
    }
}
