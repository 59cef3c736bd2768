/*
 * Shows a Swing window where the user picks a file name, black-and-white or colour, automatic or
 * manual scanning and duplex, then scans through PosTwainAccess and uploads the resulting files to
 * a web server. The constructor reads every setting from the parsed command-line options into
 * fields, loads the language labels, and only then builds the form, because drawPanel reads those
 * fields and labels. Pressing the scan button runs getTmpDirNum, lancerBriravo and
 * posterListeFichier in turn. The upload reuses the document numbers, session id and save URL
 * stored by the constructor. Either button ends the process.
 */
package briravo;

import com.martiansoftware.jsap.JSAPResult;

import common.PosDavCommon;

import httppostfile.MultiPartFormOutputStream;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PosTwainInterface extends JFrame implements ActionListener
{
  private static final long serialVersionUID = 1L;
  public static final char[] INCH_RESOLUTION_UNIT = {2};
  public static final String VERSION = "2.006";
  public static final String TEMP_DEFAULT_DIR = "c:\\temp\\";

  /**
   * Static and only ever set to true, by the constructor when DEBUG is "OUI" or "1", so it stays
   * set for any later instance in the same process.
   */
  public static boolean MODE_DEBUG = false;
  public static final String DLL_TWAIN_NAME = "jpostwain.dll";

  String _urlName = null;
  String _szNumDoc = null;
  String _szNumPage = null;
  String _szNumSsPage = null;
  String _szTypePJ = null;
  String _szPhpSessId = null;
  String _szCookieSessName = null;
  /**
   * Built in the constructor as URL_SERVEUR_ET_PORT followed by PATH_URLSAUVER; posterListeFichier
   * posts the scans to it.
   */
  String _szSaveUrl = null;
  String _szUrlServeurEtPort  = null;
  String _szSaveLibelle = null;
  String _szUnSaveLibelle = null;
  String _szFermerLibelle = null;
  /**
   * Replaced in the constructor by BGCOLOR, or by 16777215 when BGCOLOR is missing or empty, which
   * equals this 0xFFFFFF default.
   */
  int _iBgColor = 0xFFFFFF;
  Color bgColor = null;
  GridBagLayout _gbl = null;
  GridBagConstraints _gbc = null;
  JButton _numeriser = null;
  JButton _fermer = null;
  String _urlPath = null;
  String _tmpDir = null;
  String tmp = null;
  /**
   * Picks the label bundle "resources/label_" + _lang; a missing or empty LANG keeps "fr".
   */
  String _lang = "fr";

  // Scan option widgets
  private JRadioButton _manualSelect = null;
  private JRadioButton _autoSelect = null;
  private JCheckBox _testVanillaSelect = null;
  private JRadioButton _noiretblancSelect = null;
  private JRadioButton _colorSelect = null;
  private JTextField   _tfNomFichier =  null;
  private JLabel       _labNomFichier = null;
  private JCheckBox _rectoVerso = null;
  private JPanel _mainPanel = null;

  String[] tabScannerChocolate = new String[] { };
  int iChooseFlavorVanillaChocolate = 1;
  /**
   * Only the X value reaches the scanner, through setResolution in lancerBriravo.
   */
  int _iXResolution = 200;
  int _iYResolution = 200;

  JSAPResult options = null;

  /**
   * Static and loaded by the constructor; drawPanel and lancerBriravo call getString on it, so
   * both need the constructor to have run first.
   */
  private static ResourceBundle resourceLabels = null;
 
  /**
   * Delegates to the JSAPResult, so options must be assigned before the first call, as the
   * constructor does.
   */
  public  String getParameter(String param) { return options.getString(param);
  }

  public PosTwainInterface(JSAPResult options, String tmpDir)
  {
    String szIsDebug = null;
    this.options = options;
		this._tmpDir = tmpDir;
    _szUrlServeurEtPort = getParameter("URL_SERVEUR_ET_PORT");
    _szNumDoc = getParameter("POS_NUM_DOC");
    _szNumPage = getParameter("POS_NUM_PAGE");
    _szNumSsPage = getParameter("POS_NUM_SSPAGE");
    _szTypePJ = getParameter("TYPE_PJ");
    _szPhpSessId = getParameter("PHPSESSID");
    _szCookieSessName = getParameter("COOKIE_SESS_NAME");
    // A non-numeric BGCOLOR, XRESOLUTION or YRESOLUTION makes parseInt throw
    // NumberFormatException, and no window is built.
    _iBgColor = Integer.parseInt(getParameter("BGCOLOR") != null && getParameter("BGCOLOR").length() != 0 ? getParameter("BGCOLOR") : "16777215");
    _iXResolution = Integer.parseInt(getParameter("XRESOLUTION") != null && getParameter("XRESOLUTION").length() != 0 ? getParameter("XRESOLUTION") : "200");
    _iYResolution = Integer.parseInt(getParameter("YRESOLUTION") != null && getParameter("YRESOLUTION").length() != 0 ? getParameter("YRESOLUTION") : "200");
    tmp = getParameter("LANG");
    if (tmp != null && tmp.length() != 0) 
      _lang = tmp;

    bgColor = new Color(_iBgColor);
    _szSaveUrl = _szUrlServeurEtPort + getParameter("PATH_URLSAUVER");

    szIsDebug = getParameter("DEBUG");
    if(szIsDebug != null)
    {
      // The comparison is case-sensitive, so "oui" or "true" leaves debug mode off.
      if(szIsDebug.equals("OUI") || szIsDebug.equals("1"))
        MODE_DEBUG = true;
    }

    // The constructor's tmpDir argument is replaced here by the java.io.tmpdir property.
    // TEMP_DEFAULT_DIR is used only when that property is null.
    _tmpDir = System.getProperty("java.io.tmpdir");
    if (_tmpDir == null)
      {
      _tmpDir = TEMP_DEFAULT_DIR;
      }

    
    //libellés multilingues
    resourceLabels = ResourceBundle.getBundle("resources/label_" + _lang);
    
    // drawPanel must come after bgColor and resourceLabels are set, since it reads both.
    this.setBackground(bgColor);
    drawPanel(this.getContentPane());    

    PosDavCommon.trace("PosTwainApplet, Version : " + VERSION);
    PosDavCommon.trace("Répertoire temporaire utilisé : " + _tmpDir);  
    PosDavCommon.trace("Nom du système : " + System.getProperty("os.name"));  
    PosDavCommon.trace("Version du système : " + System.getProperty("os.version"));
    PosDavCommon.trace("Version du système : " + System.getProperty("os.version"));
  }
  
  
  /**
   * Puts _mainPanel into the outer GridBag and lays the form out in three columns. Row 0 holds the
   * label and a field spanning two cells. Row 1 holds black-and-white, automatic and duplex. Row 2
   * holds colour and manual, with manual spanning two cells. Row 3 holds the button panel across
   * all three.
   */
  private void drawPanel (Container container) {
	
	  GridBagLayout gbl = new GridBagLayout();
	  GridBagConstraints gbc = new GridBagConstraints();
	  container.setLayout(gbl);
	
	  //panel principal
      _mainPanel = new JPanel();
      _mainPanel.setBackground(bgColor);
	  gbl.setConstraints(_mainPanel, gbc);
      container.add(_mainPanel);
      container.setBackground(bgColor);
	
	  //boutons
	  _numeriser = new JButton(resourceLabels.getString("btn_numeriser"));
	  _fermer = new JButton(resourceLabels.getString("fermer"));

	  //nom du fichier à numériser
	  _labNomFichier = new JLabel(resourceLabels.getString("lab_nomfichier"));
      _tfNomFichier= new JTextField();
      // Prefills the file name from TYPE_PJ: "COU" gives "Courrier", "PJO" with page "3" gives
      // "piece_jointe_3", and "PJU" gives "piece_justificative_3". Any other value leaves the
      // field empty.
      if(_szTypePJ != null)
      {
      if(_szTypePJ.equals("COU"))
        _tfNomFichier.setText("Courrier");
      else if(_szTypePJ.equals("PJO"))
        _tfNomFichier.setText("piece_jointe_" + _szNumPage);
      else if(_szTypePJ.equals("PJU"))
        _tfNomFichier.setText("piece_justificative_" + _szNumPage);
      }
      

	  //options de numérisation
      ButtonGroup selectGroup = new ButtonGroup();
      // Automatic is preselected, which lancerBriravo turns into setShowUI(false).
      _autoSelect = new JRadioButton(resourceLabels.getString("choix_automatique"),true);
      _manualSelect = new JRadioButton(resourceLabels.getString("choix_manuel"),false);
      _autoSelect.setBackground(bgColor);
      _manualSelect.setBackground(bgColor);
      selectGroup.add(_autoSelect);
      selectGroup.add(_manualSelect);
      _rectoVerso = new JCheckBox(resourceLabels.getString("choix_rectoverso"));
      _rectoVerso.setBackground(bgColor);
	  
	  _testVanillaSelect = new JCheckBox("Test fond blanc");
      _testVanillaSelect.setBackground(bgColor);
	  
      ButtonGroup colorGroup = new ButtonGroup();
      _noiretblancSelect = new JRadioButton(resourceLabels.getString("choix_noirblanc"), true);
      _colorSelect = new JRadioButton(resourceLabels.getString("choix_couleur"), false);
      _noiretblancSelect.setBackground(bgColor);
      _colorSelect.setBackground(bgColor);
      colorGroup.add(_noiretblancSelect);
      colorGroup.add(_colorSelect);
	  
      // One constraints object is reused for every cell, so values not reset carry over. The
      // automatic and duplex cells inherit gridwidth 1 from the black-and-white cell, and the
      // colour cell inherits it from the duplex cell.
      _gbl = new GridBagLayout();
      _gbc = new GridBagConstraints();

	  
      _mainPanel.setLayout(_gbl);
      _mainPanel.setBackground(new Color(_iBgColor));

      //affichage
      _gbc.insets = new Insets(2, 2, 2, 2);
      _gbc.fill = GridBagConstraints.BOTH;
      _gbc.gridx = 0;
      _gbc.gridy = 0;
      _gbc.gridwidth = 1;
      _gbc.weightx = 0;
      _gbc.weighty = 0;
      _gbl.setConstraints(_labNomFichier, _gbc);
      _mainPanel.add(_labNomFichier);

      _gbc.gridx = 1;
      _gbc.gridy = 0;
      _gbc.gridwidth = 2;
      _gbc.weightx = 0;
      _gbc.weighty = 0;
      _gbl.setConstraints(_tfNomFichier, _gbc);
      _mainPanel.add(_tfNomFichier); 


      _gbc.gridx = 0;
      _gbc.gridy = 1;
      _gbc.gridwidth = 1;
      _gbl.setConstraints(_noiretblancSelect, _gbc);
      _mainPanel.add(_noiretblancSelect);

	  _gbc.gridx = 1;
      _gbc.gridy = 1;
      _gbl.setConstraints(_autoSelect, _gbc);
      _mainPanel.add(_autoSelect);

	  _gbc.gridx = 2;
      _gbc.gridy = 1;
      _gbl.setConstraints(_rectoVerso, _gbc);
      _mainPanel.add(_rectoVerso);

	  _gbc.gridx = 0;
      _gbc.gridy = 2;
      _gbl.setConstraints(_colorSelect, _gbc);
      _mainPanel.add(_colorSelect);
	  
      _gbc.gridx = 1;
      _gbc.gridy = 2;
      _gbc.gridwidth = 2;
      _gbc.weightx = 0;
      _gbc.weighty = 0;
      _gbl.setConstraints(_manualSelect, _gbc);
      _mainPanel.add(_manualSelect);
 		
	  //boutons Numériser et Fermer
	  JPanel buttonPanel = new JPanel();
	  buttonPanel.setBackground(bgColor);
	  // One row of two equal cells with a 20-pixel horizontal gap between the buttons.
	  buttonPanel.setLayout(new GridLayout(1,2,20,0));
	  buttonPanel.add(_numeriser);
	  _numeriser.addActionListener(this);
	  buttonPanel.add(_fermer);
	  _fermer.addActionListener(this);
	  _gbc.gridx = 0;
	  _gbc.gridy = 3;
	  _gbc.gridwidth = 3;
	  // A weightx of 1 lets the button row take up any extra width of the panel.
	  _gbc.weightx = 1;
	  _gbc.weighty = 0;
	  _gbl.setConstraints(buttonPanel, _gbc);
	  _mainPanel.add(buttonPanel);
  }

  /**
   * Appends a "briravo" subfolder to _tmpDir and creates it when absent. The result of mkdir is
   * not checked.
   */
  public String getTmpDirNum() 
	{
	String tmpDirNum = _tmpDir;
	tmpDirNum += "briravo" + System.getProperty("file.separator");

	if (!new File(tmpDirNum).exists())
		new File(tmpDirNum).mkdir();
	return tmpDirNum;
	}

	public void actionPerformed(ActionEvent ae) 
	{
	    // A null file list, from a cancelled source choice or a failed scan, skips the upload. The
	    // process exits in every case, so the window serves a single scan.
	    if (ae.getSource() == _numeriser)
	    {
			String tmpDirNum = getTmpDirNum();
			Vector<String> listeFichier = lancerBriravo(tmpDirNum);
			if (listeFichier != null)
		        posterListeFichier(_szPhpSessId, listeFichier);
			System.exit(0);
	      } 
		else if(ae.getSource() == _fermer)
			System.exit(0);
	}

	/**
	 * Lists the TWAIN sources and lets the user pick one, then applies the form's options to a new
	 * PosTwainAccess and acquires. It returns null when the dialog is cancelled or acquire throws.
	 */
	public Vector<String> lancerBriravo(String tmpDirNum) 
	{
		Vector<String> listeFichier = null;
		PosTwainAccess twainAccess = new PosTwainAccess(options, _tmpDir);
		String selection = resourceLabels.getString("lib_select_scanner");
		String title = resourceLabels.getString("lib_scanners");
		String[] twainSources = twainAccess.getAvailableSources();
		// Passing an array makes the dialog show a selection list. It returns null on cancel,
		// which skips scanning.
		String source = (String)JOptionPane.showInputDialog(this, selection, title, JOptionPane.PLAIN_MESSAGE, null, twainSources, null);

		if (source != null)
	    {
	      twainAccess.setResolution(_iXResolution);
	      twainAccess.setDuplexEnabled(_rectoVerso.isSelected());
	      if (_autoSelect.isSelected())
	        twainAccess.setShowUI(false);
	      else
	        twainAccess.setShowUI(true);
	      // pixel type: 0 = black and white, 2 = RGB colour
	      twainAccess.setPixelType((_noiretblancSelect.isSelected() ? 0 : 2));
	      try {
			listeFichier = twainAccess.acquire(source);
	      } catch (Exception e) { 
			// The error is shown, and listeFichier stays null, so actionPerformed exits without
			// uploading.
			JOptionPane.showMessageDialog(this, "Erreur lors de la numérisation, " + e.getMessage(), "Erreur lors de la numérisation", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(); 
			}
	    }
	    return listeFichier;
	}

  /**
   * Writes a multipart body of form fields followed by one part per scanned file. It closes the
   * body, then reads and traces the whole response, and only then deletes the local files.
   */
  private void posterListeFichier(String szPhpSessId, Vector<String> listeFichier)
  { 
    try
    { 
      URL url = new URL(_szSaveUrl);
      String boundary =  MultiPartFormOutputStream.createBoundary();
      URLConnection urlConn = MultiPartFormOutputStream.createConnection(url);
      urlConn.setRequestProperty("Accept", "*/*");
      urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
      urlConn.setRequestProperty("Connection", "Keep-Alive");
      urlConn.setRequestProperty("Cache-Control", "no-cache"); 
      // The cookie name falls back to PHPSESSID. With COOKIE_SESS_NAME absent and session id
      // "abc", the header is "PHPSESSID=abc".
      urlConn.setRequestProperty("Cookie", (_szCookieSessName==null?"PHPSESSID":_szCookieSessName)+"=" + szPhpSessId);     
      MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(),boundary);
      
      out.writeField("POS_NUM_DOC", _szNumDoc);
      out.writeField("POS_NUM_PAGE", _szNumPage);
      out.writeField("POS_NUM_SSPAGE", _szNumSsPage);
      // TYPE_PJ is sent only when present; the other three numbers are written whatever their
      // value.
      if(_szTypePJ != null)
        out.writeField("TYPE_PJ", _szTypePJ);
      out.writeField("POS_NOM_FICHIER", _tfNomFichier.getText());
      
       for (int i = 0; i < listeFichier.size(); i++) 
       {
    	String fileNamePath = listeFichier.elementAt(i);
        PosDavCommon.trace("Fichier envoyé " + fileNamePath);  
        // The part's file name is the text after the last separator. With "/" as the separator,
        // "dir/scan1.jpg" gives "scan1.jpg"; a path with no separator is kept whole, because
        // lastIndexOf returns -1.
        PosDavCommon.trace("Nom du fichier: " + fileNamePath.substring(fileNamePath.lastIndexOf(System.getProperty("file.separator")) + 1));
  	    // Every file is declared as text/plain whatever its content.
  	    out.writeFile(fileNamePath.substring(fileNamePath.lastIndexOf(System.getProperty("file.separator")) + 1), "text/plain", new File(listeFichier.elementAt(i)));
  	   }
      
      // Closing ends the multipart body, which must be done before getInputStream asks for the
      // server's reply.
      out.close ();
      
      BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
      String line = "";
      while((line = in.readLine()) != null)
      {
        PosDavCommon.trace(line);  
      }
      in.close();      
      
      // Files are deleted only after the whole response has been read. Any exception before this
      // point leaves them on disk in the briravo folder.
      for (int i = 0; i < listeFichier.size(); i++) 
      {
        // The result of delete is not checked, so a file that cannot be removed is still traced as
        // deleted.
        new File(listeFichier.elementAt(i)).delete(); 
        PosDavCommon.trace("Fichier supprimé : " +  listeFichier.elementAt(i));  
      }
      
         
    }
    catch (MalformedURLException mae)
    {
          PosDavCommon.trace("MalformedURLException exception "+mae.getMessage());
          mae.printStackTrace();
     
    }
    catch (IOException ioe)
    {
          PosDavCommon.trace("IOException exception "+ioe.getMessage());
          ioe.printStackTrace();
          // Unlike the URL case, a transfer error is also shown to the user before actionPerformed
          // exits.
          JOptionPane.showMessageDialog(this, "Erreur lors de l'envoi des fichiers, " + ioe.getMessage(), "Erreur lors de l'envoi des fichiers", JOptionPane.ERROR_MESSAGE);
    }
   
  }
  
}
