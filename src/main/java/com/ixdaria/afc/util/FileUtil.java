package com.ixdaria.afc.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
	/**
	 * Deletes a file, or a folder with all it holds. A link is removed, not followed. Like
	 * File.delete, a failure only returns false.
	 */
	public static boolean deleteTree(File fFile)
	{
		File[] afChild = Files.isSymbolicLink(fFile.toPath()) ? null : fFile.listFiles();
		for (int i = 0; afChild != null && i < afChild.length; i++)
			deleteTree(afChild[i]);
		return fFile.delete();
	}

	public static boolean deleteTree(String sPath)
	{
		return deleteTree(new File(sPath));
	}

	/** Copies one file's bytes to another file, replacing it. */
	public static void copy(File fSrc, File fDest) throws IOException
	{
		Files.copy(fSrc.toPath(), fDest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
