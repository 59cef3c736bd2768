package common;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Outils communs aux tests : sortie piégée, fenêtres, requêtes et JVM fille. */
public class Outils {
	public static volatile Integer sortie;
	private static final PrintStream SORTIE_STANDARD = System.out;
	private static final String TMPDIR = System.getProperty("java.io.tmpdir");

	/** Piège System.exit : le code est noté dans sortie et l'appel lève une SecurityException. */
	@SuppressWarnings("removal")
	public static void pieger() {
		sortie = null;
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) {
			}

			public void checkPermission(java.security.Permission p, Object contexte) {
			}

			public void checkExit(int status) {
				// JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE) vérifie aussi ce droit : seul Runtime.exit est piégé.
				if (!StackWalker.getInstance().walk(pile -> pile.anyMatch(f -> f.getClassName().equals("java.lang.Runtime")))) {
					return;
				}
				sortie = status;
				throw new SecurityException("Sortie piégée : " + status);
			}
		});
	}

	/** Lève le piège, rend la sortie standard et java.io.tmpdir, ferme les fenêtres. */
	@SuppressWarnings("removal")
	public static void liberer() {
		System.setSecurityManager(null);
		System.setOut(SORTIE_STANDARD);
		System.setProperty("java.io.tmpdir", TMPDIR);
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	public static <T> T attendre(Supplier<T> condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			T valeur = condition.get();
			if (valeur != null && !Boolean.FALSE.equals(valeur)) {
				return valeur;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Délai dépassé");
	}

	/** Attend une boîte de dialogue JOptionPane visible. */
	public static JOptionPane dialogue() throws InterruptedException {
		return attendre(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
			return null;
		});
	}

	/** Ferme une boîte de dialogue comme son bouton OK, avec la valeur saisie donnée, et attend sa fermeture. */
	public static void repondre(JOptionPane pane, Object saisie) throws InterruptedException {
		SwingUtilities.invokeLater(() -> {
			if (saisie != null) {
				pane.setInputValue(saisie);
			}
			pane.setValue(JOptionPane.OK_OPTION);
		});
		attendre(() -> !pane.isShowing());
	}

	/** Clique, sans attendre, le bouton de ce texte d'une fenêtre visible. */
	public static void cliquer(String texte) throws InterruptedException {
		AbstractButton bouton = attendre(() -> chercher(Arrays.asList(Window.getWindows()), AbstractButton.class, texte));
		SwingUtilities.invokeLater(bouton::doClick);
	}

	/** Cherche un composant de ce type (et de ce texte, pour un bouton) parmi des fenêtres visibles. */
	public static <T> T chercher(List<? extends java.awt.Component> composants, Class<T> type, String texte) {
		for (java.awt.Component c : composants) {
			if (!c.isShowing()) {
				continue;
			}
			if (type.isInstance(c) && (texte == null || texte.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof java.awt.Container) {
				T trouve = chercher(Arrays.asList(((java.awt.Container) c).getComponents()), type, texte);
				if (trouve != null) {
					return trouve;
				}
			}
		}
		return null;
	}

	/** Copie la sortie standard dans le tampon rendu, en l'affichant toujours. */
	public static ByteArrayOutputStream journal() {
		ByteArrayOutputStream copie = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int debut, int longueur) {
				copie.write(b, debut, longueur);
				SORTIE_STANDARD.write(b, debut, longueur);
			}
		}, true));
		return copie;
	}

	/** Envoie une requête POST, avec l'en-tête Origin s'il est donné. */
	public static HttpResponse<String> poster(String url, String corps, String origine) throws Exception {
		HttpRequest.Builder requete = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(corps));
		if (origine != null) {
			requete.header("Origin", origine);
		}
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(requete.build(),
				HttpResponse.BodyHandlers.ofString());
	}

	public static int portLibre() throws IOException {
		try (ServerSocket libre = new ServerSocket(0)) {
			return libre.getLocalPort();
		}
	}

	/** Lance une classe dans une JVM fille, stubs/ en tête du PATH, et attend sa fin. */
	public static int lancer(File tmp, File spool, String classe, String... args) throws Exception {
		List<String> commande = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.io.tmpdir=" + tmp + File.separator, "-cp", System.getProperty("java.class.path"), classe));
		commande.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(commande).redirectErrorStream(true);
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("POSDAV_SPOOL", spool.getPath());
		Process processus = pb.start();
		processus.getInputStream().transferTo(System.out);
		return processus.waitFor();
	}
}
