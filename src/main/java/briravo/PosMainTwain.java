/*
 * Starts the scanning helper in one of two modes chosen by the TYPE_LANCEMENT_APPL flag: the value
 * "1" opens a Swing window, and any other value starts an HTTP server bound to the loopback
 * address. Command-line flags are parsed once with JSAP into the shared static options. Those
 * options and the normalized temp directory are then handed to the window or to the TWAIN access
 * object that the handler builds on first need. The handler reads the request body as key=value
 * pairs and dispatches on the path under /jws-scan. It always answers status 200 with a JSON
 * object whose code_retour is "0", or "1" with msg_erreur filled in.
 */
package briravo;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import common.PosDavCommon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.Base64;

public class PosMainTwain {
	// Version du logiciel
	public static final String VERSION = "1.003";
	/**
	 * Fallback used only when the java.io.tmpdir property is null.
	 */
	public static final String TEMP_DEFAULT_DIR = "c:\\temp\\";
	public final static String DEFAULT_UPLOAD_RETURN = "<RetourPoseidon>(.*)</RetourPoseidon>";
	public final static String DEFAULT_UPLOAD_ERROR = "<ErreurPoseidon>(.*)</ErreurPoseidon>";
	// Message à l'utilisateur lors du démarrage du programme
	public static final String LANCEMENT_EN_COURS = "Lancement du programme en cours";
	// Message demandant de sauvegarder et fermer le fichier avant l'enregistrement.
	public static final String MSG_SAUV_FERMER_FICHIER = "Veuillez sauvegarder et fermer le fichier avant de l'enregistrer dans la base.";
	// Message d'annulation de briravo
	public static final String MSG_ANN_FERMER_FICHIER = "Veuillez fermer le fichier avant d'annuler.";
	// Titre de message d'erreur d'enregistrement
	public static final String TITLE_ERREUR_SAUVEGARDE = "Erreur d'enregistrement du fichier";

	/**
	 * Temp directory shared with the HTTP handler; after main runs it always ends with the
	 * platform separator.
	 */
	static String _tmpDir;
	/**
	 * Parsed flags, read later by the handler and passed to PosTwainAccess; stays null until parse
	 * returns.
	 */
	static JSAPResult options = null;

	public static void main(String[] args) {

		PosDavCommon.trace("PosMainTwain, Version : " + VERSION);

		// Appending a missing separator lets callers concatenate file names directly, e.g. "/tmp"
		// becomes "/tmp/".
		_tmpDir = System.getProperty("java.io.tmpdir");
		if (_tmpDir == null){
			_tmpDir = TEMP_DEFAULT_DIR;
		}
		if (!_tmpDir.endsWith(System.getProperty("file.separator"))) {
			_tmpDir += System.getProperty("file.separator");
		}

		JSAP jsapParser = new JSAP();
		try {
			// Every flag is given in long form, e.g. --LOCAL_HTTP_PORT 8080; only XRESOLUTION,
			// YRESOLUTION, PATH_DOWNLOAD_URL_DLL and COOKIE_SESS_NAME are optional.
			jsapParser.registerParameter(new FlaggedOption("URL_SERVEUR_ET_PORT").setLongFlag("URL_SERVEUR_ET_PORT").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("PATH_URLSAUVER").setLongFlag("PATH_URLSAUVER").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("POS_NUM_DOC").setLongFlag("POS_NUM_DOC").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("POS_NUM_PAGE").setLongFlag("POS_NUM_PAGE").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("POS_NUM_SSPAGE").setLongFlag("POS_NUM_SSPAGE").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("TYPE_PJ").setLongFlag("TYPE_PJ").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("BGCOLOR").setLongFlag("BGCOLOR").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("XRESOLUTION").setLongFlag("XRESOLUTION").setRequired(false));
			jsapParser.registerParameter(new FlaggedOption("YRESOLUTION").setLongFlag("YRESOLUTION").setRequired(false));
			jsapParser.registerParameter(new FlaggedOption("PATH_DOWNLOAD_URL_DLL").setLongFlag("PATH_DOWNLOAD_URL_DLL").setRequired(false));
			jsapParser.registerParameter(new FlaggedOption("PHPSESSID").setLongFlag("PHPSESSID").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("DEBUG").setLongFlag("DEBUG").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("SCANNERS_CHOCOLATE").setLongFlag("SCANNERS_CHOCOLATE").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("TYPE_LANCEMENT_APPL").setLongFlag("TYPE_LANCEMENT_APPL").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("LOCAL_HTTP_PORT").setLongFlag("LOCAL_HTTP_PORT").setRequired(true));
			jsapParser.registerParameter(new FlaggedOption("COOKIE_SESS_NAME").setLongFlag("COOKIE_SESS_NAME").setRequired(false));

			options = jsapParser.parse(args);

			PosDavCommon.trace("URL_SERVEUR_ET_PORT:" + options.getString("URL_SERVEUR_ET_PORT"));
			PosDavCommon.trace("POS_NUM_DOC:" + options.getString("POS_NUM_DOC"));
			PosDavCommon.trace("TYPE_LANCEMENT_APPL:" + options.getString("TYPE_LANCEMENT_APPL"));
			
		} catch (JSAPException e) {
			e.printStackTrace();
		}
		
		// "1" selects the interactive window; every other value, including "0", selects the local
		// HTTP service.
		if (options.getString("TYPE_LANCEMENT_APPL").equals("1")) {
			PosTwainInterface twainInt = new PosTwainInterface(options, _tmpDir);

			twainInt.pack();
			twainInt.setVisible(true);
			twainInt.setLocation(500, 400);
			twainInt.setTitle((ResourceBundle.getBundle("resources/label_fr")).getString("TITRE"));
			twainInt.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		} else {
			try {
				int port = Integer.parseInt(options.getString("LOCAL_HTTP_PORT"));
				// Binding to the loopback address keeps the port reachable only from the same
				// machine; a backlog of 0 lets the system pick its default.
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
				PosDavCommon.trace("Lancement du serveur sur le port : " + port);
				
				// One handler instance serves every path under /jws-scan, so its cached
				// twainAccess survives from one request to the next.
				server.createContext("/jws-scan", new RequestScanHandler());
				// With the default executor, requests run one at a time on the server's own
				// thread, so the lazy setup in getPosTwainAccess is not run concurrently.
				server.setExecutor(null); // creates a default executor
				server.start();
			} catch (IOException e) {
				e.printStackTrace();
				// A bind failure, such as a port already in use, is shown in a dialog and the
				// process exits with status 0.
				JOptionPane.showMessageDialog(null, e.getMessage(), TITLE_ERREUR_SAUVEGARDE, JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
		}
	}

	/**
	 * Traitement des requetes http du scanner.
	 *
	 */
	static class RequestScanHandler implements HttpHandler {
		/**
		 * Built on the first get-sources or scan request, so the DLL download and library setup
		 * happen only when scanning is first needed.
		 */
		PosTwainAccess twainAccess = null;
		
		public PosTwainAccess getPosTwainAccess()
		{
			if (twainAccess == null)
			{
				twainAccess = new PosTwainAccess(options, _tmpDir);
			}
			return twainAccess;
		}
		
		public void handle(HttpExchange t) throws IOException {
			String request = t.getRequestURI().getPath();
			boolean bExit = false;
			
			System.out.println("request:" + request);
			// Parameters come from the request body, not the URL query; e.g. the body
			// "source=Scan%20A" maps source to "Scan%20A", which is decoded later.
			String requestContent = getStream(t.getRequestBody());
			Map<String, String> params = queryToMap(requestContent);

			PosDavCommon.trace("Requête reçue:" + request);
			// Success fields are set first and each branch overwrites them on error, so every
			// response carries both keys.
			JSONObject objretour = new JSONObject();
			objretour.put("code_retour", "0");
			objretour.put("msg_erreur", "");
			if (request.equals("/jws-scan/test"))
			{
				// A missing name parameter yields "Hello null".
				objretour.put("hello", "Hello " + params.get("name"));
			}
			else if (request.equals("/jws-scan/get-sources"))
			{
				try {
					twainAccess = getPosTwainAccess();
					// Each source name is wrapped as {"source": name} inside the liste_source
					// array.
					String[] twainSources = twainAccess.getAvailableSources();
					JSONArray tabObj = new JSONArray();
					for (int i=0; i<twainSources.length; i++)
					{
						JSONObject objSource = new JSONObject();
						objSource.put("source", twainSources[i]);
						tabObj.add(objSource);
					}
					objretour.put("liste_source", tabObj);
				} catch (Exception e) {
					objretour.put("code_retour", "1");
					objretour.put("msg_erreur", e.getMessage());
				}
			}
			else if (request.equals("/jws-scan/scan"))
			{

				// The MIME encoder breaks the Base64 text into lines of 76 characters.
				Base64.Encoder encoder = Base64.getMimeEncoder();
				try {
					String source = URLDecoder.decode(params.get("source"), "ASCII");
					twainAccess = getPosTwainAccess();
					// Only the X resolution is used; the scan is fixed to simplex, no driver UI
					// and pixel type 0, and these values are stored here and applied inside
					// acquire after the source opens.
					twainAccess.setResolution(twainAccess._iXResolution);
					twainAccess.setDuplexEnabled(false);
					twainAccess.setShowUI(false);
					twainAccess.setPixelType(0);

					Vector<String> listeFichier = twainAccess.acquire(source);
					// Only the first page is returned to the caller; later pages are deleted
					// unread, and an empty list makes elementAt throw, which becomes code_retour
					// "1".
					String tempFilePathName = listeFichier.elementAt(0);
					byte[] filecontent = Files.readAllBytes(Paths.get(tempFilePathName));
					String encodeFileContent = encoder.encodeToString(filecontent);
					objretour.put("file_content", encodeFileContent);
					
					// suppression des fichiers temporaires.
					for (int i=0; i<listeFichier.size(); i++)
					{
						new File(listeFichier.elementAt(i)).delete();
						PosDavCommon.trace("Fichier supprimé : " + listeFichier.elementAt(i));
					}
				} catch (Exception e) {
					objretour.put("code_retour", "1");
					objretour.put("msg_erreur", e.getMessage());
				}
			}
			else {
				// Any other path still gets status 200, with the error carried in the JSON.
				objretour.put("code_retour", "1");
				objretour.put("msg_erreur", "Cette requete n'existe pas.");
			}
			String response = objretour.toString();
			Headers headers = t.getResponseHeaders();
			String origin = t.getRequestHeaders().getFirst("Origin");
			// The Origin is echoed only when PosDavCommon accepts it for the configured server;
			// Vary: Origin stops caches from reusing one origin's answer for another.
			if (PosDavCommon.isOriginServeur(origin, options.getString("URL_SERVEUR_ET_PORT"))) {
				headers.add("Access-Control-Allow-Origin", origin);
				headers.add("Vary", "Origin");
			}
			
			// Content-Length must be the byte count, not the string length, because non-ASCII text
			// takes several bytes in the platform default charset.
			byte[] responseBytes = response.getBytes();
			t.sendResponseHeaders(200, responseBytes.length);
			OutputStream os = t.getResponseBody();
			os.write(responseBytes);
			os.close();
			if( bExit){
				System.exit(0);
			}
		}
	}

	/**
	 * Splits on "&" and then "="; e.g. "a=1&b&c=2=3" gives a→"1", b→"" and c→"2", dropping text
	 * after a second "=". Values are not URL-decoded and a repeated key keeps its last value.
	 */
	public static Map<String, String> queryToMap(String query){
	    Map<String, String> result = new HashMap<String, String>();
	    for (String param : query.split("&")) {
	        String pair[] = param.split("=");
	        if (pair.length>1) {
	            result.put(pair[0], pair[1]);
	        }else{
	            result.put(pair[0], "");
	        }
	    }
	    return result;
	}	
	/**
	 * Convertie un inputstream en string.
	 *
	 * @param is stream d'entrée.
	 * @return string résultant
	 * @throws IOException
	 */
	public static String getStream(InputStream is) throws IOException {
		// Copies the stream in 1024-byte chunks until read returns -1, then decodes the bytes with
		// the platform default charset.
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int length; (length = is.read(buffer)) != -1; ) {
			result.write(buffer, 0, length);
		}
		return result.toString();
	}

}
