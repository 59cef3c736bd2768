/*
 * Command-line entry point for a print run. It sets a temp directory that ends with the file
 * separator, then parses the arguments with JSAP in two passes. The first pass reads only
 * NB_FICHIERS, to learn how many URL_FICHIER_i options to declare; the second pass reads the full
 * set. When TYPE_LANCEMENT_APPL is "1", it builds a PosPrintInterface from the parsed options and
 * the temp directory. That constructor downloads, prints and then calls System.exit.
 */
package norvozo;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;

import common.PosDavCommon;

public class PosMainPrint {

  public static final String VERSION = "1.001";  
  /**
   * Used only when the java.io.tmpdir property is null.
   */
  public static final String TEMP_DEFAULT_DIR = "c:\\temp\\";
  public static boolean MODE_DEBUG=false;

  /**
   * After main has set it, this always ends with the platform separator, so a file name can be
   * appended directly.
   */
  static String _tmpDir;
  
  /**
   * Result of the second, full parse; null until that parse has run.
   */
  static JSAPResult options = null;
  
  public static void main(String[] args) {
      /**
      * ----------------------------------------------------------------------
      * RECUPERATION DES PARAMETRES D ENTREES
      * ----------------------------------------------------------------------
      */
      PosDavCommon.trace("PosMainPrint, Version : " + VERSION);
	  
  	
      _tmpDir = System.getProperty("java.io.tmpdir");
      //Gestion du cas ou le repertoire temp n'a pas ete renseigne
      if (_tmpDir == null) {
      	_tmpDir = TEMP_DEFAULT_DIR;
      }
      // For example "/tmp" becomes "/tmp/" on Unix, while "C:\Temp\" is left as it is.
      if (!_tmpDir.endsWith(System.getProperty("file.separator"))) {
      	_tmpDir = _tmpDir + System.getProperty("file.separator");
      }
      
      JSAP jsapParser = new JSAP();
      try {
          // A separate parser is needed because the number of URL_FICHIER_ options to register
          // depends on NB_FICHIERS.
          JSAP countParser = new JSAP();
          /**
          * Récupération du nombre de fichiers attendus pour bien 
          * définir les paramètres URL_FICHIER_ qui suivront...
          */
          countParser.registerParameter(new FlaggedOption( "NB_FICHIERS" ).setLongFlag( "NB_FICHIERS" ).setRequired( true ));
          JSAPResult countOptions = countParser.parse(args);
          // A non-numeric value makes parseInt throw NumberFormatException, which the
          // JSAPException catch below does not handle.
          int nbFichiers = Integer.parseInt(countOptions.getString("NB_FICHIERS"));
  
          
          //La liste des paramètres attendus
          jsapParser.registerParameter(new FlaggedOption( "URL_SERVEUR_ET_PORT" ).setLongFlag( "URL_SERVEUR_ET_PORT" ).setRequired( true ));
          jsapParser.registerParameter(new FlaggedOption( "NOM_PROGRAMME" ).setLongFlag( "NOM_PROGRAMME" ).setRequired( false ));
          jsapParser.registerParameter(new FlaggedOption( "URL_PROGRAMME" ).setLongFlag( "URL_PROGRAMME" ).setRequired( true ));
          // NB_FICHIERS is registered again so the full parse accepts it alongside the other
          // flags.
          jsapParser.registerParameter(new FlaggedOption( "NB_FICHIERS" ).setLongFlag( "NB_FICHIERS" ).setRequired( true ));
          jsapParser.registerParameter(new FlaggedOption( "TYPE_LANCEMENT_APPL" ).setLongFlag( "TYPE_LANCEMENT_APPL" ).setRequired( true ));
          //Definition d'un parametre par fichier
          for (int i = 0; i < nbFichiers ; i++) {
          	// For example, NB_FICHIERS 2 declares URL_FICHIER_0 and URL_FICHIER_1, and both are
          	// required.
          	jsapParser.registerParameter(new FlaggedOption( "URL_FICHIER_" + i ).setLongFlag( "URL_FICHIER_" +i ).setRequired( true ));
          }
          
          options = jsapParser.parse(args);
          
          PosDavCommon.trace("URL_SERVEUR_ET_PORT:" + options.getString("URL_SERVEUR_ET_PORT"));
          
          //Lancement de l'impression si TYPE_LANCEMENT_APPL vaut 1
          if (options.getString("TYPE_LANCEMENT_APPL").equals("1")) {
              // The constructor runs the whole download-and-print sequence and ends the JVM with
              // exit code 0 or 1.
              PosPrintInterface printInt = new PosPrintInterface(options , _tmpDir);

              printInt.pack();
              printInt.setVisible(false);
	      	    
              printInt.setLocation(500, 200);
	      	    
              //Titre de la fenetre
              printInt.setTitle(options.getString("Impression de fichiers"));
          }
      }
      catch (JSAPException e) {
          e.printStackTrace();
      }      
  }
}
