/*
 * Loads resource bundles from XML files kept in per-language folders on the classpath. getFormats
 * limits lookup to "xml", and newBundle turns a locale into a path. openStream opens that path,
 * skipping URL caches when reloading, and parseBundle parses the stream into a DOM document that
 * it wraps in an XmlBundle. A missing file gives a null bundle, which ResourceBundle reads as "not
 * found" before it tries the next candidate locale.
 */
package org.fenrenex.trailblazer.locale;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlControl extends ResourceBundle.Control {

    private static final G4ALogger LOG = G4ALogger.getLogger(XmlControl.class, LogLevel.INFO);

    @Override
    public List<String> getFormats(String baseName) {
        return Collections.singletonList("xml");
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {

        if (baseName == null || locale == null || format == null || loader == null) {
            throw new NullPointerException();
        }

        ResourceBundle bundle = null;

        if (format.equals("xml")) {
            InputStream stream;
            // Only the language picks the folder, so country and variant are ignored. The root
            // locale has an empty language and reads /values/. For example, German with base name
            // "strings" reads /values-de/strings.xml.
            if (locale.getLanguage().equals("")) {
                stream = openStream("/values/" + baseName + ".xml", loader, reload);
            } else {
                stream = openStream("/values-" + locale.getLanguage() + "/" + baseName + ".xml", loader, reload);
            }
            if (stream != null) {
                final BufferedInputStream bstream = new BufferedInputStream(stream);
                bundle = parseBundle(bstream);
                // The stream is closed here once parsing returns, because parseBundle does not
                // close it.
                bstream.close();
            }
        }

        return bundle;
    }

    private InputStream openStream(final String localizedName, final ClassLoader loader, final boolean reload)
            throws IOException {

        InputStream inputStream;
        // On reload the resource is opened through a URLConnection with caching turned off, so an
        // edited file is read afresh rather than from a cached copy.
        if (reload) {
            URL url = getClass().getResource(localizedName);
            URLConnection connection = null;
            if (url != null) {
                connection = url.openConnection();
                if (connection != null) {
                    connection.setUseCaches(false);
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = null;
                }
            } else {
                inputStream = null;
            }
        } else {
            inputStream = getClass().getResourceAsStream(localizedName);
        }

        if (inputStream != null) {
            LOG.info("loaded '%s'", localizedName);
        } else {
            LOG.info("failed to load '%s'", localizedName);
        }

        return inputStream;
    }

    /**
     * Parser setup and syntax failures are rethrown as IOException, a checked type that newBundle
     * already declares.
     */
    private ResourceBundle parseBundle(InputStream stream) throws IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        factory.setIgnoringElementContentWhitespace(true);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.parse(stream);

            return new XmlBundle(doc);
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        } catch (SAXException ex) {
            throw new IOException(ex);
        }
    }

}
