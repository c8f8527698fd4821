package com.belrorel.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A properties file: loaded from its file, and saved back to it by write()
 */
public class ContextProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private File file;

	public ContextProperties(File file) throws IOException {
		this.file = file;
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		}
	}

	public void write() throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, null);
		}
	}
}
