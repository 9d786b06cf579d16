/*
 * Converts between XML strings and DOM documents. createDocument either parses a string or builds
 * an empty document, and the getters read the value of a node's first child. serializeToXml writes
 * a document back out through the recursive getStringFromNode, which escapes text and attribute
 * values with escapeXml. No state is kept: each call builds its own factory and builder.
 */
package unique.packagename.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils   
{  
	/**
	 * Uses the default JAXP factory; malformed input propagates as SAXException, and an empty or
	 * null string is not accepted as a document.
	 */
	public static Document createDocument(String szXml) throws IOException, ParserConfigurationException, SAXException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();   
		// do not resolve external entities in the parsed input
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException ex)
		{
			// parser does not support these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(szXml)));   
	}
	
	public static Document createDocument() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();   
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.newDocument();   
	}
	
	/**
	 * Reads only the first child, so for <a>x<!--c-->y</a> the result is "x". A null node or a
	 * childless element gives "". An element whose first child is itself an element gives null,
	 * because DOM element nodes have no value.
	 */
	public static String getNodeTextValue(Node node)
	{
		if (node != null)
		{
			Node value = node.getFirstChild();
			if (value != null)
			{
				return value.getNodeValue();
			}
		}

		return "";
	}
	
	public static int getNodeIntValue(Node node)
	{
		String szValue = getNodeTextValue(node);
		// Null is only possible when the first child is an element. An empty string from a missing
		// node goes on to parseInt, which throws its own NumberFormatException. " 42" also throws,
		// because nothing is trimmed.
		if (szValue == null)
			throw new NumberFormatException("Integer field cannot be null");
		
		return Integer.parseInt(szValue);
	}
	
	public static String serializeToXml(Document document)
	{
		return XmlUtils.getStringFromNode(document);
	}
	
    /**
     * Text and CDATA nodes are written as their escaped value; other non-element nodes are skipped. The document node is written as the UTF-8 declaration
     * plus its children, with no closing tag. For example <a x="1">hi</a> comes out as <a x="1"
     * >hi</a>, because each attribute is followed by a space. root must not be null.
     */
    public static String getStringFromNode(Node root)
    {
        StringBuilder result = new StringBuilder();

        if (root.getNodeType() == Node.TEXT_NODE || root.getNodeType() == Node.CDATA_SECTION_NODE)
        {
            result.append(escapeXml(root.getNodeValue()));
        } 
        else if (root.getNodeType() == Node.ELEMENT_NODE || root.getNodeType() == Node.DOCUMENT_NODE)
        {
            if (root.getNodeType() != Node.DOCUMENT_NODE)
            {
                StringBuffer attrs = new StringBuffer();
                for (int k = 0; k < root.getAttributes().getLength(); ++k)
                {
                    attrs.append(" ").append(root.getAttributes().item(k).getNodeName())
                        .append("=\"").append(escapeXml(root.getAttributes().item(k).getNodeValue()))
                        .append("\" ");
                }
                result.append("<").append(root.getNodeName()).append(attrs).append(">");
            } 
            else
            {
                // The declaration is fixed text and is written before the document's children.
                result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            }

            NodeList nodes = root.getChildNodes();
            for (int i = 0, j = nodes.getLength(); i < j; i++)
            {
                Node node = nodes.item(i);
                result.append(getStringFromNode(node));
            }

            if (root.getNodeType() != Node.DOCUMENT_NODE)
            {
                result.append("</").append(root.getNodeName()).append(">");
            }
        }

        return result.toString();
    }

    private static String escapeXml(String szValue)
    {
        // & must be replaced first; otherwise the & inside &lt; would be escaped again into
        // &amp;lt;. For example, a<b&c becomes a&lt;b&amp;c. Apostrophes stay as they are, which
        // works inside the double-quoted attributes written above.
        return szValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
