/*
 * Writes the same two-file C++ project as the gmock case, except that Store::Get is not virtual.
 * It then runs the generate-UT action on Read and searches the output for the test the page
 * receives. The expected text shows the stub as the named function GetStub1, placed above the
 * comment that precedes TEST and referenced by name in stub.set.
 */
package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * From the host start as CLion, signed in: the generate-UT action on a C++ method that calls a non-virtual member
 * function of another class brings the model's cpp-stub test back through the C/C++ post-processing, whose stub step
 * moves the stub's lambda into a named static function before the test's comment; the page gets the whole test.
 */
class CppStubUTJobTest {
    @Test
    void stubLambdaBecomesNamedFunction(@TempDir Path folder) throws Exception {
        Path src = Files.createDirectories(folder.resolve("project").resolve("src"));
        // Get is a plain member function, which leads the model to use a stub rather than a mock.
        Files.writeString(src.resolve("cache.h"), "class Store {\npublic:\n    int Get(int key);\n};\n\n"
            + "class Cache {\npublic:\n    int Read(Store &store, int key);\n};\n");
        Files.writeString(src.resolve("cache.cpp"), "#include \"cache.h\"\n\nint Cache::Read(Store &store, int key)\n"
            + "{\n    return store.Get(key);\n}\n");
        // the caret on the function name "Read"
        String output = UtHostRun.run(folder, "CL-251.23774", "toolwindow huawei.codespiritToolWindow", "wait 3000",
            UtHostRun.PAGE_LOADED, UtHostRun.AGENT_CHOSEN, "open src/cache.cpp", "caret 32",
            "action code.chat.generateut", "wait 7500");

        // The named function takes the object pointer first, Store *obj, followed by Get's own
        // parameters, and returns 0.
        assertTrue(output.contains("\"value\":\"``` cpp\\n#include <gtest/gtest.h>\\n#include \\\"stub.h\\\"\\n\\n"
            + "static auto GetStub1(Store *obj, int key) { return 0; }\\n\\n"
            + "// stubs the non-virtual methods the method calls\\nTEST(CacheTest, Read_001)\\n{\\n"
            + "    Cache object;\\n    Stub stub;\\n    stub.set(ADDR(Store, Get), GetStub1);\\n"
            + "    EXPECT_NO_THROW(object.Read({}, 0));\\n}"), output);
    }
}
