/*
 * Loads health indicator definitions from XML and turns them into a root object that holds a list
 * of item definitions. The XML comes from a system property if it is set, and otherwise from a
 * classpath resource. It is then unmarshalled with JAXB through a StAX reader that has external
 * entity support switched off. get returns null when neither source exists, when reading fails, or
 * when parsing fails, so callers must handle a null configuration.
 */
package kd.bos.mservice.monitor.healthmanage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

@XmlRootElement(name = "root")
public class ServiceHealthIndicatorConfig {

    /**
     * JAXB fills this through setItems from each item element under root, and getItems hands back
     * this same list rather than a copy.
     */
    private List<ServiceHealthIndicatorDef> items;

    private static Log log = LogFactory.getLog(ServiceHealthIndicatorConfig.class);

    /**
     * Gets the value of the items property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * 
     * Objects of the following type(s) are allowed in the list
     * {@link ServiceHealthIndicatorDef }
     * 
     * 
     */
    @XmlElements({
        @XmlElement(name = "item", type = ServiceHealthIndicatorDef.class)
    })
    public List<ServiceHealthIndicatorDef> getItems() {
        return items;
    }
    
    public void setItems(List<ServiceHealthIndicatorDef> items) {
		this.items = items;
	}

    /**
     * Load configuration from system property or classpath
     * @return ServiceHealthIndicatorConfig
     */
    public static ServiceHealthIndicatorConfig get(){
        // if configure from system property
        String xml = System.getProperty("mservice.monitor.servicehealthindicator");
        // The system property wins, and the classpath resource is read only when the property is
        // unset.
        if(xml == null) {
            InputStream in =
                    ServiceHealthIndicatorConfig.class.getResourceAsStream("/mservice/monitor/servicehealthindicator.xml");
            // No classpath file either: no configuration was found.
            if(in == null){
                return null;
            }
            try {
                // If reading throws, xml stays null and the null check below returns null.
                xml = StringUtils.fromInputStream(in, "UTF-8");
            } catch (IOException e) {
                log.error("Can't load servicehealthindicator.xml", e);
            } finally {
                try {
                    // Runs in the finally block, so the stream is closed whether or not reading
                    // succeeded.
                    in.close();
                } catch (IOException e) {
                    log.error("close getResourceAsStream error");
                }
            }
        }
        // Reached with null only when the resource existed but could not be read.
        if(xml == null){
            return null;
        }
        return parse(xml);
    }

    /**
     * Parse XML string
     * @param xml
     * @return ServiceHealthIndicatorConfig
     */
    private static ServiceHealthIndicatorConfig parse(String xml) {
        try {
            Reader reader = new StringReader(xml);
            // A new JAXBContext is built on every call, so each get call pays the full setup cost.
            JAXBContext jaxbContext = JAXBContext.newInstance(ServiceHealthIndicatorConfig.class);
            XMLInputFactory xif = XMLInputFactory.newFactory();
            // External entities are refused while DTD declarations are still accepted by the
            // reader.
            xif.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
            xif.setProperty("javax.xml.stream.supportDTD", true);
            Unmarshaller un = jaxbContext.createUnmarshaller();
            XMLStreamReader xsr = xif.createXMLStreamReader(reader);
            return (ServiceHealthIndicatorConfig)un.unmarshal(xsr);
        } catch (Exception | Error t) {
            log.error(t);
            return null;
        }
    }
}
