package com.huawei.utcore.common.utils;

import com.huawei.utcore.common.bean.XmlParseResult;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Static helpers only; not instantiated.
 */
public class XmlUtil {
    private XmlUtil() {
    }

    /**
     * Writes a JAXB-annotated object as indented XML, without the XML declaration.
     *
     * @param object object whose class carries the JAXB annotations
     * @return the XML text
     * @throws JAXBException when the object cannot be written
     */
    public static String objectToXmlPretty(Object object) throws JAXBException {
        // A new context is built on every call; a null object throws here.
        JAXBContext context = JAXBContext.newInstance(object.getClass());
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        // Fragment mode leaves out the XML declaration.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        // Only names the charset; the StringWriter holds characters, not bytes.
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        marshaller.marshal(object, writer);
        return writer.toString();
    }

    /**
     * Parses XML text without resolving doctypes or external entities.
     *
     * @param content XML text
     * @return the document, or the exception that stopped the parse
     */
    public static XmlParseResult parseXml(String content) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE makes the parse fail, so no external entity or entity definition is ever
            // read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A null content throws here and, like every other failure, is returned rather than
            // thrown.
            Document document = builder.parse(new InputSource(new StringReader(content)));
            return new XmlParseResult(document, null);
        } catch (Exception e) {
            return new XmlParseResult(null, e);
        }
    }
}
