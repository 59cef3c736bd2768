package norvozo;

import com.martiansoftware.jsap.JSAPResult;

import common.PosDavCommon;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JFrame;

public class PosPrintInterface  extends JFrame {

  private static final long serialVersionUID = 1L;
  public static final String TEMP_DEFAULT_DIR = "c:\\temp\\";
    public static String WIN98 = "Windows 98";
  
  public static final String NOM_PROGRAMME ="posdav";
  
  String _szUrlServeurEtPort;
  String _lang = "fr";
  
  /**
   * La liste des parametres 
   */
  JSAPResult options = null;
  
  public String getParameter(String param) {
      return options.getString(param);
  }
  String tmp;
  String _szNomProgramme;
  String _szUrlProgramme;
  
  String _tmpDir;
  
  //Nombre de fichier a recuperer
  int iNbFichiers;
  
  String[] _tabListeFichiers;
  
  //Un parametre manque ou l'impression a echoue
  boolean bErreur = false;
  
  public PosPrintInterface (JSAPResult options, String tmpDir) {
	    this.options = options ;
      
  		/**
  		* ----------------------------------------------------------------------
  		* RECUPERATION DES PARAMETRES D ENTREES
  		* ----------------------------------------------------------------------
  		*/
  		_szUrlServeurEtPort = getParameter("URL_SERVEUR_ET_PORT");
  	  
  		_tmpDir = tmpDir;

  		tmp = getParameter("NOM_PROGRAMME");
  		if (tmp == null) {
  			_szNomProgramme = NOM_PROGRAMME;
  		}
  		else {
  			_szNomProgramme = tmp;
  		}
  		System.out.println("Nom du programme : " + _szNomProgramme);
  		
  		tmp = getParameter("URL_PROGRAMME");
  		if (tmp != null) {
  			_szUrlProgramme = _szUrlServeurEtPort + tmp;
  		}
  		else {
  			bErreur = true;  		
  			PosDavCommon.trace("Le paramètre URL_PROGRAMME est absent");
  		}
  	 
  	  tmp = getParameter("NB_FICHIERS");
  	  if (tmp != null) {
  		  iNbFichiers = Integer.parseInt(tmp);
  	  }
      PosDavCommon.trace("Nombre de fichiers à imprimer : " + iNbFichiers);
  		if (iNbFichiers > 0) {
  			String szParamPrefixName = "URL_FICHIER_";
  			_tabListeFichiers = new String [iNbFichiers];
  			for (int i=0 ; i < iNbFichiers ; i++) {
  				tmp = getParameter(szParamPrefixName +i);
  				if (tmp == null) {
  					PosDavCommon.trace("Le paramètre URL_FICHIER_"+ i + "est absent");
  					bErreur = true;
  					break;
  				}
  				_tabListeFichiers[i] = _szUrlServeurEtPort + tmp;
  			}
  		}
  		else {
  			bErreur = true;
  			PosDavCommon.trace("Le paramètre NB_FICHIERS est absent ou égal à 0");
  		}  	  
  	  
  	  if (!bErreur) exec();
  	  PosDavCommon.trace("Sortie");
  	  System.exit(bErreur ? 1 : 0);  	  
  }

  
  public void exec() {
	  try {
		  imprimer(_tabListeFichiers, _tmpDir, _szNomProgramme, _szUrlProgramme);
		  dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	  }
	  catch (IOException ioe) {
	      PosDavCommon.trace(ioe.getMessage());
		  bErreur = true;
		}	
  	  catch (InterruptedException ie) {
  	      PosDavCommon.trace(ie.getMessage());
		  bErreur = true;
		}	
  }

  /**
   * Récupère les fichiers et le programme d'impression dans tmpDir, lance l'impression sur la
   * liste .pow et attend sa fin. Les fichiers récupérés et la liste sont supprimés, même après
   * une erreur. Sert aussi à l'applet d'impression.
   */
  public static void imprimer(String[] tabListeFichiers, String tmpDir, String nomProgramme, String urlProgramme)
		  throws IOException, InterruptedException {
	  String tempFilePathName = null;
	  //On sauvegarde la liste des fichiers crees localement
	  String[] tabFichiersCrees = new String[tabListeFichiers.length];
	  String urlComplete = tabListeFichiers[0];
	  File fpow = null;
	  PrintWriter pw = null;
	  try {
		  fpow = File.createTempFile("pos", ".pow");
		  
		  FileOutputStream fos = new FileOutputStream(fpow);
		  pw = new PrintWriter(fos);
		  pw.println("IMPRESSION");
		  
		  //On parcourt la liste des fichiers a creer
		 
		  for (int i = 0 ; i < tabListeFichiers.length ; i++) {
				 urlComplete = tabListeFichiers[i];
				 String tempFileName = urlComplete.substring(urlComplete.lastIndexOf('/') + 1, urlComplete.length());
				 
				 tempFilePathName = tmpDir + tempFileName;
				 //Ajout de fichier cree a la liste des fichiers a nettoyer
				 tabFichiersCrees[i] = tempFilePathName;
				 pw.println(tempFilePathName);
				 
				 PosDavCommon.trace("Recuperation du fichier " + urlComplete);
				 PosDavCommon.trace("vers " + tempFilePathName);
				 PosDavCommon.getUrlWithUrlConnection(urlComplete, "", "", tempFilePathName);
		  }
		  pw.println("");
		  PosDavCommon.trace("Recuperation du programme " + nomProgramme);
		  PosDavCommon.getUrlWithUrlConnection(urlProgramme, "", "", tmpDir + nomProgramme + ".exe");
		  
		  pw.flush();
		  pw.close();
		  String cmdLine = "";
		  //Lancement du programme avec le fichier .pow en argument
		  cmdLine = "cmd /c \"";
		  cmdLine = cmdLine + tmpDir;
		  cmdLine = cmdLine + nomProgramme+ ".exe";
		  cmdLine = cmdLine + " ";
		  cmdLine = cmdLine + tmpDir + fpow.getName();
		  cmdLine = cmdLine + "\"";
		  PosDavCommon.trace(cmdLine);
		  Process p = Runtime.getRuntime().exec(cmdLine);
		  
		  //Attente de fin de process
		  PosDavCommon.trace("Attente fin de process...");
  		  p.waitFor();
		  PosDavCommon.trace("Fin du process...");
	  }
	  finally {
		  //On supprime les fichiers recuperes puis le fichier fpow, meme apres une erreur
			  if (pw != null) pw.close();
			  File f1;
			  for (int i = 0 ; i < tabFichiersCrees.length && tabFichiersCrees[i] != null ; i++) {
				  f1 = new File(tabFichiersCrees[i]);
				  f1.delete();
			  }

		  
			  if (fpow != null) fpow.delete();
	  }
  }
  
}
