/*
 * Unpacks a zip file into a folder while refusing entries whose paths would land outside it. Each
 * file entry is streamed into place through one shared 128 KiB buffer. A file whose bare name is a
 * key in `expectedDigests` is hashed with MD5 as it is written and compared with the stored hex
 * string; other files are copied as they are.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

public final class FileUtils
{
	/**
	 * Maps a bare file name to its expected lowercase, 32-character MD5 hex string. The match
	 * ignores which folder the entry is in.
	 */
	private static final Map<String, String> expectedDigests = new HashMap<>(3);

	@SneakyThrows
	public static void extractZip(final File resourceFile, final File toFolder) throws IOException, ChecksumMismatchException
	{
		final ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(resourceFile)));
		try
		{
			// 128 << 10 is 131072 bytes. The same buffer is reused for every entry.
			byte[] buffer = new byte[128 << 10];
			final String canonicalFolder = toFolder.getCanonicalPath();
			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null)
			{
				final File entryFile = new File(toFolder, zipEntry.getName());
				// refuse entries that would be written outside of the target folder
				final String canonicalEntry = entryFile.getCanonicalPath();
				// The separator is added so that a sibling such as /data/outx does not pass as
				// inside /data/out. An entry named "../x" resolves to /data/x and is rejected.
				if (!canonicalEntry.equals(canonicalFolder) && !canonicalEntry.startsWith(canonicalFolder + File.separator))
					throw new IOException("Zip entry outside of target directory: " + zipEntry.getName());
				final File directory = zipEntry.isDirectory() ? entryFile : entryFile.getParentFile();
				if (!directory.isDirectory() && !directory.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " + directory.getAbsolutePath());
				if (zipEntry.isDirectory())
					continue;
				final String fileName = entryFile.getName();
				if (expectedDigests.containsKey(fileName))
					copyVerifiedEntry(entryFile, zipInputStream, buffer, expectedDigests.get(fileName));
				else
					copyEntry(entryFile, zipInputStream, buffer);
			}
		}
		finally
		{
			zipInputStream.close();
		}
	}

	private static void copyEntry(final File target, final ZipInputStream zipInputStream, final byte[] buffer) throws IOException
	{
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream(target);
			int count;
			// `read` returns -1 at the end of the current entry, so this loop copies only one
			// entry.
			while ((count = zipInputStream.read(buffer)) != -1)
				fileOutputStream.write(buffer, 0, count);
		}
		finally
		{
			// Errors while closing are ignored, so a failure during copying is the one that
			// reaches the caller.
			if (fileOutputStream != null)
				try
				{
					fileOutputStream.close();
				}
				catch (IOException ignore)
				{
				}
		}
	}

	@SneakyThrows
	private static void copyVerifiedEntry(final File target, final ZipInputStream zipInputStream, final byte[] buffer, final String expectedMd5) throws IOException
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException("Exception while getting digest", e);
		}
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream(target);
			int count;
			while ((count = zipInputStream.read(buffer)) != -1)
			{
				fileOutputStream.write(buffer, 0, count);
				digest.update(buffer, 0, count);
			}
			final byte[] md5sum = digest.digest();
			final BigInteger bigInt = new BigInteger(1, md5sum);
			// `toString(16)` drops leading zeros, so the result is padded to 32 characters with
			// spaces and those spaces become '0'. A digest starting with byte 0x0a gives 31
			// digits, which become "0a…". The digits are lowercase.
			final String output = String.format("%32s", bigInt.toString(16)).replace(' ', '0');
			if (!expectedMd5.equals(output))
			{
				// The check runs only after the whole entry has been written, and the file is
				// closed in the finally block below.
				throw new ChecksumMismatchException();
			}
		}
		finally
		{
			if (fileOutputStream != null)
				try
				{
					fileOutputStream.close();
				}
				catch (IOException ignore)
				{
				}
		}
	}
}
