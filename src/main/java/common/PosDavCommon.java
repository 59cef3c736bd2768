package common;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import httppostfile.MultiPartFormOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;

/**
 * Static helpers. The proxy settings live in static fields shared by all callers, so the last
 * getProxyInfo call wins.
 */
public class PosDavCommon {
	private final static int DEFAULT_BUFFER_SIZE = 4096;
	
	 public static boolean MODE_DEBUG = true;
	
	// The proxy host and port
    static String httpProxyHost;
    static int httpProxyPort;
    //Par défaut on n'utilise pas de proxy
    static boolean useProxy=false;
  
	/** Recherche et initialise les informations de proxy */
	public static void getProxyInfo(URL webdavUrl) {		
        boolean invokeFailover = false;
        //
        // Try 1.4.X ProxyService detection
        //******************************
        //Check for 1.4.X ProxyService and use it to get proxy info
        //******************************        
        try {
            // A missing class throws ClassNotFoundException, which the catch below turns into the
            // property-based fallback.
            Class.forName("com.sun.java.browser.net.ProxyService");
            ProxyInfo[] pi = ProxyService.getProxyInfo(webdavUrl);                        
            if ((pi == null) || (pi.length == 0)) {
                System.out.println("1.4.X reported NULL proxy (no proxy assumed)");                                
                useProxy = false;
             } else {
                // Only the first proxy entry is used; the others are ignored.
                System.out.println("1.4.X Proxy info geProxy:" + pi[0].getHost() + " get Port:" + pi[0].getPort() + " isSocks:" + pi[0].isSocks() );                
                useProxy = true;
                httpProxyHost = pi[0].getHost();
                httpProxyPort = pi[0].getPort();   
                System.out.println("proxy " + httpProxyHost + " port " + httpProxyPort);
            }            
        } catch (Exception ee) {
           System.out.println("Sun Plugin 1.4.X proxy detection class not found, will try failover detection, e:" + ee);  
           invokeFailover = true;
        }               
        
        if (invokeFailover) {
            //Failover detection for earlier JVM versions.      
            System.out.println("Using failover proxy detection...");
            try {
                String proxyList = System.getProperties().getProperty("javaplugin.proxy.config.list");
                // The list is upper-cased so "HTTP=" matches in any case, which means the stored
                // host name is upper case too.
                if (proxyList != null) proxyList = proxyList.toUpperCase();
                System.out.println("Plugin Proxy Config List Property:" + proxyList);
                //
                // This property is set by the Plugin if either autoDetect enabled
                // or manual config is set with a manual list of proxies.
                //
                // 'DIRECT', without any host:port, means no proxy.
                useProxy = (proxyList != null && proxyList.indexOf(":") > -1);
                if (useProxy) {
                   //
                   // String is : 'DIRECT' or 'PROXY host:1234 [SOCKS] [HTTP=proxy:80]'
                   //
                   int deuxPoints = proxyList.indexOf(":");
                   if (proxyList.indexOf("HTTP=") > -1) {
                       // The host runs from after "HTTP=" up to the next colon. For example,
                       // "HTTPS=SECURE:443,HTTP=PROXY:80" gives host "PROXY" and port 80.
                       deuxPoints = proxyList.indexOf(":", proxyList.indexOf("HTTP="));
                       httpProxyHost = proxyList.substring(proxyList.indexOf("HTTP=") + 5, deuxPoints);                       
                   } else {
                       // Without "HTTP=", the host is everything before the first colon. For
                       // example, "MYPROXY:3128" gives "MYPROXY", and the port ends at the string
                       // length, giving 3128.
                       httpProxyHost = proxyList.substring(0, proxyList.indexOf(":"));
                   }                        
                   int endOfPort = proxyList.indexOf(",", deuxPoints);
                   //
                   // endOfPort could be -1, try length
                   //
                   if (endOfPort < 1) {
                       endOfPort = proxyList.length();
                   }
                   httpProxyPort = Integer.parseInt(proxyList.substring(deuxPoints + 1, endOfPort));
                   System.out.println("proxy " + httpProxyHost + " port " + httpProxyPort);
                }
            } catch (Exception e){
                  useProxy = false;
                  System.out.println("Exception during failover auto proxy detection, autoDetect disabled, e:" + e);
                                }
        }
	}

	// end getProxyInfo()
    
	/**
	 * SHOULD NEVER BE USED
	 * 
	 * @param url
	 * @return toujours null
	 */
	public static String retrieveCookie(URL url) {		
		return null;
						
	}
		
	/** 
	* Permet de récupérer un fichier distant par une URLConnection et de l'enregistrer localement.
	*
	* @param sUrl L'url complete du fichier à récupérer. Exemple: http://localhost:8080/webdav/monfichier.doc 
	* @param userName Non utilisé.
	* @param password Non utilisé.
	* @param fileDest Le chemin du fichier une fois sauvegardé. 
	* @throws IOException si le fichier n'a pas pu être récupéré.
	*/
	public static void getUrlWithUrlConnection(String sUrl, String userName, String password, String fileDest) throws IOException {
		try {
			// The result only fills the static proxy fields. A malformed URL is ignored here,
			// fails again when opened below, and is logged there.
			getProxyInfo(new URL(sUrl));			
		}
		catch(MalformedURLException URLexception) {
			
		}
		trace("Récupération du fichier (getUrlWithUrlConnection ) de : " + sUrl + "vers : " + fileDest ) ;
		File file = new File(fileDest);   
		try {
			URLConnection connection = new URL(sUrl).openConnection();
			// Skips caches so every call downloads the current server copy.
			connection.setUseCaches(false);
			// An existing file at fileDest is overwritten once the server has answered.
			try (InputStream in  = connection.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
				copy(in,fos);
			}
		}
		catch(IOException ioe) {
			// Errors are logged, then rethrown so the caller does not use a missing or partial file.
			System.out.println("Fatal Error: " + ioe.getMessage());
			ioe.printStackTrace(System.out);
			throw ioe;
		}

	}
	
	//SHOULD NEVER BE USED
	/**
	 * @return String [] toujours vide
	 */
	public static String [] getCookies() {
		return new String[0];
	}
	
	/**
	 * Obtient les cookies de session
	 * SHOULD NEVER BE USED
	 * @return Cookie [] tabCookies
	 */
	public static Cookie [] getTabCookies() {
		    trace("début récupération des cookies.");
	        // getCookies always returns an empty array, so this method returns an empty array.
	        String [] tabStrCookies = getCookies();
	        Cookie tabCookies[] = new Cookie [tabStrCookies.length];
	        for (int i =0; i< tabStrCookies.length;i++) {
	        	// name=value
	        	String [] tabNameValue = tabStrCookies[i].split("=");
	        	trace("cookie complet : " + tabStrCookies[i] );		 
	        	//Vérifier que le tableau est bien de deux elements:
	        	if ( tabNameValue.length == 2) {
	        		//Domaine et chemin fixes : localhost /
	        		tabCookies[i]=new Cookie("localhost",tabNameValue[0],tabNameValue[1],"/",null,false);
	        		trace("cookie name : " + tabNameValue[0] + ", cookie value : " + tabNameValue[1]);		 
	        	}
	        }
	        trace("Fin récupération des cookies.");
	        return tabCookies;    		
	}
	

	/**
     * Permet d'envoyer un fichier via un formulaire http
     * @param fileSrc chemin du fichier à envoyer.
     * @param urlSavePath envoyer le fichier vers l'url urlSavePath.
     * @param err reçoit le message d'erreur éventuel.
     * @return true si l'enregistrement a effectué avec succes.
     */
    public static boolean putFileWithHttpForm(String fileSrc,  String szNumDoc, String szNumPage, String szNumSsPage, String szNomFichier, String szCookieSessName, String szPhpSessId, String urlSavePath, boolean bSign, StringBuffer err) {    	
    	boolean bRetour = false;
    	trace("Enregistrement du fichier par la méthode putFileWithHttpForm");
        try {
        	File file = new File(fileSrc);        	
        	if ( file.exists() ) {
        		//Upload file  
        		URL url = new URL(urlSavePath);             		 		
        		String boundary = MultiPartFormOutputStream.createBoundary();                		
        		URLConnection urlConn = MultiPartFormOutputStream.createConnection(url);
        		                  		
        		urlConn.setRequestProperty( "Accept", "*/*" );
        		urlConn.setRequestProperty( "Content-Type", MultiPartFormOutputStream.getContentType(boundary) );        		
        		urlConn.setRequestProperty( "Connection", "Keep-Alive" );                    		
        		urlConn.setRequestProperty( "Cache-Control", "no-cache" );                    		
        		// The cookie name defaults to PHPSESSID when null. The session id is also sent as
        		// a form field below.
        		urlConn.setRequestProperty("Cookie",(szCookieSessName==null? "PHPSESSID" : szCookieSessName) + "=" + szPhpSessId);
        		MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);

        			//Passage des parametres supplementaires.
    				out.writeField("POS_NUM_DOC",szNumDoc);
    				out.writeField("POS_NUM_PAGE",szNumPage);
    				out.writeField("POS_NUM_SSPAGE",szNumSsPage);
    				out.writeField("PHPSESSID",szPhpSessId);
    				out.writeField("POS_NOMFICHIER",szNomFichier);
    				out.writeField("MODE_SIGNATURE",(bSign ? 1 : 0 ));
    				out.writeFile("POS_FICHIER","text/plain", new File(fileSrc));
        		out.close();

        		//Lecture de la reponse du serveur php
        		BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        		String line = "";
        		String texte = "";
        		// Lines are joined with no separator, so a tag split over several lines still
        		// matches the patterns below.
        		while ( (line = in.readLine()) != null ) {
        			trace(line);
        			texte+=line;
        		}        		
        		// (.*) is greedy: with two tag pairs, the group spans from the first opening tag
        		// to the last closing one. Success only when it is exactly "1".
        		Pattern patternRetour = Pattern.compile("<RetourPoseidon>(.*)</RetourPoseidon>");
        		Matcher matcherRetour = patternRetour.matcher(texte);
        		if (matcherRetour.find() && matcherRetour.groupCount() > 0  && matcherRetour.group(1).equals("1")) { 
        			bRetour=true;
        		} else {
        			//Recuperation de l'erreur.
        			Pattern patternError = Pattern.compile("<ErreurPoseidon>(.*)</ErreurPoseidon>");
        			Matcher matcherErreur = patternError.matcher(texte);
        			// When no error tag is present, err stays unchanged and false is returned.
        			if (matcherErreur.find() && matcherErreur.groupCount() > 0 ) 
        				err.append(matcherErreur.group(1));        			
        		}
        		in.close();
        		
        	} else {
        		// A missing source file returns false and leaves err empty.
        		System.err.println("Warning: File not exists");	
        	}
       
          
        }
        catch (Exception e) {
        	// getMessage may be null, in which case "null" is appended.
        	err.append(e.getMessage());
            handleException(e);         
        }
        return bRetour;
    }
	    

	
    
	 /**
     * Traite les erreurs.
     * @param ex L'exception à traiter.
     */
    private static void handleException(Exception ex) {
        System.err.println("Classe de l'exception : " + ex.getClass());
        if (ex instanceof HttpException) {
            if (((HttpException)ex).getReasonCode() == HttpStatus.SC_METHOD_NOT_ALLOWED) {
                System.out.println("Warning: Not WebDAV-enabled?");
            } else if (((HttpException)ex).getReasonCode() == HttpStatus.SC_UNAUTHORIZED) {
                System.out.println("Warning: Unauthorized");
            } else {
                System.out.println("Warning: " + ((HttpException)ex).getReasonCode() + "-" + ex.getMessage());
            }
        } else if (ex instanceof IOException) {
            System.out.println("Error: " + ex.getMessage());
            ex.printStackTrace(System.out);
        } else {
            System.out.println("Fatal Error: " + ex.getMessage());
            ex.printStackTrace(System.out);
        }
    }
    
	/**
	 * Indique si une requête vient de la page du serveur : même protocole, hôte et port.
	 * @param origin l'en-tête Origin de la requête, éventuellement null.
	 * @param urlServeur URL_SERVEUR_ET_PORT.
	 */
	public static boolean isOriginServeur(String origin, String urlServeur) {
		if (origin == null || urlServeur == null) {
			return false;
		}
		try {
			URL o = new URL(origin);
			URL s = new URL(urlServeur);
			int po = o.getPort() != -1 ? o.getPort() : o.getDefaultPort();
			int ps = s.getPort() != -1 ? s.getPort() : s.getDefaultPort();
			return o.getProtocol().equalsIgnoreCase(s.getProtocol())
					&& o.getHost().equalsIgnoreCase(s.getHost()) && po == ps;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	public static void trace(String msg) {        
        // Only prints when this class's own MODE_DEBUG is set. It defaults to true and is separate
        // from PosPrintApplet.MODE_DEBUG.
        if (MODE_DEBUG) 
        	 System.out.println(msg);
    }
	
	/**
     * Get the contents of an <code>InputStream</code> as a <code>byte[]</code>.
     * <p>
     * This method buffers the input internally, so there is no need to use a 
     * <code>BufferedInputStream</code>.
     * @param input  the <code>InputStream</code> to read from
     * @return the requested byte array
     * @throws NullPointerException if the input is null
     * @throws IOException if an I/O error occurs
     */
	public static byte[] toByteArray(InputStream input) throws IOException {
		// The whole stream is held in memory.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		return output.toByteArray();
	}
	/**
     * Copy bytes from an <code>InputStream</code> to an <code>OutputStream</code>.
     * <p>
     * This method buffers the input internally, so there is no need to use a 
     * <code>BufferedInputStream</code>.
     * @param input  the <code>InputStream</code> to read from
     * @param output  the <code>OutputStream</code> to write to
     * @return the number of bytes copied
     * @throws NullPointerException if the input or output is null
     * @throws IOException if an I/O error occurs
     */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long count = 0;
		int n = 0;
		// Only -1 ends the loop. The count is a long, so streams larger than 2 GB are counted
		// correctly.
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

}
