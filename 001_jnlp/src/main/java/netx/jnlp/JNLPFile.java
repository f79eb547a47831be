/*
 * Loads one launch file. Its URL is registered with a non-prefetching ResourceTracker and the
 * cache is waited on until the fetch ends. The cached copy is then read back and parsed as XML.
 * The root's direct children fill three parts in document order: one InformationDesc per
 * information element, one ResourcesDesc per resources element, and the last application-desc as
 * the ApplicationDesc. Every href is resolved against the codebase, which is computed first from
 * the root and the file's location. The getters only read what the constructor built.
 */
package netx.jnlp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import netx.jnlp.cache.CacheUtil;
import netx.jnlp.cache.ResourceTracker;
import netx.jnlp.cache.VerificationType;
import netx.jnlp.runtime.JNLPRuntime;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A launch file (.egje). It is fetched through the cache and its cached copy is parsed.
 */
public class JNLPFile {

    private final URL location;
    private final URL codeBase;
    private final String text;
    /**
     * Kept in document order; getInformation, and so getTitle, use only the first entry.
     */
    private final List<InformationDesc> information = new ArrayList<>();
    private final List<ResourcesDesc> resources = new ArrayList<>();
    /**
     * Not final because each application-desc element overwrites it in turn; it stays null when
     * the file has none.
     */
    private ApplicationDesc application;

    /**
     * Fetches and parses the file. A strict file must name a title and an application-desc with
     * a main class.
     */
    public JNLPFile(URL location, boolean strict) throws IOException, ParseException {
        this.location = location;
        // Without prefetch nothing starts here unless the default policy is IMMEDIATELLY, which
        // fetches at once; otherwise the wait below starts the fetch.
        ResourceTracker tracker = new ResourceTracker(false);
        tracker.addResource(location, JNLPRuntime.getDefaultUpdatePolicy(), VerificationType.NONE);
        try {
            CacheUtil.waitForResources(tracker, new URL[] { location }, location.toString());
        } catch (InterruptedException e) {
            // The interrupt surfaces as an InterruptedIOException, which callers catch as an
            // IOException.
            throw new InterruptedIOException(e.toString());
        }
        // Only the first download error is thrown; a non-IO error is wrapped so the declared
        // exceptions still cover it.
        for (Exception e : tracker.getDownloadErrors()) {
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // The bytes come from the cached copy, not the network, so a read-only cache or the NEVER
        // policy still works when the file was cached before.
        byte[] bytes = Files.readAllBytes(CacheUtil.getCacheFile(location).toPath());
        // Decoded as UTF-8 only for getText; the parser below gets the raw bytes and reads their
        // declared encoding itself.
        text = new String(bytes, StandardCharsets.UTF_8);
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(bytes)).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new ParseException(location + ": " + e.getMessage(), e);
        }
        String base = root.getAttribute("codebase");
        codeBase = new URL(location, base.isEmpty() ? "." : base.endsWith("/") ? base : base + "/");

        for (Element info : children(root, "information")) {
            List<IconDesc> icons = new ArrayList<>();
            for (Element icon : children(info, "icon")) {
                // A missing kind becomes "default".
                String kind = icon.getAttribute("kind");
                icons.add(new IconDesc(href(icon), kind.isEmpty() ? "default" : kind));
            }
            List<Shortcut> shortcuts = new ArrayList<>();
            for (Element shortcut : children(info, "shortcut")) {
                for (Element item : children(shortcut, null)) {
                    // Each child element of a shortcut element becomes a Shortcut named by its
                    // tag; hasAttribute keeps an absent submenu as null, apart from an empty one.
                    shortcuts.add(new Shortcut(item.getTagName(), item.hasAttribute("submenu") ? item.getAttribute("submenu") : null));
                }
            }
            String title = null;
            // With several title elements the last one wins; the same holds for system-cache
            // below.
            for (Element item : children(info, "title")) {
                title = item.getTextContent().trim();
            }
            String systemCache = null;
            for (Element item : children(info, "system-cache")) {
                systemCache = item.getAttribute("location");
            }
            information.add(new InformationDesc(title, icons.toArray(new IconDesc[0]),
                shortcuts.toArray(new Shortcut[0]), systemCache));
        }
        for (Element rs : children(root, "resources")) {
            List<JREDesc> jres = new ArrayList<>();
            for (Element jre : children(rs, "j2se")) {
                jres.add(new JREDesc(href(jre), jre.getAttribute("initial-heap-size"),
                    jre.getAttribute("max-heap-size"), jre.getAttribute("java-vm-args")));
            }
            List<JARDesc> jars = new ArrayList<>();
            for (Element jar : children(rs, "jar")) {
                jars.add(new JARDesc(href(jar)));
            }
            // LinkedHashMap keeps document order; a repeated name keeps its first position but
            // takes the later value.
            Map<String, String> properties = new LinkedHashMap<>();
            for (Element property : children(rs, "property")) {
                properties.put(property.getAttribute("name"), property.getAttribute("value"));
            }
            resources.add(new ResourcesDesc(jres.toArray(new JREDesc[0]), jars.toArray(new JARDesc[0]), properties));
        }
        // Each application-desc replaces the previous one, so only the last counts; a missing
        // main-class gives "" rather than null.
        for (Element app : children(root, "application-desc")) {
            List<String> arguments = new ArrayList<>();
            for (Element argument : children(app, "argument")) {
                arguments.add(argument.getTextContent().trim());
            }
            application = new ApplicationDesc(app.getAttribute("main-class"), arguments.toArray(new String[0]));
        }
        // getInformation is checked before getTitle because getTitle dereferences the first
        // InformationDesc.
        if (strict && (getInformation() == null || getTitle() == null
                || application == null || application.getMainClass().isEmpty())) {
            throw new ParseException(location + ": no title or no application-desc with a main-class", null);
        }
    }

    /**
     * The element's href resolved against the codebase, or null when it has none.
     */
    private URL href(Element element) throws IOException {
        String href = element.getAttribute("href");
        // An empty or missing href yields null; a relative one resolves against codeBase.
        return href.isEmpty() ? null : new URL(codeBase, href);
    }

    /**
     * The child elements of the given name; every child element when the name is null.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> ret = new ArrayList<>();
        // Only direct children are walked, not deeper descendants; text, comment and other
        // non-element nodes are skipped.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
                ret.add((Element) n);
            }
        }
        return ret;
    }

    /**
     * The location the file was loaded from.
     */
    public URL getFileLocation() {
        return location;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getTitle() {
        return getInformation().getTitle();
    }

    /**
     * The text of the file, for the error details.
     */
    public String getText() {
        return text;
    }

    /**
     * The first information element, or null when there is none.
     */
    public InformationDesc getInformation() {
        return information.isEmpty() ? null : information.get(0);
    }

    public InformationDesc[] getAllInformation() {
        // A fresh array on each call, so changing it leaves the file's list unchanged; the
        // InformationDesc objects inside are shared.
        return information.toArray(new InformationDesc[0]);
    }

    public ResourcesDesc[] getAllResources() {
        // As with getAllInformation, a new array per call holding the same ResourcesDesc objects.
        return resources.toArray(new ResourcesDesc[0]);
    }

    public ApplicationDesc getApplication() {
        return application;
    }
}
