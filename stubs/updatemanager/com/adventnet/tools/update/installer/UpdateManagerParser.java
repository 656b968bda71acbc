/*
 * Stand-in for the product maker's update manager library: reads conf/update_conf.xml, e.g.
 * <update-conf><general ProductName="OpManager" ProductVersion="12.8" SubProductName="OpManager"/></update-conf>
 */
package com.adventnet.tools.update.installer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import java.io.File;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;

public class UpdateManagerParser {

    private final Properties generalProps = new Properties();

    public UpdateManagerParser(String updateConfPath) throws Exception {
        Element general = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(updateConfPath))
                .getDocumentElement().getElementsByTagName("general").item(0);
        NamedNodeMap attributes = general.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            generalProps.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
    }

    public Properties getGeneralProps() {
        return generalProps;
    }
}
