/*
 * AppletHost stands in for the applet's host (a browser's Java plug-in or an applet viewer),
 * for trying a page written by Publish. It reads the page's APPLET tag, loads CODE from the
 * ARCHIVE beside the page, hands the applet a stub and a context, shows it in a small Frame
 * and calls init() and start(); closing the window calls stop() and destroy(), then exits.
 *
 *   java examples/AppletHost.java path/to/page.html
 *   (or: java -cp Applet/player.jar examples/AppletHost.java path/to/page.html)
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as both the stub and the context for the single applet that main creates, answering its
 * questions from the fields that main fills in.
 */
@SuppressWarnings({"removal", "deprecation"})
public class AppletHost implements AppletStub, AppletContext {

    // The page's folder: returned as both the document base and the code base, and the base that
    // ARCHIVE is resolved against.
    private final URL base;
    // PARAM values keyed by lower-cased name, so getParameter finds a name however either side
    // cases it.
    private final Hashtable<String, String> params = new Hashtable<>();
    private final Vector<Applet> applets = new Vector<>();
    // Volatile because the event thread clears it on close, while other threads may read it
    // through isActive.
    private volatile boolean active;

    AppletHost(URL base) {
        this.base = base;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java examples/AppletHost.java path/to/page.html");
            System.exit(2);
        }
        File page = new File(args[0]).getAbsoluteFile();
        if (!page.isFile()) {
            System.err.println("AppletHost: no such page: " + page);
            System.exit(1);
        }
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.ISO_8859_1);
        // (?is) makes the match ignore case and lets . cross line breaks. Only the first APPLET
        // element is used: group 1 holds its attributes and group 2 its body with the PARAM tags.
        Matcher tag = Pattern.compile("(?is)<APPLET\\b([^>]*)>(.*?)</APPLET>").matcher(html);
        if (!tag.find()) {
            System.err.println("AppletHost: no APPLET tag in " + page);
            System.exit(1);
        }
        String code = attr(tag.group(1), "CODE");
        String archive = attr(tag.group(1), "ARCHIVE");
        // A missing or non-numeric WIDTH or HEIGHT gives 100, because number turns attr's null
        // into the default.
        int width = number(attr(tag.group(1), "WIDTH"), 100);
        int height = number(attr(tag.group(1), "HEIGHT"), 100);
        if (code == null) {
            System.err.println("AppletHost: the APPLET tag has no CODE");
            System.exit(1);
        }
        // A CODE of "pkg/Main.class" becomes "pkg.Main", the dotted name that loadClass takes.
        code = code.replaceFirst("\\.class$", "").replace('/', '.');

        AppletHost host = new AppletHost(page.getParentFile().toURI().toURL());
        Matcher param = Pattern.compile("(?i)<PARAM\\b[^>]*>").matcher(tag.group(2));
        while (param.find()) {
            String name = attr(param.group(), "NAME");
            String value = attr(param.group(), "VALUE");
            if (name != null && value != null) host.params.put(name.toLowerCase(), value);
        }

        // The page's archive only: the parent loader sees the JDK, not this run's class path.
        URL[] path = archive == null ? new URL[] { host.base } : new URL[] { new URL(host.base, archive) };
        Applet applet;
        try {
            // With no ARCHIVE, the page's folder itself is searched, so CODE must then sit there
            // as a class file.
            ClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader());
            // CODE must name an Applet subclass with a no-argument constructor. A failed cast or a
            // missing constructor leaves main with that exception rather than the message below.
            applet = (Applet) loader.loadClass(code).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            System.err.println("AppletHost: cannot load " + code + " from " + path[0]);
            System.exit(1);
            // exit does not return, so this return keeps applet definitely assigned for the lines
            // that follow.
            return;
        }
        host.applets.addElement(applet);
        // The stub is set before init, so getParameter and the base URLs already work inside init.
        applet.setStub(host);

        Frame frame = new Frame(page.getName());
        // Set before pack, so the frame is sized around WIDTH by HEIGHT.
        applet.setPreferredSize(new Dimension(width, height));
        frame.add(applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Cleared before stop, so the applet sees isActive as false while it shuts down.
                host.active = false;
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        frame.setVisible(true);

        // isActive reads false during init and true from just before start on.
        applet.init();
        host.active = true;
        applet.start();
    }

    /** The value of attribute name in a tag, quoted or not, or null. */
    static String attr(String tag, String name) {
        // The optional whitespace and the = after the name keep CODE from matching CODEBASE. A
        // quoted value lands in group 1, and an unquoted one, which ends at whitespace, a quote or
        // >, lands in group 2.
        Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|([^\\s\">]+))").matcher(tag);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    static int number(String s, int otherwise) {
        try {
            // A null s throws NullPointerException, a RuntimeException, so a missing attribute
            // falls back to otherwise, as "abc" does.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    // AppletStub

    public boolean isActive() { return active; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }
    // The frame keeps the size fixed at pack.
    public void appletResize(int width, int height) { }

    // AppletContext

    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    // Holds only the applet that main loaded.
    public Enumeration<Applet> getApplets() { return applets.elements(); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
