package com.obsabex.jira.jexcel.pojo;

import com.atlassian.jira.util.Consumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;

/**
 * Copies a stream into the zip entry the caller has opened; the caller closes the entry.
 */
public class JexcelStreamConsumer implements Consumer<InputStream> {

	private final ZipArchiveOutputStream zout;

	public JexcelStreamConsumer(ZipArchiveOutputStream zout) {
		this.zout = zout;
	}

	@Override
	public void consume(InputStream in) {
		try {
			IOUtils.copy(in, zout);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
