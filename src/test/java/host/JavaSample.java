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
        // A minimal pom with no dependencies and no plugins.
        Files.writeString(folder.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion>"
            + "<groupId>com.example</groupId><artifactId>calc</artifactId><version>1.0</version></project>");
        Files.writeString(source.resolve("Calculator.java"), "package com.example;\n\npublic class Calculator {\n"
            + "    public int add(int a, int b) {\n        return a + b;\n    }\n}\n");
        return source;
    }

    /**
     * Gives the project a pom whose tests use JUnit 5 (the build's own version) and the user's local Maven repository
     * in its home.
     */
    public static void junit5(Path folder) throws IOException {
        // This overwrites the pom that calculator wrote, so it has to be called after it.
        Files.writeString(folder.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>com.example"
            + "</groupId><artifactId>calc</artifactId><version>1.0</version><properties><maven.compiler.release>17"
            + "</maven.compiler.release><junit.version>5.11.3</junit.version></properties><dependencies><dependency>"
            + "<groupId>org.junit.jupiter</groupId><artifactId>junit-jupiter</artifactId><version>${junit.version}"
            + "</version><scope>test</scope></dependency></dependencies><build><plugins><plugin><artifactId>"
            + "maven-resources-plugin</artifactId><version>3.3.1</version></plugin><plugin><artifactId>"
            + "maven-compiler-plugin</artifactId><version>3.13.0</version></plugin></plugins></build></project>");
        // home/.m2 links to the user's own repository, so a run whose user home is the folder's
        // home reuses what is already downloaded; it throws if home/.m2 already exists.
        Files.createSymbolicLink(Files.createDirectories(folder.resolve("home")).resolve(".m2"),
            Path.of(System.getProperty("user.home"), ".m2"));
    }

    /** The group:artifact of each library of the project's pom, its own and those they bring in, as the host imports them. */
    public static List<String> libraries(Path folder) {
        // Each entry is an array with the group at index 0 and the artifact at index 1.
        return HostMavenRepository.libraries(folder.resolve("pom.xml")).stream().map(l -> l[0] + ":" + l[1]).toList();
    }
}
