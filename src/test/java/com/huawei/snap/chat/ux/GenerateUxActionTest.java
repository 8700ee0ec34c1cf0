package com.huawei.snap.chat.ux;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * ArkTS UI from a design export: the signed-in user runs the action on a zip (pages/export.json, preview.png) in a
 * HarmonyOS project; the preview goes to the media folder, the design to the recognition model (cloud stand-in), and
 * the page is written as an .ets file with the module's config files (placeholder code: this edition marks no network
 * reachable, so the chat model is not asked); a zip whose entry leads out of its folder is not unpacked.
 */
class GenerateUxActionTest {
    private static final String TEXT = "{\"type\":\"text\",\"id\":\"2\",\"name\":\"title\",\"index\":1,\"value\":\"Hello\","
        + "\"properties\":{},\"style\":{\"frame\":{\"x\":20,\"y\":40,\"width\":200,\"height\":30}}}";

    private static final String BUTTON = "{\"type\":\"Button\",\"id\":\"3\",\"name\":\"ok\",\"index\":2,\"value\":\"OK\","
        + "\"properties\":{},\"style\":{\"frame\":{\"x\":20,\"y\":100,\"width\":120,\"height\":40}}}";

    @Test
    void aDesignZipBecomesAnArkTsPage(@TempDir Path folder) throws Exception {
        Path media = Files.createDirectories(folder.resolve("entry/src/main/resources/base/media"));
        Path zip = folder.resolve("design.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pages/export.json"));
            out.write(("{\"type\":\"Group\",\"id\":\"1\",\"name\":\"Home\",\"index\":0,\"value\":\"\",\"properties\":{},"
                + "\"style\":{\"frame\":{\"x\":0,\"y\":0,\"width\":360,\"height\":780}},\"children\":[" + TEXT + ","
                + BUTTON + "]}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("images/preview.png"));
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", (OutputStream) out);
        }
        Path notes = Files.writeString(Files.createDirectories(folder.resolve("temp")).resolve("notes.txt"), "mine");
        Path bad = folder.resolve("bad.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(bad))) {
            out.putNextEntry(new ZipEntry("../../outside.json"));
        }
        List<String> lines = run(folder, "login", "browser", "wait 3000", "answer " + zip,
            "action com.huawei.snap.chat.ux.ability.GenerateUxAction", "wait 8000", "answer " + bad,
            "action com.huawei.snap.chat.ux.ability.GenerateUxAction", "wait 2000");
        String output = String.join("\n", lines);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/ux-cv-model")), output);
        assertTrue(Files.exists(media.resolve("preview.png")) && Files.exists(media.resolve("result.png")), output);
        String page = Files.readString(folder.resolve("entry/src/main/ets/pages/Index.ets"));
        assertTrue(page.startsWith("@Entry @Component struct Index {") && page.contains("Text('Hello')")
            && page.contains("Button('OK'"), page);
        assertTrue(Files.readString(folder.resolve("entry/src/main/resources/base/profile/main_pages.json"))
            .contains("\"pages/Index\""), output);
        assertFalse(Files.exists(folder.resolve("outside.json")), output);
        // the user's own file beside the unpacked design stays
        assertTrue(Files.exists(notes) && !Files.exists(folder.resolve("temp/design")), output);
    }

    @Test
    void aRadioGetsItsValueAsAString(@TempDir Path folder) throws Exception {
        String page = pageOf(folder, "{\"type\":\"Radio\",\"id\":\"4\",\"name\":\"pick\",\"index\":1,\"value\":\"\","
            + "\"properties\":{},\"style\":{\"frame\":{\"x\":20,\"y\":40,\"width\":24,\"height\":24}}}");
        // the radio's value is a string literal, not a name the page never declares
        assertTrue(page.contains("value: 'Radio4'"), page);
    }

    @Test
    void aCardWhoseOnlyChildCoversItKeepsItsBackground(@TempDir Path folder) throws Exception {
        String page = pageOf(folder, TEXT + ",{\"type\":\"Group\",\"id\":\"5\",\"name\":\"card\",\"index\":2,"
            + "\"value\":\"\",\"properties\":{},\"style\":{\"frame\":{\"x\":20,\"y\":100,\"width\":120,\"height\":40},"
            + "\"backgroundColor\":{\"r\":255,\"g\":0,\"b\":0,\"a\":255}},\"children\":[" + BUTTON + "]}");
        // the button takes the card's place and keeps the card's red background
        assertTrue(page.contains("FF0000"), page);
    }

    /** Runs the action on a design zip whose Home page holds these children; the .ets page it writes. */
    private static String pageOf(Path folder, String children) throws Exception {
        Files.createDirectories(folder.resolve("entry/src/main/resources/base/media"));
        Path zip = folder.resolve("design.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pages/export.json"));
            out.write(("{\"type\":\"Group\",\"id\":\"1\",\"name\":\"Home\",\"index\":0,\"value\":\"\",\"properties\":{},"
                + "\"style\":{\"frame\":{\"x\":0,\"y\":0,\"width\":360,\"height\":780}},\"children\":[" + children + "]}")
                .getBytes(StandardCharsets.UTF_8));
        }
        List<String> lines = run(folder, "login", "browser", "wait 3000", "answer " + zip,
            "action com.huawei.snap.chat.ux.ability.GenerateUxAction", "wait 8000");
        Path page = folder.resolve("entry/src/main/ets/pages/Index.ets");
        assertTrue(Files.exists(page), String.join("\n", lines));
        return Files.readString(page);
    }

    private static List<String> run(Path folder, String... commands) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output.lines().toList();
    }
}
