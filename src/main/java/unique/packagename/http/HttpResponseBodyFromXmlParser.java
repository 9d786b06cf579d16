/*
 * Parses an XML list of call-through access numbers into two parallel arrays, countries and
 * numbers, indexed alike. Each AccessNumber element contributes one entry. When its PIN text is
 * exactly "PIN" and the stored password is non-empty, the password is appended to the number after
 * a comma. Any parse error makes the method return null instead of a partial result.
 */
package unique.packagename.http;

import com.jalvatra.util.Log;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import unique.packagename.VippieApplication;

public class HttpResponseBodyFromXmlParser {

    /**
     * Holder for parsed results; countries[i] and numbers[i] describe the same access number.
     */
    public static class CallThruNumberArray {
        final HttpResponseBodyFromXmlParser parser;

        public CallThruNumberArray(HttpResponseBodyFromXmlParser parser) {
            this.parser = parser;
        }

        public String[] countries;
        public String[] numbers;
    }

    public CallThruNumberArray parseCallThruNumbersFromXml(String msg) {
        DocumentBuilderFactory builderFactory;
        DocumentBuilder builder;
        InputSource inputSource;
        Document doc;
        CallThruNumberArray result = null;
        try {
            builderFactory = DocumentBuilderFactory.newInstance();
            try {
                // do not resolve external entities
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // features not supported by this parser
            }
            builder = builderFactory.newDocumentBuilder();
            inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(msg));
            doc = builder.parse(inputSource);

            Element elem = doc.getDocumentElement();
            // Matches AccessNumber elements at any depth under the root element, in document
            // order.
            NodeList list = elem.getElementsByTagName("AccessNumber");

            result = new CallThruNumberArray(this);
            result.countries = new String[list.getLength()];
            result.numbers = new String[list.getLength()];

            for (int i = 0; i < list.getLength(); i++) {
                Element accessNumberElement = (Element) list.item(i);
                result.countries[i] = getTextValue(accessNumberElement, "Country");
                String number = getTextValue(accessNumberElement, "Number");
                String pin = getTextValue(accessNumberElement, "PIN");
                String userPin = VippieApplication.getSettings().getPassword();
                // E.g. Number "123", PIN "PIN" and a stored password "4567" give "123,4567"; any
                // other PIN text leaves the number unchanged.
                if (pin != null && "PIN".equals(pin) && !"".equals(userPin)) {
                    number = String.format("%1$s,%2$s", number, userPin);
                }
                result.numbers[i] = number;
            }
            // numbers may carry the user's PIN, so only their count is logged
            Log.d(String.format(
                    "Correctly parsed xml with results: countries: %s, call numbers: %d",
                    Arrays.toString(result.countries), result.numbers.length));

        } catch (Exception e) {
            Log.e("HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response", e);
        }
        return result;
    }

    /**
     * Returns the trimmed value of the first child node of the first matching descendant, or null
     * when the tag is absent. An element with no child makes getFirstChild return null, and the
     * resulting exception ends the whole parse with a null result.
     */
    private static String getTextValue(Element ele, String tagName) {
        String textVal = null;
        NodeList nl = ele.getElementsByTagName(tagName);
        if (nl != null && nl.getLength() > 0) {
            Element el = (Element) nl.item(0);
            textVal = el.getFirstChild().getNodeValue().trim();
        }

        return textVal;
    }
}
