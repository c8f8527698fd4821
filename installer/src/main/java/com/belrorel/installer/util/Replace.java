package com.belrorel.installer.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Replace {

	/**
	 * Replaces every occurrence of the token in the file with the value, rewriting the file in place
	 */
	public static void replace(String filePath, String token, String value) throws IOException {
		Path path = Path.of(filePath);
		String content = new String(Files.readAllBytes(path));
		Files.write(path, content.replace(token, value).getBytes());
	}
}
