/*
 * Stand-in for a browser's Java plug-in, the host of PosPrintApplet, which can't be had. Arguments:
 * the code base URL, then the applet tag's parameters as NAME=VALUE. It gives the applet an
 * AppletStub with them, then calls init() and start().
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PluginNavigateur {
	public static void main(String[] args) throws Exception {
		URL codeBase = new URL(args[0]);
		Map<String, String> parametres = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			parametres.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		PosPrintApplet applet = new PosPrintApplet();
		applet.setStub(new AppletStub() {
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
				return parametres.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.start();
	}
}
