package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The Maven project the Java unit-test jobs are tried on: the class com.example.Calculator with its add method, and an
 * empty test source folder.
 */
public final class JavaSample {
    private JavaSample() {
    }

    /** Writes the project into the folder and returns its source package folder. */
    public static Path calculator(Path folder) throws IOException {
        Path source = Files.createDirectories(folder.resolve("src/main/java/com/example"));
        Files.createDirectories(folder.resolve("src/test/java"));
        Files.writeString(folder.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion>"
            + "<groupId>com.example</groupId><artifactId>calc</artifactId><version>1.0</version></project>");
        Files.writeString(source.resolve("Calculator.java"), "package com.example;\n\npublic class Calculator {\n"
            + "    public int add(int a, int b) {\n        return a + b;\n    }\n}\n");
        return source;
    }

    /** The group:artifact of each library of the project's pom, its own and those they bring in, as the host imports them. */
    public static List<String> libraries(Path folder) {
        return HostMavenRepository.libraries(folder.resolve("pom.xml")).stream().map(l -> l[0] + ":" + l[1]).toList();
    }
}
