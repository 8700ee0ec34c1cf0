/*
 * Writes a two-file C++ project, runs the host with build id CL-251.23774 and the generate-UT
 * action with the caret on Read, and then searches the whole output for the test the page
 * receives. The expected mock class declares Put as well as Get, although Read calls only Get.
 */
package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * From the host start as CLion, signed in: the generate-UT action on a C++ method that calls a virtual method of
 * another class brings the model's gmock test back through the C/C++ post-processing, whose gmock step adds the
 * MOCK_METHOD lines of that class's other virtual methods to the model's mock class; the page gets the whole test.
 */
class CppGMockUTJobTest {
    @Test
    void mockClassGetsTheOtherVirtualMethods(@TempDir Path folder) throws Exception {
        Path src = Files.createDirectories(folder.resolve("project").resolve("src"));
        // Both methods of Store are virtual, so the test mocks Store rather than stubbing it; Read
        // calls only Get.
        Files.writeString(src.resolve("cache.h"), "class Store {\npublic:\n    virtual int Get(int key);\n"
            + "    virtual void Put(int key, int value);\n};\n\nclass Cache {\npublic:\n"
            + "    int Read(Store &store, int key);\n};\n");
        Files.writeString(src.resolve("cache.cpp"), "#include \"cache.h\"\n\nint Cache::Read(Store &store, int key)\n"
            + "{\n    return store.Get(key);\n}\n");
        // the caret on the function name "Read"
        String output = UtHostRun.run(folder, "CL-251.23774", "toolwindow huawei.codespiritToolWindow", "wait 3000",
            UtHostRun.PAGE_LOADED, UtHostRun.AGENT_CHOSEN, "open src/cache.cpp", "caret 32",
            "action code.chat.generateut", "wait 7500");

        // The value is JSON-escaped, so newlines appear as \n and the answer is wrapped in a cpp
        // code fence.
        assertTrue(output.contains("\"value\":\"``` cpp\\n#include <gtest/gtest.h>\\n#include <gmock/gmock.h>\\n\\n"
            + "class MockStore : public Store {\\npublic:\\n"
            + "    MOCK_METHOD(void, Put, (int key, int value), (override));\\n"
            + "    MOCK_METHOD(int, Get, (int key), (override));\\n};\\n\\nTEST(CacheTest, Read_001)\\n{\\n"
            + "    Cache object;\\n    MockStore store;\\n    EXPECT_NO_THROW(object.Read(store, 0));\\n}"), output);
        // The word mismatch must not appear anywhere in the output.
        assertTrue(!output.contains("mismatch"), output);
    }
}
