/*
 * Stand-in for the document-management web server (URL_SERVEUR_ET_PORT), which can't be had.
 * Arguments: port, served folder, session id. A GET answers the file at that path under the folder
 * (404 when none); a multipart/form-data POST stores its file parts in recus/ under the folder and
 * answers the success tag, or the error tag when no cookie holds the session id; any other request
 * is answered 200 with an empty body. Every request is logged on standard output.
 */
package serveur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServeurDocuments implements HttpHandler {
	private static final Pattern NOM = Pattern.compile(" name=\"([^\"]*)\"");
	private static final Pattern NOM_FICHIER = Pattern.compile("filename=\"([^\"]*)\"");
	private final File dossier;
	private final String session;

	public ServeurDocuments(File dossier, String session) {
		this.dossier = dossier;
		this.session = session;
	}

	public static void main(String[] args) throws IOException {
		demarrer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
	}

	public static HttpServer demarrer(int port, File dossier, String session) throws IOException {
		HttpServer serveur = HttpServer.create(new InetSocketAddress(port), 0);
		serveur.createContext("/", new ServeurDocuments(dossier, session));
		serveur.start();
		System.out.println("Serveur de documents sur le port " + serveur.getAddress().getPort() + ", dossier " + dossier);
		return serveur;
	}

	public void handle(HttpExchange echange) throws IOException {
		String cookies = echange.getRequestHeaders().getFirst("Cookie");
		String type = echange.getRequestHeaders().getFirst("Content-Type");
		System.out.println(echange.getRequestMethod() + " " + echange.getRequestURI() + " cookies: " + cookies);
		int code = 200;
		byte[] reponse = new byte[0];
		if (echange.getRequestMethod().equals("GET")) {
			File fichier = new File(dossier, echange.getRequestURI().getPath());
			if (fichier.isFile()) {
				reponse = Files.readAllBytes(fichier.toPath());
			} else {
				code = 404;
			}
		} else if (type != null && type.startsWith("multipart/form-data")) {
			boolean sessionValide = cookies != null
					&& Arrays.stream(cookies.split(";")).anyMatch(c -> c.substring(c.indexOf('=') + 1).trim().equals(session));
			String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String partie : corps.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int finEntetes = partie.indexOf("\r\n\r\n");
				if (finEntetes < 0) {
					continue;
				}
				String entetes = partie.substring(0, finEntetes);
				String contenu = partie.substring(finEntetes + 4, partie.length() - 2);
				Matcher nom = NOM.matcher(entetes);
				Matcher nomFichier = NOM_FICHIER.matcher(entetes);
				String champ = nom.find() ? nom.group(1) : "";
				if (!nomFichier.find()) {
					System.out.println("  champ " + champ + "=" + contenu);
				} else {
					System.out.println("  fichier " + champ + "=" + nomFichier.group(1) + " (" + contenu.length() + " octets)");
					if (sessionValide) {
						File recu = new File(dossier, "recus/" + new File(nomFichier.group(1)).getName());
						recu.getParentFile().mkdirs();
						Files.write(recu.toPath(), contenu.getBytes(StandardCharsets.ISO_8859_1));
					}
				}
			}
			reponse = (sessionValide ? "<RetourPoseidon>1</RetourPoseidon>" : "<ErreurPoseidon>Session invalide</ErreurPoseidon>")
					.getBytes(StandardCharsets.ISO_8859_1);
		}
		echange.sendResponseHeaders(code, reponse.length == 0 ? -1 : reponse.length);
		try (OutputStream os = echange.getResponseBody()) {
			os.write(reponse);
		}
	}
}
