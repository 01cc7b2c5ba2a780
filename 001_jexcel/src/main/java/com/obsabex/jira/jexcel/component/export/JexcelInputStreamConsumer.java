package com.obsabex.jira.jexcel.component.export;

import com.atlassian.jira.util.io.InputStreamConsumer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;

/**
 * Writes an attachment into the zip as the entry entryLocation: opens it, copies the stream and
 * closes it.
 */
public class JexcelInputStreamConsumer implements InputStreamConsumer<Void> {

	private final ZipArchiveOutputStream zout;
	private final String entryLocation;

	public JexcelInputStreamConsumer(ZipArchiveOutputStream zout, String entryLocation) {
		this.zout = zout;
		this.entryLocation = entryLocation;
	}

	@Override
	public Void withInputStream(InputStream in) throws IOException {
		zout.putArchiveEntry(new ZipArchiveEntry(entryLocation));
		IOUtils.copy(in, zout);
		zout.closeArchiveEntry();
		return null;
	}
}
