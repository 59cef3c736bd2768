/*
 * A Swing window that downloads one document from a server URL built from command-line options
 * into a temp directory, then lets the user either upload it back (optionally signed with a key
 * from the Windows certificate store) or cancel the edit. The constructor reads every setting
 * through getParameter, downloads the file, builds the layout and starts LaunchCmdThread with the
 * local path. Button clicks go through actionPerformed to save or unsave. Both check that the
 * local copy is not held by another process: save tries to lock it, unsave tries to delete it. On
 * success they close the frame by dispatching a PosWindowEvent, and the window listener exits only
 * for that event type.
 */
package sytezo;

import com.martiansoftware.jsap.JSAPResult;
import com.sesin.poslibsign.pdf.CreateSignature;

import common.PosDavCommon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Serves as the action listener for its own buttons, so one actionPerformed dispatches every
 * click.
 */
public class PosSaveInterface extends JFrame implements ActionListener {
	private static final long serialVersionUID = 1L;

	// Nom du répertoire temp par défaut. Doit disposer d'un "\" à la fin
	public static final String TEMP_DEFAULT_DIR = "c:\\temp\\";

	public static String WIN98 = "Windows 98";

	public static final String LIB_SIGNER = "Signer";
	public static final String LIB_SAUVER = "Sauvegarder";
	public static final String LIB_ANNULER = "Annuler";
	public static final String LIB_FERMER = "Fermer";

	public static final String DEFAULT_UPLOAD_RETURN = "<RetourPoseidon>(.*)</RetourPoseidon>";
	public static final String DEFAULT_UPLOAD_ERROR = "<ErreurPoseidon>(.*)</ErreurPoseidon>";

	public static final String LANCEMENT_EN_COURS = "Lancement du programme en cours";
	public static final String MSG_SAUV_FERMER_FICHIER = "Veuillez sauvegarder et fermer le fichier avant de l'enregistrer dans la base.";
	public static final String MSG_ANN_FERMER_FICHIER = "Veuillez fermer le fichier avant d'annuler.";
	public static final String TITLE_ERREUR_SAUVEGARDE = "Erreur d'enregistrement du fichier";
	public static final String MSG_FERMER_CROIX = "Vous devez utiliser les boutons pour fermer sans action";

	/**
	 * Values taken from the parsed options; the server and port prefix is prepended to the
	 * document, save and cancel paths, so each of those options holds only a path.
	 */
	String _urlName, _szNumDoc, _szNumPage, _szNumSsPage, _szPhpSessId, _szCookieSessName, _urlNameMacro, _urlNameModele, _szNomMacro,
			_szSaveUrl, _szUnSaveUrl, _szUrlServeurEtPort;
	String _szSaveLibelle, _szSignLibelle, _szUnSaveLibelle, _szFermerLibelle;
	String _sMsgSauvFermerFichier;
	String _sMsgAnnFermerFichier;
	String _sTitleErreurSauvegarde;
	String _sMsgFermerCroix;
	boolean _modeConsultation;

	int _iBgColor;
	GridBagLayout _gbl;
	GridBagConstraints _gbc;
	JButton _sauver, _annuler, _signer;
	JLabel _attenteLabel;
	String _tempFilePathName, _urlPath;

	/**
	 * Static, so each construction overwrites it; the file name is appended to it directly, so it
	 * must end with a path separator.
	 */
	static String _tmpDir;

	String tmp;

	String _typeFermeture;

	// For Macro
	boolean bModeMacro = false;

	// For Signature
	boolean bModeSignature = false;

	/**
	 * Page number handed to the launcher thread; stays 0 when the option is absent or not an
	 * integer.
	 */
	int _iNumPageInPdf = 0;

	JSAPResult options = null;

	/**
	 * May be null when TIMESTAMP_URL is not given; it is passed as is to the signing call.
	 */
	String _tsaUrl = null;

	private static ResourceBundle resourceLabels;
	String _lang = "fr";
	/**
	 * Built only in signature mode; save reads the selected entry's raw alias from it.
	 */
	JComboBox<DropDownCertificate> _comboCertificat;
	/**
	 * Filled by getListCertificate and reused by save to sign, so signing relies on the list
	 * having been built first.
	 */
	KeyStore _keyStore;
	JLabel _labelInitial;
	ImageIcon _iconAttente;

	/**
	 * Every setting goes through the JSAP result, so the option names used here must match those
	 * declared by the caller's parser.
	 */
	public String getParameter(String param) {
		return options.getString(param);
	}

	public PosSaveInterface(JSAPResult options, String tmpDir) {
		this.options = options;

		_tmpDir = tmpDir;

		resourceLabels = ResourceBundle.getBundle("resources/label_" + _lang);

		_szUrlServeurEtPort = this.getParameter("URL_SERVEUR_ET_PORT"); // via de la ligne de commande
		_urlName = _szUrlServeurEtPort + this.getParameter("PATHNAME"); // via de la ligne de commande
		_iBgColor = 0xFFFFFF; // Blanc

		_szNumDoc = this.getParameter("POS_NUM_DOC"); // via de la ligne de commande
		_szNumPage = this.getParameter("POS_NUM_PAGE"); // via de la ligne de commande
		_szNumSsPage = this.getParameter("POS_NUM_SSPAGE"); // via de la ligne de commande
		_szPhpSessId = this.getParameter("PHPSESSID"); // via de la ligne de commande
		_szCookieSessName = this.getParameter("COOKIE_SESS_NAME"); // via de la ligne de commande

		_szSaveUrl = _szUrlServeurEtPort + this.getParameter("PATHSAUVER_FICHIER_POST");
		_szUnSaveUrl = _szUrlServeurEtPort + this.getParameter("PATHANNULER");

		// Each label or message uses its option only when it is present and non-empty, otherwise
		// the built-in constant; for example, an empty PARAM_LIB_SAUVER gives "Sauvegarder".
		_szSaveLibelle = (this.getParameter("PARAM_LIB_SAUVER") != null && this.getParameter("PARAM_LIB_SAUVER").length() != 0) ? this
				.getParameter("PARAM_LIB_SAUVER") : LIB_SAUVER;
		_szSignLibelle = (this.getParameter("PARAM_LIB_SIGNER") != null && this.getParameter("PARAM_LIB_SIGNER").length() != 0) ? this
				.getParameter("PARAM_LIB_SIGNER") : LIB_SIGNER;
		_szUnSaveLibelle = (this.getParameter("PARAM_LIB_ANNULER") != null && this.getParameter("PARAM_LIB_ANNULER").length() != 0) ? this
				.getParameter("PARAM_LIB_ANNULER") : LIB_ANNULER;
		_szFermerLibelle = (this.getParameter("PARAM_LIB_FERMER") != null && this.getParameter("PARAM_LIB_FERMER").length() != 0) ? this
				.getParameter("PARAM_LIB_FERMER") : LIB_FERMER;

		_sMsgSauvFermerFichier = (this.getParameter("PARAM_MSG_SAUV_FERMER_FICHIER") != null && this.getParameter(
				"PARAM_MSG_SAUV_FERMER_FICHIER").length() != 0) ? this.getParameter("PARAM_MSG_SAUV_FERMER_FICHIER")
				: MSG_SAUV_FERMER_FICHIER;
		_sMsgAnnFermerFichier = (this.getParameter("PARAM_MSG_ANN_FERMER_FICHIER") != null && this.getParameter(
				"PARAM_MSG_ANN_FERMER_FICHIER").length() != 0) ? this.getParameter("PARAM_MSG_ANN_FERMER_FICHIER")
				: MSG_ANN_FERMER_FICHIER;
		_sTitleErreurSauvegarde = (this.getParameter("PARAM_TITLE_ERREUR_SAUVEGARDE") != null && this
				.getParameter("PARAM_TITLE_ERREUR_SAUVEGARDE").length() != 0) ? this
				.getParameter("PARAM_TITLE_ERREUR_SAUVEGARDE") : TITLE_ERREUR_SAUVEGARDE;
		_sMsgFermerCroix = (this.getParameter("PARAM_MSG_FERMER_CROIX") != null && this.getParameter("PARAM_MSG_FERMER_CROIX")
				.length() != 0) ? this.getParameter("PARAM_MSG_FERMER_CROIX") : MSG_FERMER_CROIX;

		// Only the exact value CONSULTATION enables this mode, which hides the save and sign
		// buttons and relabels cancel as close.
		_modeConsultation = (this.getParameter("MODE") != null && this.getParameter("MODE").equals("CONSULTATION"));

		// The tmp field is reused as a scratch variable for several options in turn.
		tmp = this.getParameter("POS_NUM_PAGE_DANS_PDF");
		if (tmp != null) {
			try {
				// For example, "3" gives page 3, while "abc" is ignored and the page stays 0.
				_iNumPageInPdf = Integer.parseInt(tmp);
			} catch (java.lang.NumberFormatException nfe) {
			}
		}

		String szIsDebug = this.getParameter("DEBUG");
		// Sets a static flag on PosDavCommon, so it also affects that class's trace calls made
		// from save and unsave.
		if ((szIsDebug != null) && (szIsDebug.equals("OUI") || szIsDebug.equals("1"))) {
			PosDavCommon.MODE_DEBUG = true;
		}

		tmp = this.getParameter("LANG");
		if (tmp != null && tmp.length() != 0) {
			_lang = tmp;
		}

		// Signature
		tmp = this.getParameter("MODE_SIGNATURE");
		// Signature mode changes the wait label text, adds the certificate combo box and shows the
		// sign button in place of save.
		if (tmp != null && (tmp.equals("OUI") || tmp.equals("1"))) {
			bModeSignature = true;
		}

		System.out.println("Répertoire temporaire utilisé : " + _tmpDir);
		System.out.println("Nom du système : " + System.getProperty("os.name"));
		System.out.println("Version du système : " + System.getProperty("os.version"));
		System.out.println("Url getCodeBase : " + _szUrlServeurEtPort);
		System.out.println("Url sauver : " + _szSaveUrl);
		System.out.println("Url annuler : " + _szUnSaveUrl);
		System.out.println("Url _urlName : " + _urlName);
		if (_urlName == null) {
			this.stop();
		}

		_urlPath = _urlName.substring(0, _urlName.lastIndexOf('/') + 1);
		String tempFileName = _urlName.substring(_urlName.lastIndexOf('/') + 1, _urlName.length());
		_tempFilePathName = _tmpDir + tempFileName;
		_tsaUrl = this.getParameter("TIMESTAMP_URL");

		try {
			// A download failure shows an error and ends the program before any component is
			// built.
			PosDavCommon.getUrlWithUrlConnection(_urlName, "", "", _tempFilePathName);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Le fichier " + _urlName + " n'a pas pu être récupéré.\n" + e.getMessage(),
					_sTitleErreurSauvegarde, JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		_attenteLabel = new JLabel(LANCEMENT_EN_COURS);

		_sauver = new JButton(_szSaveLibelle);
		_signer = new JButton(_szSignLibelle);
		if (_modeConsultation) {
			_annuler = new JButton(_szFermerLibelle);
		} else {
			_annuler = new JButton(_szUnSaveLibelle);
		}

		_gbl = new GridBagLayout();

		_gbc = new GridBagConstraints();
		getContentPane().setLayout(_gbl);
		getContentPane().setBackground(new Color(_iBgColor));

		// One GridBagConstraints object is changed between adds; GridBagLayout copies it on each
		// setConstraints call, so later changes do not affect components that were already added.
		_gbc.weightx = 0.0;
		_gbc.weighty = 1.0;
		_gbc.gridx = 0;
		_gbc.gridy = 0;
		_gbc.gridwidth = 2;

		_gbc.insets = new Insets(6, 6, 6, 6);
		_gbc.anchor = GridBagConstraints.CENTER;
		_gbc.gridy = 0;
		// This message label and the wait label below share row 0; only one is visible at a time,
		// swapped by save.
		_labelInitial = new JLabel("<html><center>" + this.getParameter("LIBELLE_MESSAGE_1") + "<br>"
				+ this.getParameter("LIBELLE_MESSAGE_2") + "<br><br></center></html>");
		_gbl.setConstraints(_labelInitial, _gbc);
		getContentPane().add(_labelInitial);

		// The icon may be null if the resource is missing, and the label then shows only its text.
		_iconAttente = this.createImageIcon("/resources/gif-anime-attente-mini.gif");
		_attenteLabel = new JLabel(bModeSignature ? "Signature et envoi au serveur en cours"
				: "Mise à jour sur le serveur en cours", _iconAttente, SwingConstants.CENTER);
		_gbl.setConstraints(_attenteLabel, _gbc);
		getContentPane().add(_attenteLabel);
		_attenteLabel.setVisible(false);

		_gbc.weightx = 1.0;
		_gbc.fill = GridBagConstraints.BOTH;
		_gbc.gridy++;
		// The icon is chosen by ICONE_FICHIER, for example "pdf" gives /resources/ext_pdf.gif; a
		// missing resource leaves a text-only label.
		ImageIcon icon = this.createImageIcon("/resources/ext_" + this.getParameter("ICONE_FICHIER") + ".gif");
		JLabel labelFichier = new JLabel(this.getParameter("POS_NOM_FICHIER_ORIG") + " (" + tempFileName + ")", icon, SwingConstants.CENTER);
		labelFichier.setForeground(new Color(62, 82, 186));

		_gbl.setConstraints(labelFichier, _gbc);
		getContentPane().add(labelFichier);

		if (bModeSignature) {
			_gbc.gridy++;

			JPanel certificatPanel = new JPanel();
			certificatPanel.setBackground(new Color(0xFFFFFF));
			JLabel labelCertificat = new JLabel("Certificat ", SwingConstants.RIGHT);
			certificatPanel.add(labelCertificat);

			// The list is empty if the store cannot be read, which leaves the combo box without
			// entries.
			ArrayList<DropDownCertificate> arCert = this.getListCertificate();
			_comboCertificat = new JComboBox<DropDownCertificate>(arCert.toArray(new DropDownCertificate[arCert.size()]));
			certificatPanel.add(_comboCertificat);
			_gbl.setConstraints(certificatPanel, _gbc);
			getContentPane().add(certificatPanel);
		}

		_gbc.gridy++;

		_gbc.fill = GridBagConstraints.NONE;

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(new Color(_iBgColor));

		// One column when only the close button is shown, two when save or sign sits beside
		// cancel.
		buttonPanel.setLayout(new GridLayout(1, _modeConsultation ? 1 : 2, 10, 10));
		if (!_modeConsultation) {
			if (bModeSignature) {
				_signer.setPreferredSize(new Dimension(180, 30));
				buttonPanel.add(_signer);
				_signer.addActionListener(this);
			} else {
				_sauver.setPreferredSize(new Dimension(180, 30));
				buttonPanel.add(_sauver);
				_sauver.addActionListener(this);
			}
		}
		_annuler.setPreferredSize(new Dimension(180, 30));
		buttonPanel.add(_annuler);
		_annuler.addActionListener(this);

		_gbl.setConstraints(buttonPanel, _gbc);
		getContentPane().add(buttonPanel);

		// Windows Listenner
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// With DO_NOTHING_ON_CLOSE, a click on the title-bar close button reaches only this
		// listener and shows a message, while a PosWindowEvent dispatched by save or unsave ends
		// the program.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				if (windowEvent instanceof PosWindowEvent) {
					// fermeture demandée par le programme : on quitte
					System.exit(0);
				} else {
					JOptionPane.showMessageDialog(null, _sMsgFermerCroix);
				}
			}
		});

		// Started last, after the layout is complete, with the downloaded file's path and the page
		// number.
		LaunchCmdThread launchThread = new LaunchCmdThread(_tempFilePathName, _iNumPageInPdf);
		launchThread.start();
	}

	/**
	 * @param path
	 *            Contient le path vers le fichier gif
	 * @return l'icone associée au fichier ou null.
	 */
	protected ImageIcon createImageIcon(String path) {
		// A path beginning with "/" is resolved from the classpath root, not from this class's
		// package.
		URL imgURL = PosSaveInterface.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	public ArrayList<DropDownCertificate> getListCertificate() {
		ArrayList<DropDownCertificate> arCertificates = new ArrayList<DropDownCertificate>();

		try {
			// Windows-MY is the current user's personal certificate store on Windows; it takes no
			// file or password, hence load(null, null). Any exception, including one thrown
			// mid-loop, is swallowed and returns the entries collected so far.
			_keyStore = KeyStore.getInstance("Windows-MY");
			_keyStore.load(null, null);

			Enumeration<String> aliases = _keyStore.aliases();

			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				X509Certificate crt = (X509Certificate) _keyStore.getCertificate(alias);

				DateFormat shortDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				// The display text adds the expiry, formatted as a short date and time in the
				// default locale, while the entry's value keeps the bare alias used for signing.
				String afficheAlias = String.format("%s (Expire le %s)", alias, shortDateFormat.format(crt.getNotAfter()));
				arCertificates.add(new DropDownCertificate(alias, afficheAlias));
			}

			return arCertificates;
		} catch (Exception e) {
		}

		return arCertificates;
	}

	/**
	 * Sources are compared by identity; in consultation mode only the cancel button has a
	 * listener.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == _sauver) {
			getContentPane().repaint();
			this.save(false);
		} else if (ae.getSource() == _signer) {
			getContentPane().repaint();
			this.save(true);
		} else if (ae.getSource() == _annuler) {
			this.unsave();
		}
	}

	public void stop() {
	}

	/**
	 * The lock check runs on the calling thread. The upload runs on a new thread so the event
	 * thread stays free to show the wait label.
	 */
	public void save(boolean bSign) {
		PosDavCommon.trace("->>save" + bSign);

		boolean isLockable = false;
		final boolean bLocalSign = bSign;
		final JFrame frame = this;

		// Derived from the URL as in the constructor; it is sent to the server as the uploaded
		// file name.
		final String tempFileName = _urlName.substring(_urlName.lastIndexOf('/') + 1, _urlName.length());

		// vérifie que le fichier peut être verrouillé, donc qu'il n'est pas utilisé par un autre process
		try {
			FileLock lock = null;
			RandomAccessFile rafile = null;
			try {
				// Opening for read-write and taking an exclusive lock fails if another process
				// holds the file; isLockable then stays false. The lock is released at once
				// because it only serves as a probe.
				rafile = new RandomAccessFile(new File(_tempFilePathName), "rw"); // ouvre le fichier
				FileChannel fc = rafile.getChannel(); // recupere son canal
				lock = fc.lock(); // pose le verrou global
				isLockable = true;
			} finally {
				try {
					if (lock != null) {
						lock.release(); // libère le verrou si posé
					}
					if (rafile != null) {
						rafile.close();
					}
				} catch (Exception e2) {
				}
			}
		} catch (Exception e1) {
		}

		if (isLockable) {
			// Component changes are posted to the event thread because this method may be followed
			// by work on another thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (bLocalSign) {
						_signer.setEnabled(false);
					} else {
						_sauver.setEnabled(false);
					}
					_labelInitial.setVisible(false);
					_attenteLabel.setVisible(true);
				}
			});

			// Upload
			new Thread(new Runnable() {
				public void run() {
					StringBuffer err = new StringBuffer();
					boolean bRetour;

					if (bLocalSign) {
						try {
							// Signature du fichier
							String alias = ((DropDownCertificate) _comboCertificat.getSelectedItem()).getValue();
							// signFile returns the path of a signed copy. That copy is uploaded
							// with the signed flag set, then deleted whatever the upload result.
							String tempFilePathNameSigned = CreateSignature.signFile(_keyStore, alias, null, _tsaUrl,
									_tempFilePathName);
							PosDavCommon.trace("Fichier signe " + tempFilePathNameSigned);

							bRetour = PosDavCommon.putFileWithHttpForm(tempFilePathNameSigned, _szNumDoc, _szNumPage, _szNumSsPage,
									tempFileName, _szCookieSessName, _szPhpSessId, _szSaveUrl, true, err);
							// on supprime le fichier signé
							File fileSigned = new File(tempFilePathNameSigned);
							fileSigned.delete();
							JOptionPane.showMessageDialog(null, "Le fichier a été signé avec le certificat " + alias);
						} catch (Exception e) {
							bRetour = false;
							err.append(e.getMessage());
						}
					} else {
						bRetour = PosDavCommon.putFileWithHttpForm(_tempFilePathName, _szNumDoc, _szNumPage, _szNumSsPage,
								tempFileName, _szCookieSessName, _szPhpSessId, _szSaveUrl, false, err);
					}

					// Any language other than "fr" gets the English text. The server's error text
					// is appended, and the button and labels are restored on the event thread so
					// the user can retry.
					if (!bRetour) {
						String msg = "";
						if (_lang.equals("fr")) {
							msg = "Le fichier " + _tempFilePathName + " n'a pas pu être mis à jour dans l\u2019application.\n";
							msg += "Veuillez le sauvegarder sur votre poste et signaler cette anomalie à l\u2019administrateur de l\u2019application.";
						} else {
							msg = "The file " + _tempFilePathName + " could not be updated in the application.\n";
							msg += "Please save it on your computer and contact the administrator of the application about this issue.";
						}
						if (err.length() != 0) {
							msg += "\n" + err.toString();
						}

						JOptionPane.showMessageDialog(frame, msg, _sTitleErreurSauvegarde, JOptionPane.ERROR_MESSAGE);

						System.err.println(err.toString());

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (bLocalSign) {
									_signer.setEnabled(true);
								} else {
									_sauver.setEnabled(true);
								}

								_labelInitial.setVisible(true);
								_attenteLabel.setVisible(false);
							}
						});
					} else {
						// Suppression du fichier temporaire
						boolean isDeleted = false;
						try {
							if (new File(_tempFilePathName).exists()) {
								isDeleted = new File(_tempFilePathName).delete();
							} else {
								isDeleted = true;
							}
						} catch (Exception se) {
							PosDavCommon.trace("Erreur à la suppression du fichier : " + se.getMessage());
						}
						PosDavCommon.trace("Fichier supprimé ? " + (isDeleted ? "1" : "0"));

						if (isDeleted) {
							frame.dispatchEvent(new PosWindowEvent(frame, WindowEvent.WINDOW_CLOSING));
						} else {
							JOptionPane.showMessageDialog(frame, _sMsgSauvFermerFichier, _sTitleErreurSauvegarde,
									JOptionPane.ERROR_MESSAGE);
						}

					}
				}
			}).start();
		} else {
			JOptionPane.showMessageDialog(this, _sMsgSauvFermerFichier, _sTitleErreurSauvegarde, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The local copy is deleted first, so that the server is told to cancel only when the file is
	 * no longer held open; otherwise nothing is sent and the user is asked to close it.
	 */
	public void unsave() {
		// Suppression du fichier temporaire
		boolean isDeleted = false;
		try {
			if (new File(_tempFilePathName).exists()) {
				isDeleted = new File(_tempFilePathName).delete();
			} else {
				isDeleted = true;
			}

		} catch (Exception se) {
			PosDavCommon.trace("Erreur à la suppression du fichier : " + se.getMessage());
		}

		if (isDeleted) {
			PosDavCommon.trace("Suppression du fichier sur le serveur");
			// Annulation de toutes les tentatives d'edition sur le serveur
			try {
				// Failures of the cancel request are only traced, and the window closes anyway.
				URL url = new URL(_szUnSaveUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("GET");
				// The session is passed as a PHPSESSID cookie.
				connection.setRequestProperty("Cookie", "PHPSESSID=" + _szPhpSessId);

				OutputStream os = connection.getOutputStream();

				os.close();

				// Get the response
				connection.getResponseMessage();

				connection.disconnect();

			} catch (Exception e) {
				PosDavCommon.trace("Suppression :" + e.getMessage());
			}
			// Fermer la fenêtre
			dispatchEvent(new PosWindowEvent(this, WindowEvent.WINDOW_CLOSING));
		} else {
			JOptionPane.showMessageDialog(this, _sMsgAnnFermerFichier, _sTitleErreurSauvegarde, JOptionPane.ERROR_MESSAGE);
		}

	}

}
