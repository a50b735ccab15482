package com.lorrazo.cclebook.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips and unzips book, shelf and note folders.
 */
public class ZipUtils {

	/** Progress 0..100 of the running upZipFile, shown by the unzip dialog. */
	public static int zipPercent = 0;

	/** Unpacks the zip into folderPath, creating folders as needed. */
	public static void upZipFile(String zipPath, String folderPath) throws ZipException, IOException {
		zipPercent = 0;
		ZipFile zf = new ZipFile(zipPath);
		try {
			int total = Math.max(1, zf.size());
			int done = 0;
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File f = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(f);
					try {
						pipe(zf.getInputStream(entry), out);
					} finally {
						out.close();
					}
				}
				zipPercent = ++done * 100 / total;
			}
		} finally {
			zf.close();
		}
	}

	/** Zips the files and folders; a folder's entries start with its own name. */
	public static void zipFiles(Collection<File> resFiles, File zipFile) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (File f : resFiles) {
				zip(f, "", zos);
			}
		} finally {
			zos.close();
		}
	}

	private static void zip(File f, String prefix, ZipOutputStream zos) throws IOException {
		String name = prefix + f.getName();
		if (f.isDirectory()) {
			zos.putNextEntry(new ZipEntry(name + "/"));
			zos.closeEntry();
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					zip(child, name + "/", zos);
				}
			}
		} else {
			zos.putNextEntry(new ZipEntry(name));
			pipe(new FileInputStream(f), zos);
			zos.closeEntry();
		}
	}

	/** Copies in to out and closes in. */
	private static void pipe(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
	}
}
