/*
 * Stand-in for the product maker's update manager library: parses a patch's inf.xml, e.g.
 * <patch version="1.0"><context name="OpManager"><preinstall class="a/B.class">
 *   <file>lib/b.jar</file> <classpath>lib</classpath> <property name="k" value="v"/>
 * </preinstall></context></patch>
 */
package com.adventnet.tools.update;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;

public class XmlParser {

    private final XmlData xmlData;

    public XmlParser(String infXmlPath) throws Exception {
        Element patch = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(infXmlPath)).getDocumentElement();
        Hashtable<String, UpdateData> contextTable = new Hashtable<>();
        for (Element context : elements(patch, "context")) {
            List<Object> preInstall = new ArrayList<>();
            for (Element preInstallClass : elements(context, "preinstall")) {
                Properties props = null;
                for (Element property : elements(preInstallClass, "property")) {
                    props = props == null ? new Properties() : props;
                    props.setProperty(property.getAttribute("name"), property.getAttribute("value"));
                }
                preInstall.add(preInstallClass.getAttribute("class"));
                preInstall.add(texts(preInstallClass, "file"));
                preInstall.add(texts(preInstallClass, "classpath"));
                preInstall.add(props);
            }
            contextTable.put(context.getAttribute("name"), new UpdateData(preInstall.toArray()));
        }
        xmlData = new XmlData(patch.getAttribute("version"), contextTable);
    }

    public XmlData getXmlData() {
        return xmlData;
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static ArrayList<String> texts(Element parent, String tag) {
        ArrayList<String> texts = new ArrayList<>();
        for (Element element : elements(parent, tag)) {
            texts.add(element.getTextContent().trim());
        }
        return texts;
    }
}
