/*
 * Runs norvozo.PosMainPrint in a child JVM with --NAME value arguments, against a local document
 * server holding the program to download and two documents. The first run prints both documents
 * and exits with 0. A second run, with its own tmp and spool, names a document the server lacks
 * and expects nothing printed. The spool and tmp checks can follow the server stop because the
 * child JVMs have already finished by then.
 */
package norvozo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import common.Outils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import serveur.ServeurDocuments;

class PosMainPrintTest {
	@TempDir
	Path dossier;

	@Test
	void imprimeLesFichiersServisPuisLesSupprime() throws Exception {
		File site = Files.createDirectories(dossier.resolve("site/docs")).toFile().getParentFile();
		File tmp = Files.createDirectories(dossier.resolve("tmp")).toFile();
		File spool = Files.createDirectories(dossier.resolve("spool")).toFile();
		Files.copy(Path.of("stubs/posdav.exe"), site.toPath().resolve("posdav.exe"));
		Files.writeString(site.toPath().resolve("docs/facture.txt"), "facture");
		Files.writeString(site.toPath().resolve("docs/courrier.txt"), "courrier");
		// Port 0 lets the system choose a free port, which is read back from the server address.
		HttpServer serveur = ServeurDocuments.demarrer(0, site, "s1");
		try {
			int code = Outils.lancer(tmp, spool, "norvozo.PosMainPrint", "--URL_SERVEUR_ET_PORT",
					"http://localhost:" + serveur.getAddress().getPort(), "--URL_PROGRAMME", "/posdav.exe", "--NB_FICHIERS", "2",
					"--URL_FICHIER_0", "/docs/facture.txt", "--URL_FICHIER_1", "/docs/courrier.txt", "--TYPE_LANCEMENT_APPL", "1");
			assertEquals(0, code);

			// Un fichier introuvable sur le serveur : rien n'est imprimé.
			File spool2 = Files.createDirectories(dossier.resolve("spool2")).toFile();
			// Its exit code is not checked, only the empty spool: one missing file stops the whole
			// print, including the document that exists.
			Outils.lancer(Files.createDirectories(dossier.resolve("tmp2")).toFile(), spool2, "norvozo.PosMainPrint", "--URL_SERVEUR_ET_PORT",
					"http://localhost:" + serveur.getAddress().getPort(), "--URL_PROGRAMME", "/posdav.exe", "--NB_FICHIERS", "2",
					"--URL_FICHIER_0", "/docs/facture.txt", "--URL_FICHIER_1", "/docs/absent.txt", "--TYPE_LANCEMENT_APPL", "1");
			assertArrayEquals(new String[0], spool2.list());
		} finally {
			serveur.stop(0);
		}
		assertEquals("facture", Files.readString(spool.toPath().resolve("facture.txt")));
		assertEquals("courrier", Files.readString(spool.toPath().resolve("courrier.txt")));
		// Ne reste que le programme téléchargé : les copies et la liste .pow sont supprimées.
		assertArrayEquals(new String[] { "posdav.exe" }, tmp.list());
	}
}
