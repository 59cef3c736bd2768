/*
 * Tests two static parts of PosDavCommon. The first is proxy detection, whose result is left in
 * the static fields useProxy, httpProxyHost and httpProxyPort. The second is the upload and
 * download helpers when the file or the server is missing. The proxy test replaces the default
 * ProxySelector and the javaplugin.proxy.config.list property step by step. Both are restored in
 * finally because they are shared by the whole JVM.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PosDavCommonTest {

	@Test
	void leProxyVientDuServiceDuPluginSinonDeLaListeDuPlugin() throws Exception {
		// Saved because setDefault changes the selector for every later connection in the JVM.
		ProxySelector defaut = ProxySelector.getDefault();
		try {
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI uri) {
					// createUnresolved builds the address without any DNS lookup of the host name.
					return List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("mandataire", 3128)));
				}

				public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				}
			});
			PosDavCommon.getProxyInfo(new URL("http://ged.local/"));
			assertTrue(PosDavCommon.useProxy);
			assertEquals("mandataire", PosDavCommon.httpProxyHost);
			assertEquals(3128, PosDavCommon.httpProxyPort);

			// Sans service de proxy, la liste du plug-in est lue, en majuscules.
			ProxySelector.setDefault(null);
			System.setProperty("javaplugin.proxy.config.list", "http=proxy.local:8080");
			PosDavCommon.getProxyInfo(new URL("http://ged.local/"));
			assertEquals("PROXY.LOCAL", PosDavCommon.httpProxyHost);
			assertEquals(8080, PosDavCommon.httpProxyPort);

			// An entry without a scheme is read as host:port, and the DIRECT that follows it does
			// not turn the proxy off.
			System.setProperty("javaplugin.proxy.config.list", "monproxy:3129,DIRECT");
			PosDavCommon.getProxyInfo(new URL("http://ged.local/"));
			assertEquals("MONPROXY", PosDavCommon.httpProxyHost);
			assertEquals(3129, PosDavCommon.httpProxyPort);

			// L'entrée HTTP= est lue même après une autre entrée hôte:port.
			System.setProperty("javaplugin.proxy.config.list", "https=secure:443,http=proxy:80");
			PosDavCommon.getProxyInfo(new URL("http://ged.local/"));
			assertTrue(PosDavCommon.useProxy);
			assertEquals("PROXY", PosDavCommon.httpProxyHost);
			assertEquals(80, PosDavCommon.httpProxyPort);

			// DIRECT alone turns the proxy off, as does a missing property below.
			System.setProperty("javaplugin.proxy.config.list", "DIRECT");
			PosDavCommon.getProxyInfo(new URL("http://ged.local/"));
			assertFalse(PosDavCommon.useProxy);

			System.clearProperty("javaplugin.proxy.config.list");
			PosDavCommon.getProxyInfo(new URL("http://ged.local/"));
			assertFalse(PosDavCommon.useProxy);
		} finally {
			ProxySelector.setDefault(defaut);
			System.clearProperty("javaplugin.proxy.config.list");
		}
	}

	@Test
	void lEnvoiEtLaRecuperationEchouentSansFichierOuSansServeur(@TempDir Path dossier) throws Exception {
		StringBuffer err = new StringBuffer();
		// A missing source file makes the upload return false before any connection is tried,
		// leaving err empty.
		assertFalse(PosDavCommon.putFileWithHttpForm(dossier.resolve("absent.doc").toString(), "1", "2", "3", "absent.doc", null,
				"s1", "http://localhost:1/sauver", false, err));
		assertEquals("", err.toString());

		Path fichier = Files.writeString(dossier.resolve("lettre.doc"), "lettre");
		// The same err buffer is reused; it was empty, so any text now comes from the connection
		// refused on port 1.
		assertFalse(PosDavCommon.putFileWithHttpForm(fichier.toString(), "1", "2", "3", "lettre.doc", null, "s1",
				"http://localhost:1/sauver", false, err));
		assertTrue(err.toString().contains("Connection refused"), err.toString());

		// La récupération échouée est signalée à l'appelant.
		assertThrows(IOException.class, () -> PosDavCommon.getUrlWithUrlConnection("http://localhost:1/lettre.doc", "", "",
				dossier.resolve("copie.doc").toString()));
	}
}
