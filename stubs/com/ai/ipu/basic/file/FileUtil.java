package com.ai.ipu.basic.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the maker's file utility, which is not served: only the member this library calls.
 */
public class FileUtil {
    /**
     * Writes the stream to the file, replacing it, and closes the stream.
     */
    public static void writeFile(InputStream inputStream, String filePath) throws IOException {
        try (InputStream input = inputStream) {
            Files.copy(input, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
