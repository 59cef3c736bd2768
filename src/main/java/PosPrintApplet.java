import java.io.IOException;

import javax.swing.JApplet;

import norvozo.PosPrintInterface;

/**
 * <p>Applet d'impression : lit dans ses paramètres le programme et la liste des fichiers à imprimer.</p>
 * <p>La classe PosDavCommon contient les méthodes communes.</p>
 */
public class PosPrintApplet extends JApplet {

	/**
	 * Numéro de version.
	 */
	public static final String VERSION = "2.002";

	public static final String TEMP_DEFAULT_DIR  = "c:\\temp\\";

	public static final String NOM_PROGRAMME = "posdav"; 
	
	public static String WIN98 = "Windows 98";
	
    public static boolean MODE_DEBUG = false;
    
    /** Le nombre de fichiers à imprimer */
    int iNbFichiers = 0;
    String [] _tabListeFichiers;
    boolean bErreur = false;
    String _tmpDir;
    String _szUrlProgramme;
    String _szNomProgramme;
    String tmp;
    String _szUrlServeurEtPort;
    
    boolean _useSunHttpMethod = false;
    
	/**
	 * Initialise l'applet à partir de ses paramètres.
	 */
	public void init() {
		trace("PosPrint, Version : " + VERSION);
		
		System.out.println("Nom du système : " + System.getProperty("os.name"));
		System.out.println("Version du système : " + System.getProperty("os.version"));
		
		// Permet de construire la base de l'url
		_szUrlServeurEtPort =  getCodeBase().getProtocol() + "://" + getCodeBase().getHost()+(getCodeBase().getPort()!= -1 && getCodeBase().getPort()!=80 ? ":"+getCodeBase().getPort() : "");
		
		//Le nom du programme (sans extension)
		tmp = getParameter("NOM_PROGRAMME");
		if ( tmp== null ) _szNomProgramme=NOM_PROGRAMME;
		else _szNomProgramme=tmp;
		System.out.println("Nom du programme : " + _szNomProgramme);

		
		//L'URL du programme
		tmp = getParameter("URL_PROGRAMME");
		if ( tmp != null ) _szUrlProgramme = _szUrlServeurEtPort + tmp;
		else { bErreur = true; trace("Le paramètre URL_PROGRAMME est absent"); }
		
		//les fichiers à récupérer
		tmp = getParameter("NB_FICHIERS");
		// A non-numeric value throws NumberFormatException and aborts init; zero or a negative
		// count falls into the error branch below.
		if ( tmp != null ) iNbFichiers =  Integer.parseInt(tmp) ;
		trace("Nombre de fichiers à imprimer : " + iNbFichiers);
		if(iNbFichiers > 0) {
			String szParamPrefixName = "URL_FICHIER_";
			_tabListeFichiers = new String[iNbFichiers];
			// Reads URL_FICHIER_0 to URL_FICHIER_{n-1}. The first missing one stops the loop, so
			// later slots stay null.
			for(int i = 0; i < iNbFichiers; i++) {
				tmp = getParameter(szParamPrefixName + i);
				if ( tmp == null ){
					trace("Le paramètre " + szParamPrefixName  +i + "est absent");
					bErreur = true;
					break;	
				}
				_tabListeFichiers[i] = _szUrlServeurEtPort + tmp;
			}
		} else {bErreur = true; trace("Le paramètre NB_FICHIERS est absent ou égal à 0"); }
		

		// DEBUG and the temp directory are only read when every required parameter was found.
		if ( ! bErreur) {
			 tmp = getParameter("DEBUG");
			 // Sets a static flag that is shared by every instance of the class and is never reset
			 // to false.
			 if ( tmp != null && (tmp.equals("OUI") || tmp.equals("1"))) MODE_DEBUG =true;
	         _tmpDir = System.getProperty("java.io.tmpdir");
	        
	         if ( _tmpDir == null ) _tmpDir = TEMP_DEFAULT_DIR;
	         
	          trace("Répertoire temporaire utilisé : " + _tmpDir);
		} else {
			//Arréter l'applet:
			stop();
		}
  		// Read even after an error. It accepts OUI, O or 1, while DEBUG accepts only OUI or 1.
  		tmp = getParameter("USE_SUN_HTTP_METHOD");
  		
		if ( tmp != null && (tmp.equals("OUI") || tmp.equals("O") || tmp.equals("1") )) _useSunHttpMethod = true;
	}
	/**
	 * Démarre l'applet : récupère les fichiers et le programme d'impression dans le répertoire
	 * temporaire, lance l'impression sur la liste .pow, attend sa fin puis supprime les fichiers.
	 * Si une récupération échoue, rien n'est imprimé et les fichiers sont supprimés.
	 * Ne fait rien si init() a trouvé une erreur.
	 */
	public void start() {
		if (bErreur) {
			return;
		}
		try {
			PosPrintInterface.imprimer(_tabListeFichiers, _tmpDir, _szNomProgramme, _szUrlProgramme);
		} catch (IOException ioe) {
			trace(ioe.getMessage());
		} catch (InterruptedException ie) {
			trace(ie.getMessage());
		}
	}

	/**
	 * Arrête l'applet.
	 */
	public void stop() {
	}

	/**
	 * Détruit l'applet.
	 */
	public void destroy() {
	}

	public void trace(String msg) {
		 System.out.println(msg);
	}

}
