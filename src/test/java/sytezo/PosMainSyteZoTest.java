/*
 * Drives PosMainSyteZo inside the test JVM in two modes. The edit window (launch mode 1) saves,
 * signs or cancels a local copy of a served document. The local HTTP service (mode 0) opens,
 * returns and cancels files for the server's page. Each test points java.io.tmpdir at a fresh
 * folder, starts a document server that accepts only session s1, and traps System.exit so the exit
 * code shows in Outils.sortie. Uploads land in the site's recus folder, and debug output is read
 * from standard output.
 */
package sytezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import common.Outils;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import serveur.ServeurDocuments;

class PosMainSyteZoTest {
	@TempDir
	Path dossier;
	Path site, copie;
	HttpServer serveur;

	@BeforeEach
	void preparer() throws Exception {
		site = Files.createDirectories(dossier.resolve("site/docs")).getParent();
		Files.writeString(site.resolve("docs/lettre.txt"), "lettre");
		Path tmp = Files.createDirectories(dossier.resolve("tmp"));
		// Where the downloaded copy is expected: the document's own name directly under tmp.
		copie = tmp.resolve("lettre.txt");
		System.setProperty("java.io.tmpdir", tmp + File.separator);
		// Only session s1 is accepted, which the refused-save test relies on by opening with
		// another session.
		serveur = ServeurDocuments.demarrer(0, site.toFile(), "s1");
		Outils.pieger();
	}

	@AfterEach
	void arreter() {
		Outils.liberer();
		serveur.stop(0);
	}

	/** Lance le programme avec sa fenêtre sur un document servi. */
	void ouvrir(String session, String document, String... autres) throws Exception {
		// Fixed window-mode arguments; the extra ones are appended so a test can add options such
		// as MODE_SIGNATURE.
		List<String> args = new ArrayList<String>(Arrays.asList("--URL_SERVEUR_ET_PORT",
				"http://localhost:" + serveur.getAddress().getPort(), "--PATHNAME", document, "--PATHSAUVER", "/sauver", "--PATHANNULER",
				"/annuler?doc=7", "--POS_NUM_DOC", "7", "--POS_NUM_PAGE", "1", "--POS_NUM_SSPAGE", "0", "--PHPSESSID", session, "--DEBUG",
				"1", "--PATHSAUVER_FICHIER_POST", "/sauver", "--TYPE_LANCEMENT_APPL", "1", "--LOCAL_HTTP_PORT", "0"));
		args.addAll(Arrays.asList(autres));
		// invokeAndWait returns only after main returns on the event thread.
		SwingUtilities.invokeAndWait(() -> PosMainSyteZo.main(args.toArray(new String[0])));
	}

	@Test
	void sauverEnvoieLaCopieModifieeLaSupprimeEtQuitte() throws Exception {
		ouvrir("s1", "/docs/lettre.txt");
		// The copy is changed directly on disk, as an outside editor would, before saving.
		Files.writeString(copie, "lettre modifiée");
		Outils.cliquer("Sauvegarder");
		// A successful save exits with 0; the upload is stored under recus with the same name and
		// the local copy is removed.
		assertEquals(0, Outils.attendre(() -> Outils.sortie));
		assertEquals("lettre modifiée", Files.readString(site.resolve("recus/lettre.txt")));
		assertFalse(Files.exists(copie));
	}

	@Test
	void sauverRefuseGardeLaCopie() throws Exception {
		ouvrir("autre-session", "/docs/lettre.txt");
		// While the copy is locked, the first save stops with the message asking to close the
		// file, and nothing is sent.
		try (RandomAccessFile fichier = new RandomAccessFile(copie.toFile(), "rw"); FileLock verrou = fichier.getChannel().lock()) {
			Outils.cliquer("Sauvegarder");
			JOptionPane pane = Outils.dialogue();
			assertEquals(PosSaveInterface.MSG_SAUV_FERMER_FICHIER, pane.getMessage());
			Outils.repondre(pane, null);
		}
		// With the lock released, the save reaches the server, which refuses the other session;
		// the error text ends with the server's reason.
		Outils.cliquer("Sauvegarder");
		JOptionPane erreur = Outils.dialogue();
		assertTrue(String.valueOf(erreur.getMessage()).endsWith("\nSession invalide"), String.valueOf(erreur.getMessage()));
		assertTrue(String.valueOf(erreur.getMessage()).startsWith("Le fichier " + copie + " n'a pas pu être mis à jour"));
		Outils.repondre(erreur, null);
		// A refused save keeps the copy's content and does not exit.
		assertEquals("lettre", Files.readString(copie));
		assertFalse(Files.exists(site.resolve("recus")));
		assertNull(Outils.sortie);
	}

	@Test
	void signerEnvoieLePdfSigneAvecUnCertificatDuMagasin() throws Exception {
		Path magasin = dossier.resolve("moi.p12");
		// keytool creates a PKCS12 store with one RSA key pair under alias moi. The program finds
		// it through the windows.my.fichier and windows.my.motdepasse properties set below.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				magasin.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "moi", "-keyalg", "RSA", "-dname",
				"CN=Jean Dupont").inheritIO().start().waitFor());
		System.setProperty("windows.my.fichier", magasin.toString());
		System.setProperty("windows.my.motdepasse", "secret");
		// A one-page PDF built with PDFBox is the document to sign.
		try (PDDocument pdf = new PDDocument()) {
			pdf.addPage(new PDPage());
			pdf.save(site.resolve("docs/contrat.pdf").toFile());
		}
		ouvrir("s1", "/docs/contrat.pdf", "--MODE_SIGNATURE", "1");
		// Sans serveur, l'envoi du fichier signé échoue : l'erreur est affichée, la copie reste.
		int port = serveur.getAddress().getPort();
		// The server is stopped once the window is open, so the signed upload fails.
		serveur.stop(0);
		Outils.cliquer("Signer");
		// The first dialog is closed with OK, and the error from the failed upload follows it.
		Outils.repondre(Outils.dialogue(), null);
		JOptionPane erreur = Outils.dialogue();
		assertTrue(String.valueOf(erreur.getMessage()).contains("n'a pas pu être mis à jour"), String.valueOf(erreur.getMessage()));
		Outils.repondre(erreur, null);
		assertNull(Outils.sortie);
		assertTrue(Files.exists(dossier.resolve("tmp/contrat.pdf")));
		// Restarted on the same port so the program's server URL works again. The wait for Signer
		// to be enabled keeps the second click from being lost.
		serveur = ServeurDocuments.demarrer(port, site.toFile(), "s1");
		Outils.attendre(() -> Outils.chercher(Arrays.asList(Window.getWindows()), AbstractButton.class, "Signer").isEnabled());

		Outils.cliquer("Signer");
		JOptionPane pane = Outils.dialogue();
		// The confirmation names the certificate by its alias.
		assertEquals("Le fichier a été signé avec le certificat moi", pane.getMessage());
		Outils.repondre(pane, null);
		assertEquals(0, Outils.attendre(() -> Outils.sortie));

		// The signed file is stored under recus with signe_ before the original name.
		byte[] recu = Files.readAllBytes(site.resolve("recus/signe_contrat.pdf"));
		try (PDDocument pdf = Loader.loadPDF(recu)) {
			PDSignature signature = pdf.getLastSignatureDictionary();
			// Le contenu réservé dans le PDF est complété par des zéros : seule la structure CMS est lue.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(recu)),
					ContentInfo.getInstance(new ASN1InputStream(signature.getContents(recu)).readObject()));
			// Takes the first signer and the certificate matching its identifier. The subject ties
			// it to the generated store, and verify checks the signature over the signed byte
			// ranges.
			SignerInformation signataire = cms.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder certificat = (X509CertificateHolder) cms.getCertificates().getMatches(signataire.getSID()).iterator().next();
			assertEquals("CN=Jean Dupont", certificat.getSubject().toString());
			assertTrue(signataire.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificat)));
		}
		// After a successful signing, the local copy is removed.
		assertFalse(Files.exists(dossier.resolve("tmp/contrat.pdf")));
	}

	@Test
	void unDocumentIntrouvableEstSignaleEtLeProgrammeQuitte() throws Exception {
		// ouvrir runs on its own thread because it waits for main, which shows the error dialog
		// the test thread must answer. The exception from the trapped exit is ignored.
		new Thread(() -> {
			try {
				ouvrir("s1", "/docs/absente.txt");
			} catch (Exception e) {
			}
		}).start();
		JOptionPane erreur = Outils.dialogue();
		assertTrue(String.valueOf(erreur.getMessage()).startsWith("Le fichier http://localhost:" + serveur.getAddress().getPort()
				+ "/docs/absente.txt n'a pas pu être récupéré."), String.valueOf(erreur.getMessage()));
		Outils.repondre(erreur, null);
		assertEquals(0, Outils.attendre(() -> Outils.sortie));
		// No copy is left in tmp for the missing document.
		assertFalse(Files.exists(dossier.resolve("tmp/absente.txt")));
	}

	@Test
	void annulerSupprimeLaCopiePrevientLeServeurEtQuitte() throws Exception {
		// The log is captured to see the cancel request reach the server.
		ByteArrayOutputStream journal = Outils.journal();
		ouvrir("s1", "/docs/lettre.txt");
		// La case de fermeture ne ferme pas : elle affiche un message.
		Window fenetre = Outils.attendre(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof PosSaveInterface && w.isShowing())
				.findFirst().orElse(null));
		// The close event is sent on the event thread, as a click on the title-bar close box would
		// send it.
		SwingUtilities.invokeLater(() -> fenetre.dispatchEvent(new WindowEvent(fenetre, WindowEvent.WINDOW_CLOSING)));
		JOptionPane pane = Outils.dialogue();
		assertEquals(PosSaveInterface.MSG_FERMER_CROIX, pane.getMessage());
		Outils.repondre(pane, null);
		assertNull(Outils.sortie);

		// Cancel deletes the copy, requests PATHANNULER, and exits with 0.
		Outils.cliquer("Annuler");
		assertEquals(0, Outils.attendre(() -> Outils.sortie));
		assertFalse(Files.exists(copie));
		// The log line shows the cancel path was requested with the PHPSESSID cookie of the
		// session.
		assertTrue(journal.toString().contains(" /annuler?doc=7 cookies: PHPSESSID=s1"), journal.toString());
	}

	@Test
	void leServiceLocalOuvreRenvoieEtAnnuleLeFichier() throws Exception {
		int port = Outils.portLibre();
		// Mode 0 starts the local service on a port chosen beforehand, and main returns without
		// opening a window.
		PosMainSyteZo.main(new String[] { "--URL_SERVEUR_ET_PORT", "http://localhost:" + serveur.getAddress().getPort(), "--PATHNAME", "/",
				"--PATHSAUVER", "/", "--PATHANNULER", "/", "--POS_NUM_DOC", "7", "--POS_NUM_PAGE", "1", "--POS_NUM_SSPAGE", "0",
				"--PHPSESSID", "s1", "--DEBUG", "1", "--PATHSAUVER_FICHIER_POST", "/", "--TYPE_LANCEMENT_APPL", "0", "--LOCAL_HTTP_PORT",
				String.valueOf(port) });
		String service = "http://localhost:" + port + "/jws-modification-fichier/";
		// Le service n'écoute que sur la boucle locale et ne répond qu'à la page du serveur.
		InetAddress externe = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> !a.isLoopbackAddress() && a instanceof Inet4Address).findFirst().orElse(null);
		if (externe != null) {
			assertThrows(ConnectException.class, () -> new Socket(externe, port).close());
		}
		// An Origin other than the server's is refused with an error message, no CORS header and
		// no file written.
		HttpResponse<String> autre = Outils.poster(service + "open-file", "file_name=autre.txt&file_content=YQ==", "http://localhost:1");
		assertEquals("Cette origine n'est pas autorisée.", ((JSONObject) JSONValue.parse(autre.body())).get("msg_erreur"));
		assertNull(autre.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertFalse(Files.exists(dossier.resolve("tmp/autre.txt")));
		// file_content is the MIME Base64 of the UTF-8 bytes, then URL-encoded because +, / and =
		// are special in form bodies.
		String contenu = URLEncoder.encode(Base64.getMimeEncoder().encodeToString("note à rendre".getBytes(StandardCharsets.UTF_8)), "ASCII");

		assertEquals("Hello Paul", requete(service + "test", "name=Paul").get("hello"));
		// open-file writes the decoded bytes under tmp with the given name and answers code_retour
		// 0.
		assertEquals("0", requete(service + "open-file", "file_name=note.txt&file_content=" + contenu).get("code_retour"));
		Path note = dossier.resolve("tmp/note.txt");
		assertEquals("note à rendre", Files.readString(note));
		// An unknown action answers code 1 with an error message instead of failing the request.
		JSONObject inconnue = requete(service + "inconnue", "");
		assertEquals("1", inconnue.get("code_retour"));
		assertEquals("Cette requete n'existe pas.", inconnue.get("msg_erreur"));

		// enreg-modif-file returns the file's content as MIME Base64, deletes the file, and makes
		// the program exit with 0.
		JSONObject rendu = requete(service + "enreg-modif-file", "file_name=note.txt");
		assertEquals("note à rendre", new String(Base64.getMimeDecoder().decode((String) rendu.get("file_content")), StandardCharsets.UTF_8));
		assertFalse(Files.exists(note));
		assertEquals(0, Outils.attendre(() -> Outils.sortie));

		// The trap value is reset so the second exit can be seen; the service keeps answering
		// after a trapped exit.
		Outils.sortie = null;
		requete(service + "open-file", "file_name=note.txt&file_content=" + contenu);
		// cancel-modif-file deletes the file without returning it, and also exits with 0.
		assertEquals("0", requete(service + "cancel-modif-file", "file_name=note.txt").get("code_retour"));
		assertFalse(Files.exists(note));
		assertEquals(0, Outils.attendre(() -> Outils.sortie));
	}

	/**
	 * Posts with the server's own URL as Origin and checks that it is echoed in
	 * Access-Control-Allow-Origin.
	 */
	JSONObject requete(String url, String corps) throws Exception {
		String origine = "http://localhost:" + serveur.getAddress().getPort();
		HttpResponse<String> reponse = Outils.poster(url, corps, origine);
		assertEquals(origine, reponse.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		return (JSONObject) JSONValue.parse(reponse.body());
	}
}
