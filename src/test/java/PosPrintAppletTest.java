/*
 * Runs the PluginNavigateur class in a child JVM against a local document server, then checks what
 * it printed and what it left in its temporary folder. Before each test a fresh site is built with
 * a program to download and two documents, and ServeurDocuments serves it on a free port.
 * Parameters follow the code base URL as NAME=value pairs. The first test expects both documents
 * in the spool and only the program in tmp. The second shows that without NB_FICHIERS nothing is
 * downloaded.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import common.Outils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import serveur.ServeurDocuments;

class PosPrintAppletTest {
	@TempDir
	Path dossier;
	File tmp, spool;
	HttpServer serveur;
	String codeBase;

	@BeforeEach
	void servir() throws Exception {
		// createDirectories returns site/docs, so getParentFile gives the site root the server
		// publishes, and /docs/devis.txt resolves under it.
		File site = Files.createDirectories(dossier.resolve("site/docs")).toFile().getParentFile();
		tmp = Files.createDirectories(dossier.resolve("tmp")).toFile();
		spool = Files.createDirectories(dossier.resolve("spool")).toFile();
		Files.copy(Path.of("stubs/posdav.exe"), site.toPath().resolve("posdav.exe"));
		Files.writeString(site.toPath().resolve("docs/devis.txt"), "devis");
		Files.writeString(site.toPath().resolve("docs/bon.txt"), "bon");
		// Port 0 lets the system choose a free port, which is read back on the next line; "s1" is
		// the session the server accepts.
		serveur = ServeurDocuments.demarrer(0, site, "s1");
		// The code base ends in /page/, but the files are given as absolute paths such as
		// /posdav.exe, so they must resolve against the host root to be found.
		codeBase = "http://localhost:" + serveur.getAddress().getPort() + "/page/";
	}

	@AfterEach
	void arreter() {
		serveur.stop(0);
	}

	@Test
	void imprimeLesFichiersDeSesParametres() throws Exception {
		assertEquals(0, Outils.lancer(tmp, spool, "PluginNavigateur", codeBase, "URL_PROGRAMME=/posdav.exe", "NB_FICHIERS=2",
				"URL_FICHIER_0=/docs/devis.txt", "URL_FICHIER_1=/docs/bon.txt", "DEBUG=1"));
		assertEquals("devis", Files.readString(spool.toPath().resolve("devis.txt")));
		assertEquals("bon", Files.readString(spool.toPath().resolve("bon.txt")));
		// The downloaded document copies are deleted after printing, so only the program remains
		// in tmp.
		assertArrayEquals(new String[] { "posdav.exe" }, tmp.list());
	}

	@Test
	void sansNbFichiersNeTelechargeRien() throws Exception {
		// URL_FICHIER_0 is given without NB_FICHIERS, so it is ignored: neither the program nor
		// the document is fetched, and the run still exits with 0.
		assertEquals(0, Outils.lancer(tmp, spool, "PluginNavigateur", codeBase, "URL_PROGRAMME=/posdav.exe",
				"URL_FICHIER_0=/docs/devis.txt"));
		assertArrayEquals(new String[0], tmp.list());
		assertArrayEquals(new String[0], spool.list());
	}
}
