/*
 * Runs a small local helper configured by command-line options: main parses them once into shared
 * static state, then either opens a save window or starts an HTTP server bound to the loopback
 * address. The server's handler takes form-encoded request bodies. It writes a Base64 file it is
 * sent into the temporary directory and starts a thread on that path. Later it reads that file
 * back or deletes it, and it ends the JVM after replying to a successful save or cancel. The
 * handler and the path helper rely on main having set _tmpDir and options first.
 */
package sytezo;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import common.PosDavCommon;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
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

import javax.swing.JOptionPane;

import org.json.simple.JSONObject;

import java.util.Base64;

public class PosMainSyteZo
{
	//
	// ---- GLOBALS VARS INTEGRATION JNLP ------------------------------
	//
 	public final static String VERSION = "1.005";

	// ---------------------------------------		
	public final static String TEMP_DEFAULT_DIR =  "c:\\temp\\";
       
	/**
	 * Regular expressions whose single group captures the text between an opening and closing tag.
	 */
	public final static String DEFAULT_UPLOAD_RETURN = "<RetourPoseidon>(.*)</RetourPoseidon>";
	public final static String DEFAULT_UPLOAD_ERROR  = "<ErreurPoseidon>(.*)</ErreurPoseidon>";		

	/**
	 * Dialog title shown when the local HTTP server cannot be created.
	 */
	public final static String TITLE_ERREUR_SAUVEGARDE = "Erreur d'enregistrement du fichier";


////////////////////////////////////////////////////////////////	
	static String _tmpDir; 
	/**
	 * Parsed command line, written once by main and read afterwards by the request handler for the
	 * server URL.
	 */
	static JSAPResult options = null;
// ---------------------------------------	
	
	public static void main(String[] args)
	{
		PosDavCommon.trace("PosMainSyteZo, Version : " + VERSION);
							
	          // The JVM normally defines java.io.tmpdir; the fixed directory is only a fallback
	          // when it does not.
	          _tmpDir = System.getProperty("java.io.tmpdir");
	          
	        if (_tmpDir == null){ _tmpDir=TEMP_DEFAULT_DIR; }
	          
	          // Guarantees a trailing separator, e.g. "/tmp" becomes "/tmp/", so tempFilePath can
	          // append a bare file name.
	          if(!(_tmpDir.endsWith(System.getProperty("file.separator")))){_tmpDir += System.getProperty("file.separator");}
	          
			  JSAP jsapParser = new JSAP();
			  try {
				  // Each option is a long flag given as "--NAME value" and read back by the same
				  // name through options.getString.
				  FlaggedOption fo_URL_SERVEUR_ET_PORT = new FlaggedOption("URL_SERVEUR_ET_PORT").setLongFlag("URL_SERVEUR_ET_PORT").setRequired(true);
			      jsapParser.registerParameter(fo_URL_SERVEUR_ET_PORT);
				  
				  FlaggedOption fo_PATHNAME = new FlaggedOption("PATHNAME").setLongFlag("PATHNAME").setRequired(true);
			      jsapParser.registerParameter(fo_PATHNAME);
			      
				  FlaggedOption fo_PATHSAUVER = new FlaggedOption("PATHSAUVER").setLongFlag("PATHSAUVER").setRequired(true);
			      jsapParser.registerParameter(fo_PATHSAUVER);

				  FlaggedOption fo_PATHANNULER = new FlaggedOption("PATHANNULER").setLongFlag("PATHANNULER").setRequired(true);
			      jsapParser.registerParameter(fo_PATHANNULER);			      
			      
				  FlaggedOption fo_POS_NUM_DOC = new FlaggedOption("POS_NUM_DOC").setLongFlag("POS_NUM_DOC").setRequired(true);
			      jsapParser.registerParameter(fo_POS_NUM_DOC);
			      
				  FlaggedOption fo_POS_NUM_PAGE = new FlaggedOption("POS_NUM_PAGE").setLongFlag("POS_NUM_PAGE").setRequired(true);
			      jsapParser.registerParameter(fo_POS_NUM_PAGE);

				  FlaggedOption fo_POS_NUM_SSPAGE = new FlaggedOption("POS_NUM_SSPAGE").setLongFlag("POS_NUM_SSPAGE").setRequired(true);
			      jsapParser.registerParameter(fo_POS_NUM_SSPAGE);
			      
				  FlaggedOption fo_PHPSESSID = new FlaggedOption("PHPSESSID").setLongFlag("PHPSESSID").setRequired(true);
			      jsapParser.registerParameter(fo_PHPSESSID);
			    //parametre DEBUG : pour debugguer dans les differentes fontions																																																			
				  FlaggedOption fo_DEBUG = new FlaggedOption("DEBUG").setLongFlag("DEBUG").setRequired(true);
				  jsapParser.registerParameter(fo_DEBUG);																
			      
				  FlaggedOption fo_PATHSAUVER_FICHIER_POST = new FlaggedOption("PATHSAUVER_FICHIER_POST").setLongFlag("PATHSAUVER_FICHIER_POST").setRequired(true);
			      jsapParser.registerParameter(fo_PATHSAUVER_FICHIER_POST);
			      
			      FlaggedOption fo_TYPE_LANCEMENT_APPL = new FlaggedOption("TYPE_LANCEMENT_APPL").setLongFlag("TYPE_LANCEMENT_APPL").setRequired(true);
			      jsapParser.registerParameter(fo_TYPE_LANCEMENT_APPL);

				  FlaggedOption fo_LOCAL_HTTP_PORT = new FlaggedOption("LOCAL_HTTP_PORT").setLongFlag("LOCAL_HTTP_PORT").setRequired(true);
				  jsapParser.registerParameter(fo_LOCAL_HTTP_PORT);		
				  
					//Pour acceder au libelés de la applet
				  FlaggedOption fo_LIBELLE_TITRE_PAGE = new FlaggedOption("LIBELLE_TITRE_PAGE").setLongFlag("LIBELLE_TITRE_PAGE").setRequired(false);
				  jsapParser.registerParameter(fo_LIBELLE_TITRE_PAGE);		      
					//Pour acceder au libelés de la applet
				  FlaggedOption fo_LIBELLE_MESSAGE_1 = new FlaggedOption("LIBELLE_MESSAGE_1").setLongFlag("LIBELLE_MESSAGE_1").setRequired(false);
				  jsapParser.registerParameter(fo_LIBELLE_MESSAGE_1);	
					//Pour acceder au libelés de la applet
				  FlaggedOption fo_LIBELLE_MESSAGE_2 = new FlaggedOption("LIBELLE_MESSAGE_2").setLongFlag("LIBELLE_MESSAGE_2").setRequired(false);
				  jsapParser.registerParameter(fo_LIBELLE_MESSAGE_2);	
					//Nom du fichier d'origine
				  FlaggedOption fo_POS_NOM_FICHIER_ORIG = new FlaggedOption("POS_NOM_FICHIER_ORIG").setLongFlag("POS_NOM_FICHIER_ORIG").setRequired(false);
				  jsapParser.registerParameter(fo_POS_NOM_FICHIER_ORIG);	
					//Icone du fichier
				  FlaggedOption fo_ICONE_FICHIER = new FlaggedOption("ICONE_FICHIER").setLongFlag("ICONE_FICHIER").setRequired(false);
				  jsapParser.registerParameter(fo_ICONE_FICHIER);	
				  
					//mode de signature
				  FlaggedOption fo_MODE_SIGNATURE = new FlaggedOption("MODE_SIGNATURE").setLongFlag("MODE_SIGNATURE").setRequired(false);
				  jsapParser.registerParameter(fo_MODE_SIGNATURE);						  
				  
			    //final Timestamp url 
			    FlaggedOption fo_TIMESTAMP_URL = new FlaggedOption("TIMESTAMP_URL").setLongFlag("TIMESTAMP_URL").setRequired(false);
			    jsapParser.registerParameter(fo_TIMESTAMP_URL);
			    
			    //MODE new ou edit
			   FlaggedOption fo_MODE = new FlaggedOption("MODE").setLongFlag("MODE").setRequired(false);
			    jsapParser.registerParameter(fo_MODE);
			    
				 //Pour le nom du cookie session GED
			   FlaggedOption fo_COOKIE_SESS_NAME = new FlaggedOption("COOKIE_SESS_NAME").setLongFlag("COOKIE_SESS_NAME").setRequired(false);
			   jsapParser.registerParameter(fo_COOKIE_SESS_NAME);	     
			    
				    FlaggedOption fo_LANG = new FlaggedOption("LANG").setLongFlag("LANG").setRequired(false);
				    jsapParser.registerParameter(fo_LANG);	
				    
			   FlaggedOption fo_PARAM_LIB_SAUVER = new FlaggedOption("PARAM_LIB_SAUVER").setLongFlag("PARAM_LIB_SAUVER").setRequired(false);
				    jsapParser.registerParameter(fo_PARAM_LIB_SAUVER);	
					
			   FlaggedOption fo_PARAM_LIB_ANNULER = new FlaggedOption("PARAM_LIB_ANNULER").setLongFlag("PARAM_LIB_ANNULER").setRequired(false);
				    jsapParser.registerParameter(fo_PARAM_LIB_ANNULER);	
					
			   FlaggedOption fo_PARAM_LIB_FERMER = new FlaggedOption("PARAM_LIB_FERMER").setLongFlag("PARAM_LIB_FERMER").setRequired(false);
				    jsapParser.registerParameter(fo_PARAM_LIB_FERMER);	
					
			   FlaggedOption fo_POS_NUM_PAGE_DANS_PDF = new FlaggedOption("POS_NUM_PAGE_DANS_PDF").setLongFlag("POS_NUM_PAGE_DANS_PDF").setRequired(false);
				    jsapParser.registerParameter(fo_POS_NUM_PAGE_DANS_PDF);	
					
			   FlaggedOption fo_PARAM_MSG_SAUV_FERMER_FICHIER = new FlaggedOption("PARAM_MSG_SAUV_FERMER_FICHIER").setLongFlag("PARAM_MSG_SAUV_FERMER_FICHIER").setRequired(false);
				    jsapParser.registerParameter(fo_PARAM_MSG_SAUV_FERMER_FICHIER);	
					
			   FlaggedOption fo_PARAM_MSG_ANN_FERMER_FICHIER = new FlaggedOption("PARAM_MSG_ANN_FERMER_FICHIER").setLongFlag("PARAM_MSG_ANN_FERMER_FICHIER").setRequired(false);
				    jsapParser.registerParameter(fo_PARAM_MSG_ANN_FERMER_FICHIER);	
					
			   FlaggedOption fo_PARAM_TITLE_ERREUR_SAUVEGARDE = new FlaggedOption("PARAM_TITLE_ERREUR_SAUVEGARDE").setLongFlag("PARAM_TITLE_ERREUR_SAUVEGARDE").setRequired(false);
				    jsapParser.registerParameter(fo_PARAM_TITLE_ERREUR_SAUVEGARDE);	
					
			   FlaggedOption fo_PARAM_MSG_FERMER_CROIX = new FlaggedOption("PARAM_MSG_FERMER_CROIX").setLongFlag("PARAM_MSG_FERMER_CROIX").setRequired(false);
				    jsapParser.registerParameter(fo_PARAM_MSG_FERMER_CROIX);	
			      
			    // Required flags are checked here, so their values can be read without a presence
			    // test below.
			    options = jsapParser.parse(args);		    
			    
			    
			    PosDavCommon.trace("URL_SERVEUR_ET_PORT:" + options.getString("URL_SERVEUR_ET_PORT"));
			    PosDavCommon.trace("PATHNAME:" + options.getString("PATHNAME"));
			    PosDavCommon.trace("PATHSAUVER:" + options.getString("PATHSAUVER"));
			    PosDavCommon.trace("PATHANNULER:" + options.getString("PATHANNULER"));
			    PosDavCommon.trace("POS_NUM_DOC:" + options.getString("POS_NUM_DOC"));
			    PosDavCommon.trace("TYPE_LANCEMENT_APPL:" + options.getString("TYPE_LANCEMENT_APPL"));			    
			    
			    // Set as a JVM system property before either mode starts, so any process launched
			    // later in this JVM sees it.
			    System.setProperty("jdk.lang.Process.allowAmbiguousCommands", "true");
			    
			  } catch (JSAPException e) {
			      e.printStackTrace();
			  }	
			  //Lancement type bouton "Enregistrer ajout d'interface comme pour la layette
			  if(options.getString("TYPE_LANCEMENT_APPL").equals("1")) {
				  	PosSaveInterface saveInt = new PosSaveInterface(options, _tmpDir);
					saveInt.pack();
					saveInt.setVisible(true);
					saveInt.setLocation(500,400);
					saveInt.setResizable(false);
					// The title comes from the optional LIBELLE_TITRE_PAGE flag.
					saveInt.setTitle(options.getString("LIBELLE_TITRE_PAGE"));
			  } 
			  else {
					try
					{
						// A non-numeric LOCAL_HTTP_PORT raises NumberFormatException, which the
						// IOException handler below does not catch.
						int port = Integer.parseInt(options.getString("LOCAL_HTTP_PORT"));
						//Lancement par défaut gestion de l'upload par HttpServer
				        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			            // Every path under this prefix reaches RequestFileHandler, which picks the
			            // action from the rest of the path.
			            server.createContext("/jws-modification-fichier", new RequestFileHandler());
			            server.setExecutor(null); // creates a default executor
			            server.start();
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, e.getMessage(), TITLE_ERREUR_SAUVEGARDE, JOptionPane.ERROR_MESSAGE);
						// Exits because without the server this mode has nothing else to do.
						System.exit(0);
					}
			  }
	}

	// Chemin du fichier temporaire : seul le dernier element du nom est garde pour rester dans le dossier temporaire
	private static String tempFilePath(String fileName) {
		// String.valueOf turns a missing name into "null", and getName keeps only the last
		// element, e.g. "a/b/doc.odt" gives _tmpDir + "doc.odt".
		return _tmpDir + new File(String.valueOf(fileName)).getName();
	}

	//
	// GESTION DE LA RECUPERATION DU FICHIER
	//
	static class RequestFileHandler implements HttpHandler {
        /**
         * Answers every request with a JSON object whose code_retour is "0" on success or "1" with
         * msg_erreur filled; the HTTP status stays 200 in both cases.
         */
        public void handle(HttpExchange exchange) throws IOException {
        	String request = exchange.getRequestURI().getPath();
        	boolean bExit = false;
        	System.out.println("request:" + request);
            // Parameters come from the request body, not the URL query string, and are read fully
            // before routing.
            String requestContent = getStream(exchange.getRequestBody());
        	Map<String, String> params = queryToMap(requestContent);
			JSONObject objretour = new JSONObject();            	
        	objretour.put("code_retour","0");
			objretour.put("msg_erreur", "");
			String origin = exchange.getRequestHeaders().getFirst("Origin");
			// Seule la page du serveur peut appeler le service local
			boolean bOriginServeur = PosDavCommon.isOriginServeur(origin, options.getString("URL_SERVEUR_ET_PORT"));
            if(!bOriginServeur) {
    			objretour.put("code_retour","1");
    			objretour.put("msg_erreur", "Cette origine n'est pas autorisée.");
            } else if(request.equals("/jws-modification-fichier/test")) {            	
    			objretour.put("hello",   "Hello " + params.get("name"));
            } else if(request.equals("/jws-modification-fichier/open-file")) {   
        		Base64.Decoder decoder = Base64.getMimeDecoder(); 	
            	try {
        			// The value is URL-decoded first, then MIME Base64 decoded, a decoder that
        			// also tolerates line breaks inside the data.
        			byte[] decodeFileContent = decoder.decode(URLDecoder.decode(params.get("file_content"), "ASCII"));
            		String tempFilePathName = tempFilePath(params.get("file_name"));        		
        		    // The stream is closed before the thread starts, so the launched path points
        		    // at a complete file.
        		    try (FileOutputStream fos = new FileOutputStream(tempFilePathName)) {
        		    	fos.write(decodeFileContent);
        		    }
        		    // Starting a separate thread lets the handler reply at once instead of waiting
        		    // on whatever runs on the file.
        		    LaunchCmdThread launchThread = new LaunchCmdThread(tempFilePathName, 0);
        		    launchThread.start();
            	} catch (Exception e) {
        			objretour.put("code_retour","1");
        			// Opening an output stream fails with FileNotFoundException when the file
        			// cannot be written, which is reported as the file already being open.
        			objretour.put("msg_erreur", e instanceof FileNotFoundException ? "Le fichier est déjà ouvert." : "Erreur : " + e.getMessage());
            	}            		        			        		            		
            } else if(request.equals("/jws-modification-fichier/cancel-modif-file")) {            	
               	boolean isDeleted = false;
               	String msg="";
            	try {
            		String tempFilePathName = tempFilePath(params.get("file_name"));        		
            		// delete returns false rather than throwing when the file is locked or absent,
            		// and that case is turned into the close-first message.
            		isDeleted = (new File(tempFilePathName)).delete();
            		if(!isDeleted) {
            			msg = "Veuillez fermer le fichier avant d'annuler.";
            		}
            	} catch (Exception e) {
            		isDeleted = false;
            		msg = "Erreur : " + e.getMessage();
            	}
            	if(!isDeleted) {
        			objretour.put("code_retour","1");
        			objretour.put("msg_erreur", msg);
            	} else {
            		// Exit is deferred until after the response is sent so the caller still
            		// receives success.
            		bExit = true;
            	}
            } else if(request.equals("/jws-modification-fichier/enreg-modif-file")) {
            	boolean isDeleted = false;
        		Base64.Encoder encoder = Base64.getMimeEncoder(); 	
        		String msg="";
            	try {
            		String tempFilePathName = tempFilePath(params.get("file_name"));        		
                    // The file is read and encoded before deletion, since afterwards its content
                    // is gone.
                    byte[] filecontent = Files.readAllBytes(Paths.get(tempFilePathName));
                    String encodeFileContent = encoder.encodeToString(filecontent);
            		isDeleted = (new File(tempFilePathName)).delete();
            		// If deletion fails the encoded content is not returned, so the caller never
            		// gets a save while the file is still held open.
            		if(!isDeleted) {
            			msg = "Veuillez fermer le fichier avant d'annuler.";
            		} else {
            			objretour.put("file_content", encodeFileContent);
            		}
            	} catch (Exception e) {
            		isDeleted = false;
            		msg = "Erreur : " + e.getMessage();
            	}
            	if(!isDeleted) {
        			objretour.put("code_retour","1");
        			objretour.put("msg_erreur", msg);
            	} else {
            		bExit = true;
            	}            	
            } else {
    			objretour.put("code_retour","1");
    			objretour.put("msg_erreur", "Cette requete n'existe pas.");            	
            }
            String response = objretour.toString();
            // Uses the platform default charset; the length passed to sendResponseHeaders must be
            // this byte count, not the string length.
            byte[] responseBytes = response.getBytes();
            Headers headers = exchange.getResponseHeaders();
            if (bOriginServeur) {
            	// The accepted origin is echoed back, and Vary tells caches that the response
            	// depends on that header.
            	headers.add("Access-Control-Allow-Origin", origin);
            	headers.add("Vary", "Origin");
            }
            exchange.sendResponseHeaders(200, responseBytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(responseBytes);
            // Closing the body completes the exchange before any System.exit below.
            os.close();
            if(bExit) {
            	System.exit(0); // Exit the JVM
            }
        }
    }    
	/**
	 * Reads line by line and appends the platform separator after every line, including the last,
	 * so "a" becomes "a" plus one separator.
	 */
	private static String readFile(String file) throws IOException {
	    BufferedReader reader = new BufferedReader(new FileReader (file));
	    String         line = null;
	    StringBuilder  stringBuilder = new StringBuilder();
	    String         ls = System.getProperty("line.separator");

	    try {
	        while((line = reader.readLine()) != null) {
	            stringBuilder.append(line);
	            stringBuilder.append(ls);
	        }

	        return stringBuilder.toString();
	    } finally {
	        reader.close();
	    }
	}
    /**
     * Splits on "&" then "=", e.g. "name=Bob&flag" gives {name=Bob, flag=""}; a repeated key keeps
     * its last value, and "a=b=c" keeps only "b" for key "a".
     */
    public static Map<String, String> queryToMap(String query){
        Map<String, String> result = new HashMap<String, String>();
        for (String param : query.split("&")) {
            String pair[] = param.split("=");
            if (pair.length>1) {
                // Values stay URL-encoded here; open-file decodes file_content itself.
                result.put(pair[0], pair[1]);
            }else{
                result.put(pair[0], "");
            }
        }
        return result;
    } 
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then decodes all bytes with the
	 * platform default charset.
	 */
	public static  String getStream( InputStream inputStream) throws IOException{ 
		ByteArrayOutputStream result = new ByteArrayOutputStream(); 
		byte[] buffer = new byte[1024]; 
		int length = 0 ; 
 		while ((length = inputStream.read(buffer)) != -1) { 
 			result.write(buffer, 0, length); 
 		} 
 		return result.toString( ); 
 	} 
}
