/*
 * Wraps the JTwain bridge for scanning. The constructor reads its settings from the parsed
 * options, downloads the TWAIN DLL from the server into a "briravo" subfolder of the temp
 * directory, points JTwain at that file and keeps its instance. The setters only store values.
 * acquire opens the named source, pushes those values to the driver and picks the pixel flavor
 * from the SCANNERS_CHOCOLATE list. It then loops while the driver reports another image, renaming
 * each one to a numbered file. Once the source has opened, it is closed in a finally block.
 */
package briravo;

import com.martiansoftware.jsap.JSAPResult;

import common.PosDavCommon;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;

import org.scavino.twain.JTwain;

public class PosTwainAccess{
	public static final char[] INCH_RESOLUTION_UNIT = { 2 };
	// Répertoire temporaire
	public static final String TEMP_DEFAULT_DIR      = "c:\\temp\\";
	/**
	 * Static, so one instance whose DEBUG is "OUI" or "1" turns it on for all instances; nothing
	 * here sets it back to false.
	 */
	public static boolean MODE_DEBUG = false;
	
	// nom de la librairie twain s'executant avec java.
	public static final String DLL_TWAIN_NAME        = "jpostwain.dll";
	
	String _szUrlServeurEtPort;
	String _tempFilePathName;
	String _urlPath;
	String _tmpDir;
	String _uploadUrlDll;
	String tmp;
	String _lang                                    = "fr";
	JTwain jtwainInst;
	/**
	 * Substrings taken from SCANNERS_CHOCOLATE split on ";"; while the array is empty, no source
	 * counts as chocolate.
	 */
	String[] tabScannerChocolate        = new String[0];
	/**
	 * Flavor passed to setPixelFlavor: 0 for chocolate sources, 1 for all others.
	 */
	int iChooseFlavorVanillaChocolate = 1;
	int _iXResolution                               = 200, _iYResolution = 200;
	JSAPResult options        = null;
	/**
	 * Pending scan settings that hold no effect until acquire passes them to the driver.
	 */
	int _resolution;
	int _pixelType;
	boolean _duplexEnabled ;
	boolean _showUI;
	
	
	/**
	 * Returns the raw flag text; an optional flag that was left out comes back as null, which is
	 * why callers check for null.
	 */
	public String getParameter(String param){
		return options.getString(param);
	}
	/**
	 * Constructeur d'acces a l'AV scan.
	 * 
	 * @param options parametres divers
	 * @param tmpDir répertoire temporaire
	 */
	public PosTwainAccess(JSAPResult options, String tmpDir) 
	{
		String szIsDebug = null;

		this.options      = options;
		_tmpDir                    = tmpDir;
		_szUrlServeurEtPort = getParameter("URL_SERVEUR_ET_PORT");
		// E.g. XRESOLUTION "300" gives 300, while absent or "" gives 200; non-numeric text throws
		// NumberFormatException out of the constructor.
		_iXResolution          = Integer.parseInt((getParameter("XRESOLUTION") != null && getParameter("XRESOLUTION").length() != 0?getParameter("XRESOLUTION"):"200"));
		_iYResolution          = Integer.parseInt((getParameter("YRESOLUTION") != null && getParameter("YRESOLUTION").length() != 0?getParameter("YRESOLUTION"):"200"));
		_uploadUrlDll         = _szUrlServeurEtPort + getParameter("PATH_DOWNLOAD_URL_DLL");
		tmp                                = getParameter("LANG");

		if (tmp != null && tmp.length() != 0){
			_lang = tmp;
		}
		szIsDebug = getParameter("DEBUG");
		if (szIsDebug != null && (szIsDebug.equals("OUI") || szIsDebug.equals("1"))){
			MODE_DEBUG = true;
		}
		
		// getTmpDirNum appends directly to this value, so it needs a trailing separator; main
		// supplies one.
		_tmpDir = (tmpDir != null ? tmpDir : System.getProperty("java.io.tmpdir"));
		 if (_tmpDir == null){
			 _tmpDir = TEMP_DEFAULT_DIR;
		 }
		
		tmp = getParameter("SCANNERS_CHOCOLATE");
		if (tmp != null && tmp.length() != 0 ){
			tabScannerChocolate = tmp.split(";");
		}
		
		PosDavCommon.trace("Répertoire temporaire utilisé : " + _tmpDir);
		PosDavCommon.trace("Nom du système : " + System.getProperty("os.name"));
		PosDavCommon.trace("Version du système : " + System.getProperty("os.version"));
		PosDavCommon.trace("Version du système : " + System.getProperty("os.version"));
		
		String tmpDirNum = getTmpDirNum();
		
		// The old copy must be removed because downloadLibraryFromUrl writes only when
		// createNewFile creates a new file; otherwise a stale DLL would be kept.
		if (new File(tmpDirNum + DLL_TWAIN_NAME).exists()){
			new File(tmpDirNum + DLL_TWAIN_NAME).delete();
		}
		this.downloadLibraryFromUrl(_uploadUrlDll, tmpDirNum + DLL_TWAIN_NAME);
		// The library path is set before the instance is obtained, and every later JTwain call
		// goes through jtwainInst.
		JTwain.setLibraryPath(tmpDirNum + DLL_TWAIN_NAME);
		jtwainInst = JTwain.getInstance();
		PosDavCommon.trace("Version de la dll : " + jtwainInst.getVersionDll());
	}

	
	/**
	 * Creates a single missing folder level with mkdir and returns the path with a trailing
	 * separator; it is called before each use, so a deleted folder is recreated.
	 */
	public String getTmpDirNum(){
		
		String tmpDirNum = _tmpDir + "briravo" + System.getProperty("file.separator");
		if (!new File(tmpDirNum).exists()){
			new File(tmpDirNum).mkdir();
		}
		return tmpDirNum;
	}
	/**
	 * Téléchargement de la dll d'acces au service twain depuis un appel http.
	 * 
	 * @param address Url de téléchargement de la librairy.
	 * @param localFileName Nom local de la librairie
	 */
	public void downloadLibraryFromUrl(String address, String localFileName) {
		// Errors are printed and swallowed, so a failed download can leave an empty or partial
		// file behind; close errors in finally are ignored.
		OutputStream out = null;
		URLConnection connection = null;
		InputStream in = null;
		try {
			URL url = new URL(address);
			File f = new File(localFileName);
			boolean bFileCreated = f.createNewFile();

			// createNewFile returns false when the file already exists, and then nothing is
			// downloaded.
			if (bFileCreated) {
				out = new BufferedOutputStream(new FileOutputStream(f));

				connection = url.openConnection();
				in = connection.getInputStream();

				byte[] buffer = new byte[1024];
				int numRead = 0;
				while ((numRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, numRead);
				}
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ioe) {
			}
		}
	}
	/**
	 * Indique si la source fait partie des scanners de type chocolat.
	 * 
	 * @param sourceName nom du scanner
	 * @return vrai si le nom contient un des scanners chocolat
	 */
	public boolean isScannerPixelFlavorChocolate(String sourceName) {
		// The match is by substring; e.g. with the list ["ABC"], the source "ABC 100" is
		// chocolate, and an empty list always gives false.
		boolean isScannerPixelFlavorChocolate = false;

		for (int i = 0; i < tabScannerChocolate.length; i++) {

			if (sourceName.indexOf(tabScannerChocolate[i]) > -1) {
				isScannerPixelFlavorChocolate = true;
				break;
			}
		}

		return isScannerPixelFlavorChocolate;
	}
	
	/**
	 * Retourne la liste des scanners disponibles.
	 * 
	 * @return liste des scanners
	 */
	public String[] getAvailableSources () {
		return jtwainInst.getAvailableSources();
	}

	
	public void setResolution (int resolution){
		_resolution = resolution;
	}
	
	public void setDuplexEnabled(boolean duplexEnabled) {
		_duplexEnabled = duplexEnabled;
	}
	
	public void setShowUI(boolean showUI) {
		_showUI = showUI;
	}
	
	public void setPixelType(int pixelType) {
		_pixelType = pixelType;
	}
	/**
	 * Acquisition via la dll twain.
	 * 
	 * @param sourceName nom du scanner
	 * @return vecteur de string contenant les chemins des fichiers temporaires obtenus après numérisation
	 * @throws Exception
	 */
	public Vector<String> acquire(String sourceName)
																		throws Exception {
		int retourOpenSource;
		Vector<String> listeFichier = new Vector<String>();

		retourOpenSource = jtwainInst.openSource(sourceName);
		// Settings are pushed to the driver before the open result is checked.
		jtwainInst.setResolution(_resolution);
		jtwainInst.setDuplexEnabled(_duplexEnabled);
		jtwainInst.setShowUI(_showUI);
		jtwainInst.setPixelType(_pixelType);
		
		PosDavCommon.trace("retourOpenSource:" + retourOpenSource);		
		String tmpDirNum = getTmpDirNum();
		
		// A return value of 0 from openSource is treated as failure.
		if (retourOpenSource != 0) {
			try {
				PosDavCommon.trace("AVSCAN-SourceName : " + sourceName);
				if (isScannerPixelFlavorChocolate(sourceName)) {
					// pixel flavor chocolate
					iChooseFlavorVanillaChocolate = 0;

				} else {
					iChooseFlavorVanillaChocolate = 1;
				}
				PosDavCommon.trace("AVSCAN-iChooseFlavorVanillaChocolate : " + iChooseFlavorVanillaChocolate);
				jtwainInst.setPixelFlavor(iChooseFlavorVanillaChocolate);
				int i = 0;
				do {

					i++;
					// A null file name from the driver ends the scan early, returning the pages
					// gathered so far; finally still closes the source.
					String filename = jtwainInst.acquire(sourceName);
					if (filename == null) {
						return listeFichier;

					} else {
						// The page counter gives the file name; e.g. i=3 gives "test0003".
						String szNomFichier = "test" + intToString(i, 4);
						FileInputStream fis = new FileInputStream(filename);
						byte[] firstTwoBytes = new byte[2];

						// Only the first two bytes are read: 0x49 0x49 selects ".tiff", anything
						// else ".jpg".
						fis.read(firstTwoBytes, 0, 2);
						fis.close();

						szNomFichier += (firstTwoBytes[0] == 0x49 && firstTwoBytes[1] == 0x49 ? ".tiff" : ".jpg");
						 // The earlier file of the same name is removed first, because
						 // File.renameTo onto an existing target fails on some platforms.
						 if (new File(tmpDirNum + szNomFichier).exists()) {
							new File(tmpDirNum + szNomFichier).delete();
						}
						new File(filename).renameTo(new File(tmpDirNum + szNomFichier));

						listeFichier.addElement(tmpDirNum + szNomFichier);

					}
				} while (jtwainInst.isNextImage());

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure during the loop, including in the driver, is rethrown with a French
				// prefix so the HTTP handler can send its message back.
				throw new Exception("Erreur lors de la numérisation, " + e.getMessage());
			}

			finally {
				jtwainInst.closeSource();
			}

		} else {
			throw new Exception("Impossible d'ouvrir la source " + sourceName);
		}
		
		return listeFichier;

	}

	/**
	 * Builds a pattern of digits zeros; e.g. (7, 4) uses "0000" and gives "0007", while wider
	 * numbers are not cut, so (12345, 4) gives "12345".
	 */
	static String intToString(int num, int digits) {
		// create variable length array of zeros
		char[] zeros = new char[digits];
		Arrays.fill(zeros, '0');
		// format number as String
		DecimalFormat df = new DecimalFormat(String.valueOf(zeros));

			return df.format(num);
	}
}
