/*
 * Stand-in for the web browser that hosts MapApplet (no browser runs applets any more and no
 * registry serves an applet viewer for Java 17). It does the host's part and no more: a window
 * holding the applet; an AppletStub whose code base is the folder given on the command line and
 * whose parameters come from name=value arguments; an AppletContext whose getImage loads the URL
 * and whose showDocument prints the URL and its target. It calls init() and start(), then takes
 * what the page's script would do from lines on standard input:
 *   map <map string>          updateMap
 *   photo <photo> <large>     updatePhoto
 *   clear                     clearMap
 * Usage: java applethost.AppletHost class folder [name=value]...
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public class AppletHost implements AppletStub, AppletContext {
    private final URL codeBase;
    private final HashMap<String, String> parameters = new HashMap<String, String>();
    private Applet applet;

    public AppletHost(String folder, String[] nameValues) throws MalformedURLException {
        codeBase = new File(folder).getAbsoluteFile().toURI().toURL();
        for (String nv : nameValues) {
            int eq = nv.indexOf('=');
            parameters.put(nv.substring(0, eq), nv.substring(eq + 1));
        }
    }

    /** Hands the applet this stub; the caller adds it to a window and starts it. */
    public void host(Applet applet) {
        this.applet = applet;
        applet.setStub(this);
    }

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        String[] nameValues = new String[args.length - 2];
        System.arraycopy(args, 2, nameValues, 0, nameValues.length);
        AppletHost host = new AppletHost(args[1], nameValues);
        host.host(applet);
        Frame frame = new Frame(args[0]);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.add(applet);
        frame.setSize(Integer.parseInt(host.parameters.getOrDefault("width", "800")),
                Integer.parseInt(host.parameters.getOrDefault("height", "420")));
        applet.init();
        frame.setVisible(true);
        applet.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            Class<?> c = applet.getClass();
            if (words[0].equals("map")) {
                c.getMethod("updateMap", String.class).invoke(applet, words[1]);
            } else if (words[0].equals("photo")) {
                c.getMethod("updatePhoto", String.class, String.class).invoke(applet, words[1], words[2]);
            } else if (words[0].equals("clear")) {
                c.getMethod("clearMap").invoke(applet);
            }
            applet.repaint();
        }
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyList().iterator();
    }
}
