/*
 * Stand-in for the product maker's file tool: deletes files, and folders with their content.
 */
package com.zoho.tools.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtil {

    public static void deleteFiles(String[] paths) throws IOException {
        for (String path : paths) {
            if (!Files.exists(Paths.get(path))) {
                continue;
            }
            List<Path> contents;
            try (Stream<Path> walk = Files.walk(Paths.get(path))) {
                contents = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            for (Path content : contents) {
                Files.delete(content);
            }
        }
    }
}
