/*
 * Stand-in for org.scavino.twain.JTwain, the bridge to a TWAIN scanner driver (a native library
 * and a device), which can't be had here. The library is the file given to setLibraryPath; the
 * scanners are the sub-folders of the folder that the system property jtwain.sources names, and
 * their pages are the files of each sub-folder, in name order.
 */
package org.scavino.twain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Scanning is simulated with files: openSource lists a source folder's files in name order,
 * acquire copies the next one to a new temporary file and returns its path, and closeSource
 * empties the list.
 */
public class JTwain {
	private static String libraryPath;

	private File[] pages = new File[0];
	private int pageSuivante;
	private int resolution;
	private boolean duplexEnabled;
	private boolean showUI;
	private int pixelType;
	private int pixelFlavor;

	public static void setLibraryPath(String path) {
		libraryPath = path;
	}

	public static JTwain getInstance() {
		if (libraryPath == null || new File(libraryPath).length() == 0) {
			throw new UnsatisfiedLinkError("Librairie twain introuvable : " + libraryPath);
		}
		return new JTwain();
	}

	public String getVersionDll() {
		try (BufferedReader reader = new BufferedReader(new FileReader(libraryPath))) {
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	private static File dossierSource(String name) {
		String sources = System.getProperty("jtwain.sources");
		return sources == null ? null : new File(sources, name);
	}

	public String[] getAvailableSources() {
		File dossier = dossierSource("");
		File[] sources = dossier == null ? null : dossier.listFiles(File::isDirectory);
		if (sources == null) {
			return new String[0];
		}
		String[] noms = new String[sources.length];
		for (int i = 0; i < sources.length; i++) {
			noms[i] = sources[i].getName();
		}
		Arrays.sort(noms);
		return noms;
	}

	public int openSource(String name) {
		File dossier = dossierSource(name);
		if (dossier == null || !dossier.isDirectory()) {
			return 0;
		}
		pages = dossier.listFiles(File::isFile);
		Arrays.sort(pages);
		pageSuivante = 0;
		return 1;
	}

	public String acquire(String name) throws IOException {
		if (!isNextImage()) {
			return null;
		}
		Path image = Files.createTempFile(Paths.get(System.getProperty("java.io.tmpdir")), "jtwain", ".img");
		Files.copy(pages[pageSuivante++].toPath(), image, StandardCopyOption.REPLACE_EXISTING);
		return image.toString();
	}

	public boolean isNextImage() {
		return pageSuivante < pages.length;
	}

	public void closeSource() {
		pages = new File[0];
		pageSuivante = 0;
	}

	/**
	 * None of these settings is read anywhere in this stub, so the acquired pages are plain copies
	 * of the files, whatever the settings are.
	 */
	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public void setDuplexEnabled(boolean duplexEnabled) {
		this.duplexEnabled = duplexEnabled;
	}

	public void setShowUI(boolean showUI) {
		this.showUI = showUI;
	}

	public void setPixelType(int pixelType) {
		this.pixelType = pixelType;
	}

	public void setPixelFlavor(int pixelFlavor) {
		this.pixelFlavor = pixelFlavor;
	}
}
