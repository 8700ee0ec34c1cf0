/*
 * Holds the requirements an MCP server declares: a protocol version, a map of engine settings, and
 * lists of operating system and CPU strings. fastjson reads and writes them under the JSON keys
 * mcpProtocol, engines, os and cpu, and Lombok's @Data generates the accessors. The three nested
 * enums each pair a constant with a lowercase string code exposed through a getter.
 */
package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * MCP服务需求条件
 *
 */
@Data
public class MktServerDemand {

    /**
     * MCP协议版本
     */
    @JSONField(name = "mcpProtocol")
    private String mcpProtocol;

    /**
     * MCP支持运行的引擎环境
     */
    @JSONField(name = "engines")
    private Map<String, String> engines;

    /**
     * MCP支持的操作系统
     */
    @JSONField(name = "os")
    private List<String> os;

    /**
     * MCP支持的架构
     */
    @JSONField(name = "cpu")
    private List<String> cpu;


    /**
     * MCP支持运行的引擎环境
     */
    public enum EngineEnum {
        /**
         * Each constant stores its code unchanged, so PYTHON.getEngine() returns "python".
         */
        NODE("node"),
        PYTHON("python");

        private final String engine;


        EngineEnum(String engine) {
            this.engine = engine;
        }

        public String getEngine() {
            return engine;
        }
    }

    /**
     * MCP支持的操作系统
     */
    public enum OsEnum {
        /**
         * getOs returns the one stored code, "arm".
         */
        ARM("arm");

        private final String os;

        OsEnum(String os) {
            this.os = os;
        }

        public String getOs() {
            return os;
        }
    }

    /**
     * MCP支持的架构
     */
    public enum CpuEnum {
        /**
         * The code is stored in a field named os, so DARWIN.getOs() returns "darwin".
         */
        LINUX("linux"),
        DARWIN("darwin");

        private final String os;

        CpuEnum(String os) {
            this.os = os;
        }

        public String getOs() {
            return os;
        }
    }
}
