/*
 * Working replacement for the signing library's CreateSignature, which can't be had: it signs a PDF
 * with a key of a KeyStore, through PDFBox and Bouncy Castle (a detached PKCS#7 signature added to
 * the PDF). It contacts no timestamp server: tsaUrl is not used.
 */
package com.sesin.poslibsign.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CreateSignature {

	/**
	 * Signe le PDF path avec la clé et la chaîne de certificats de alias.
	 *
	 * @return le chemin du fichier signé, écrit à côté de path
	 */
	public static String signFile(KeyStore keyStore, String alias, String pin, String tsaUrl, String path) throws Exception {
		PrivateKey cle = (PrivateKey) keyStore.getKey(alias, pin == null ? null : pin.toCharArray());
		Certificate[] chaine = keyStore.getCertificateChain(alias);
		String algorithme = "SHA256with" + ("EC".equals(cle.getAlgorithm()) ? "ECDSA" : cle.getAlgorithm());
		File source = new File(path);
		File signe = new File(source.getParentFile(), "signe_" + source.getName());
		try (PDDocument document = Loader.loadPDF(source); FileOutputStream fos = new FileOutputStream(signe)) {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setSignDate(Calendar.getInstance());
			document.addSignature(signature, contenu -> {
				try {
					CMSSignedDataGenerator generateur = new CMSSignedDataGenerator();
					generateur.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
							.build(new JcaContentSignerBuilder(algorithme).build(cle), (X509Certificate) chaine[0]));
					generateur.addCertificates(new JcaCertStore(Arrays.asList(chaine)));
					return generateur.generate(new CMSProcessableByteArray(contenu.readAllBytes()), false).getEncoded();
				} catch (Exception e) {
					throw new IOException(e);
				}
			});
			document.saveIncremental(fos);
		}
		return signe.getPath();
	}
}
