/*
 * Static helpers that read a UTF-8 file into a string, copy files and directory trees, and pack or
 * unpack zip archives. copyStream moves the bytes for every copy and zip operation, and the caller
 * opens and closes its streams. Directory copy and zip creation recurse into subdirectories, and
 * two string helpers split a slash-separated path.
 */
package com.ibm.cloudoe.ace.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	/**
	 * Decodes as UTF-8 in 4096-char chunks until read returns -1; an empty file yields "".
	 */
	public static String readFile(File file) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		
		char[] buf = new char[4096];
		try(InputStreamReader isr = new InputStreamReader(new FileInputStream(file), Charset.forName("utf-8"))) {
			int read = 0;
			while (read >= 0) {
				read = isr.read(buf, 0, 4096);
				if (read >= 0) {
					sb.append(buf, 0, read);
				}
			}
		}
		return sb.toString();
	}

	public static void copyfile(File srcFile, File dstFile) throws IOException {
		try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(dstFile);) {
			copyStream(in, out);
		}
	}

	/**
	 * Copies until read signals end of stream and neither flushes nor closes either stream, which
	 * lets writeZipDir write several files into one open ZipOutputStream.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * srcDir must be an existing directory, since listFiles returns null otherwise; the same
	 * filter applies at every level, so a rejected directory is skipped with all its contents.
	 */
	public static void copyDirectory(File srcDir, File dstDir, FileFilter filter) throws IOException {
		dstDir.mkdirs();
		File[] srcFiles = (filter != null) ? srcDir.listFiles(filter) : srcDir.listFiles();
		for (int i = 0; i < srcFiles.length; i++) {
			File srcFile = srcFiles[i];
			File dstFile = new File(dstDir, srcFile.getName());
			if (srcFile.isFile()) {
				copyfile(srcFile, dstFile);
			} else {
				copyDirectory(srcFile, dstFile, filter);
			}
		}
	}

	public static void unzipFile(File aZipFile, String outputPath) throws IOException {
		File outputDir = new File(outputPath);
		outputDir.mkdirs();
		ZipFile zipFile = new ZipFile(aZipFile);
		try {
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) entries.nextElement();
				// Directory entries are skipped; the folders a file needs are created from its own
				// path.
				if (!zipEntry.isDirectory()) {
					File outputFile = new File(outputDir, zipEntry.getName());
					// Reject entries whose names would resolve outside the output directory
					if (!outputFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
						throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
					}
					outputFile.getParentFile().mkdirs();
					try (InputStream is = zipFile.getInputStream(zipEntry);
							FileOutputStream out = new FileOutputStream(outputFile);) {
						copyStream(is, out);
					}
				}
			}
		} finally {
			zipFile.close();
		}
	}

	public static void createZipFile(File from, File zipFile) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			writeZipDir(from, zos, "");
		}
	}

	/**
	 * Entry names are relative to the root given to createZipFile and use "/" separators, so
	 * root/a/b.txt becomes "a/b.txt"; directories get no entry, so empty ones are not stored.
	 */
	private static void writeZipDir(File from, ZipOutputStream zos, String prefix) throws IOException {
		File[] files = from.listFiles();
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isDirectory()) {
				writeZipDir(files[i], zos, prefix + name + "/");
			} else {
				ZipEntry entry = new ZipEntry(prefix + name);
				zos.putNextEntry(entry);
				try (InputStream in = new FileInputStream(files[i])) {
					copyStream(in, zos);
				}
				zos.closeEntry();
			}
		}
	}
	
	/**
	 * Only a slash at index 2 or later counts: "a/b/c.txt" gives "a/b", while "/x" and "a/c" give
	 * null.
	 */
	public static String getDirectoryName(String name) {
		int inx = name.lastIndexOf("/");
		if (inx > 1) {
			return name.substring(0, inx);
		}
		return null;
	}
	
	/**
	 * Same index rule: "ab/c.txt" gives "c.txt", but "a/c.txt" comes back unchanged.
	 */
	public static String getFileName(String name) {
		int inx = name.lastIndexOf("/");
		if (inx > 1) {
			return name.substring(inx+1);
		}
		return name;
	}
}
