/*
 * Stand-in for the outside class httppostfile.MultiPartFormOutputStream, which no registry serves:
 * a small working replacement, written from its callers (PosDavCommon, PosTwainInterface), that
 * writes a multipart/form-data request body.
 */
package httppostfile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes a multipart/form-data body: each field or file part starts with the boundary line, close
 * ends the body with the boundary followed by two dashes, and all header text is written as UTF-8.
 */
public class MultiPartFormOutputStream {
	private static final String FIN_LIGNE = "\r\n";
	private final DataOutputStream out;
	private final String boundary;

	public MultiPartFormOutputStream(OutputStream os, String boundary) {
		this.out = new DataOutputStream(os);
		this.boundary = boundary;
	}

	public static String createBoundary() {
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
	}

	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection urlConn = url.openConnection();
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		urlConn.setUseCaches(false);
		return urlConn;
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	public void writeField(String name, String value) throws IOException {
		ecrire("--" + boundary + FIN_LIGNE + "Content-Disposition: form-data; name=\"" + name + "\"" + FIN_LIGNE + FIN_LIGNE
				+ value + FIN_LIGNE);
	}

	public void writeField(String name, int value) throws IOException {
		writeField(name, Integer.toString(value));
	}

	public void writeFile(String name, String mimeType, File file) throws IOException {
		ecrire("--" + boundary + FIN_LIGNE + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName()
				+ "\"" + FIN_LIGNE + "Content-Type: " + mimeType + FIN_LIGNE + FIN_LIGNE);
		out.write(Files.readAllBytes(file.toPath()));
		ecrire(FIN_LIGNE);
	}

	public void close() throws IOException {
		ecrire("--" + boundary + "--" + FIN_LIGNE);
		out.flush();
		out.close();
	}

	private void ecrire(String texte) throws IOException {
		out.write(texte.getBytes(StandardCharsets.UTF_8));
	}
}
