/*
 * Stand-in for the Windows user's certificate store (KeyStore type "Windows-MY"), which this
 * machine lacks: a Provider whose Windows-MY store is read from the PKCS#12 file that the system
 * property windows.my.fichier names, opened with the password of windows.my.motdepasse (the Windows
 * store asks for none). It is registered by stubs/windows-my.security, given with
 * -Djava.security.properties. Read only.
 */
package certificats;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Windows-MY entries come from a PKCS#12 file here, loaded once into two maps by alias, one of
 * keys and one of chains, where a certificate-only entry becomes a one-element chain.
 */
public class FournisseurWindowsMY extends Provider {
	private static final long serialVersionUID = 1L;

	public FournisseurWindowsMY() {
		super("WindowsMYFichier", "1.0", "Magasin Windows-MY lu dans un fichier PKCS#12");
		put("KeyStore.Windows-MY", MagasinWindowsMY.class.getName());
	}

	public static class MagasinWindowsMY extends KeyStoreSpi {
		private final Map<String, Key> cles = new HashMap<String, Key>();
		private final Map<String, Certificate[]> chaines = new HashMap<String, Certificate[]>();

		public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			char[] motDePasse = System.getProperty("windows.my.motdepasse", "").toCharArray();
			try (InputStream fichier = new FileInputStream(System.getProperty("windows.my.fichier"))) {
				KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
				pkcs12.load(fichier, motDePasse);
				for (String alias : Collections.list(pkcs12.aliases())) {
					chaines.put(alias, pkcs12.isKeyEntry(alias) ? pkcs12.getCertificateChain(alias)
							: new Certificate[] { pkcs12.getCertificate(alias) });
					if (pkcs12.isKeyEntry(alias)) {
						cles.put(alias, pkcs12.getKey(alias, motDePasse));
					}
				}
			} catch (KeyStoreException | UnrecoverableKeyException e) {
				throw new IOException(e);
			}
		}

		public Key engineGetKey(String alias, char[] password) {
			return cles.get(alias);
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			return chaines.get(alias);
		}

		public Certificate engineGetCertificate(String alias) {
			return chaines.containsKey(alias) ? chaines.get(alias)[0] : null;
		}

		public Enumeration<String> engineAliases() {
			return Collections.enumeration(chaines.keySet());
		}

		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Every write here throws, while the JDK's own Windows-MY store adds and deletes entries.
		 */
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Unlike the JDK's Windows-MY store, these queries throw UnsupportedOperationException, as
		 * getCreationDate does, so only aliases, getKey, getCertificate and getCertificateChain
		 * can be used.
		 */
		public boolean engineContainsAlias(String alias) {
			throw new UnsupportedOperationException();
		}

		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		public boolean engineIsKeyEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
