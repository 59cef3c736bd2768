/*
 * Drives PosMainTwain inside the test JVM in its two launch modes: the Swing window
 * (TYPE_LANCEMENT_APPL 1) and the local HTTP service (0). Before each test a site serving the dll
 * is started and a scanners folder is set through jtwain.sources; each of its subfolders is listed
 * as a source, one holding two pages and one empty. java.io.tmpdir is pointed into the test
 * folder, and Outils.pieger traps System.exit so the exit code can be read from Outils.sortie.
 * Window tests work dialogs through the Outils helpers, and the service test posts form bodies and
 * reads JSON replies.
 */
package briravo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import common.Outils;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import serveur.ServeurDocuments;

class PosMainTwainTest {
	/**
	 * Two distinct page contents, so each received file can be compared byte for byte with the
	 * page it came from.
	 */
	static final byte[] PAGE_TIFF = { 'I', 'I', 42, 0, 1, 2 };
	static final byte[] PAGE_JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 3, 4 };
	@TempDir
	Path dossier;
	Path site, briravo;
	HttpServer serveur;
	String urlServeur;

	@BeforeEach
	void preparer() throws Exception {
		// getParent of site/dll is the served root, so the dll is published at /dll/jpostwain.dll,
		// the path given in PATH_DOWNLOAD_URL_DLL.
		site = Files.createDirectories(dossier.resolve("site/dll")).getParent();
		Files.writeString(site.resolve("dll/jpostwain.dll"), "JTwain 1.0\n");
		Path scanner = Files.createDirectories(dossier.resolve("scanners/Scanner A"));
		Files.write(scanner.resolve("page1"), PAGE_TIFF);
		Files.write(scanner.resolve("page2"), PAGE_JPEG);
		// An empty source whose name starts with fi-, one of the prefixes listed in
		// SCANNERS_CHOCOLATE.
		Files.createDirectories(dossier.resolve("scanners/fi-7160"));
		// The briravo subfolder is not created here; after each test it must hold only the
		// downloaded dll.
		briravo = Files.createDirectories(dossier.resolve("tmp")).resolve("briravo");
		// Ends with a separator, the same form Outils.lancer uses for the child JVM's tmpdir.
		System.setProperty("java.io.tmpdir", dossier.resolve("tmp") + File.separator);
		System.setProperty("jtwain.sources", dossier.resolve("scanners").toString());
		serveur = ServeurDocuments.demarrer(0, site.toFile(), "s1");
		urlServeur = "http://localhost:" + serveur.getAddress().getPort();
		// From here on, System.exit records its code in Outils.sortie and throws instead of ending
		// the JVM; arreter lifts the trap.
		Outils.pieger();
	}

	@AfterEach
	void arreter() {
		Outils.liberer();
		serveur.stop(0);
	}

	/**
	 * Builds the shared --NAME value command line, with only the launch mode and local HTTP port
	 * varying. DEBUG is on so tests can read the logged form fields. SCANNERS_CHOCOLATE is a
	 * semicolon-separated list of name prefixes.
	 */
	String[] args(String typeLancement, int port) {
		return new String[] { "--URL_SERVEUR_ET_PORT", urlServeur, "--PATH_URLSAUVER", "/numerisation", "--POS_NUM_DOC", "12",
				"--POS_NUM_PAGE", "3", "--POS_NUM_SSPAGE", "0", "--TYPE_PJ", "PJO", "--BGCOLOR", "16777215", "--PHPSESSID", "s1", "--DEBUG",
				"1", "--SCANNERS_CHOCOLATE", "DR-;fi-", "--TYPE_LANCEMENT_APPL", typeLancement, "--LOCAL_HTTP_PORT", String.valueOf(port),
				"--PATH_DOWNLOAD_URL_DLL", "/dll/jpostwain.dll" };
	}

	@Test
	void numeriserEnvoieLesPagesNommeesParLeurTypeEtLesSupprime() throws Exception {
		ByteArrayOutputStream journal = Outils.journal();
		// main runs on the event thread, and invokeAndWait returns only after main does, before
		// the window is searched for.
		SwingUtilities.invokeAndWait(() -> PosMainTwain.main(args("1", 0)));
		JTextField nom = Outils.attendre(() -> Outils.chercher(Arrays.asList(Window.getWindows()), JTextField.class, null));
		// The file-name field is prefilled with piece_jointe_ followed by 3, the POS_NUM_PAGE
		// value.
		assertEquals("piece_jointe_3", nom.getText());
		SwingUtilities.invokeAndWait(() -> nom.setText("releve"));
		Outils.cliquer("Numériser");
		// The source chooser is an input dialog; answering Scanner A scans that folder's two
		// pages.
		Outils.repondre(Outils.dialogue(), "Scanner A");
		// A successful upload ends with exit code 0, caught by the trap.
		assertEquals(0, Outils.attendre(() -> Outils.sortie));

		// Uploads land under recus. The names test0001.tiff and test0002.jpg show the pages are
		// numbered in order, each with an extension matching its content.
		assertArrayEquals(PAGE_TIFF, Files.readAllBytes(site.resolve("recus/test0001.tiff")));
		assertArrayEquals(PAGE_JPEG, Files.readAllBytes(site.resolve("recus/test0002.jpg")));
		// The form fields sent with the upload are read back from the debug log on standard
		// output.
		for (String champ : new String[] { "POS_NUM_DOC=12", "POS_NUM_PAGE=3", "TYPE_PJ=PJO", "POS_NOM_FICHIER=releve" }) {
			assertTrue(journal.toString().contains("champ " + champ), champ);
		}
		// The scanned pages are deleted locally, so only the dll downloaded into briravo remains.
		assertArrayEquals(new String[] { "jpostwain.dll" }, briravo.toFile().list());
	}

	@Test
	void numeriserSansServeurSignaleLEchecDeLEnvoi() throws Exception {
		SwingUtilities.invokeAndWait(() -> PosMainTwain.main(args("1", 0)));
		Outils.cliquer("Numériser");
		JOptionPane choix = Outils.dialogue();
		// The server stops after the chooser opens but before it is answered, so the scan still
		// succeeds and only the upload fails.
		serveur.stop(0);
		Outils.repondre(choix, "Scanner A");
		JOptionPane erreur = Outils.dialogue();
		assertTrue(String.valueOf(erreur.getMessage()).startsWith("Erreur lors de l'envoi des fichiers, "), String.valueOf(erreur.getMessage()));
		Outils.repondre(erreur, null);
		// Even after an upload error, the program exits with 0 once the message is closed.
		assertEquals(0, Outils.attendre(() -> Outils.sortie));
	}

	@Test
	void leServiceListeLesScannersEtRenvoieLaPremierePage() throws Exception {
		ByteArrayOutputStream journal = Outils.journal();
		int port = Outils.portLibre();
		// In mode 0, main starts the local service on the given port and returns, so it is called
		// directly rather than on the event thread.
		PosMainTwain.main(args("0", port));
		String service = "http://127.0.0.1:" + port + "/jws-scan/";

		JSONArray sources = (JSONArray) requete(Outils.poster(service + "get-sources", "", null)).get("liste_source");
		// Sources are listed in folder order, each as an object with a single source key.
		assertEquals("[{\"source\":\"Scanner A\"},{\"source\":\"fi-7160\"}]", sources.toString());

		// Après un scanner « chocolat », un scanner ordinaire reprend la saveur vanille.
		requete(Outils.poster(service + "scan", "source=fi-7160", urlServeur));
		HttpResponse<String> scan = Outils.poster(service + "scan", "source=Scanner+A", urlServeur);
		assertTrue(journal.toString().contains("AVSCAN-SourceName : Scanner A\nAVSCAN-iChooseFlavorVanillaChocolate : 1"), journal.toString());
		JSONObject page = requete(scan);
		// The scan reply carries only the first page, MIME Base64 encoded in file_content.
		assertArrayEquals(PAGE_TIFF, Base64.getMimeDecoder().decode((String) page.get("file_content")));
		// The Origin header equals the server URL, so it is echoed back in
		// Access-Control-Allow-Origin.
		assertEquals(urlServeur, scan.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertArrayEquals(new String[] { "jpostwain.dll" }, briravo.toFile().list());

		// A foreign origin still gets an answer from test, but without the CORS header.
		HttpResponse<String> autre = Outils.poster(service + "test", "name=Paul", "http://localhost:1");
		assertEquals("Hello Paul", requete(autre).get("hello"));
		assertNull(autre.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("1", requete(Outils.poster(service + "numeriser", "", urlServeur)).get("code_retour"));

		// PosMainTwain keeps its parsed options and temp folder in static fields. This lets a new
		// PosTwainAccess be checked against the same SCANNERS_CHOCOLATE prefixes.
		PosTwainAccess acces = new PosTwainAccess(PosMainTwain.options, PosMainTwain._tmpDir);
		assertTrue(acces.isScannerPixelFlavorChocolate("fi-7160"));
		assertFalse(acces.isScannerPixelFlavorChocolate("Scanner A"));
	}

	/**
	 * Parses a reply body as a JSON object; a body that is not an object fails the cast.
	 */
	static JSONObject requete(HttpResponse<String> reponse) {
		return (JSONObject) JSONValue.parse(reponse.body());
	}
}
