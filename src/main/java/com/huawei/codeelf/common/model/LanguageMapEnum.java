/*
 * Fixed table linking a file extension, lowercase and without a dot, to a language identifier and
 * a telemetry label. Each constant passes the three strings to the constructor, and the getters
 * return them unchanged. Several extensions share one identifier; for example "hpp", "cc" and
 * "cxx" all give "cpp". Every extension string appears in only one constant, and many constants
 * carry an empty telemetry label. The enum has no lookup by extension.
 */
package com.huawei.codeelf.common.model;

/**
 * 语言映射对象
 */
public enum LanguageMapEnum {
    C("c", "c", "C"),

    /**
     * The "h" extension gives cpp and C++, not c, so plain C headers are labelled as C++.
     */
    H("h", "cpp", "C++"),

    CPP("cpp", "cpp", "C++"),

    CC("cc", "cpp", "C++"),

    HPP("hpp", "cpp", "C++"),

    CXX("cxx", "cpp", "C++"),

    CP("cp", "cpp", "C++"),

    /**
     * "c++" is not a valid Java identifier, so the constant name spells it out; HPLUSPLUS does the
     * same for "h++".
     */
    CPLUSPLUS("c++", "cpp", "C++"),

    INC("inc", "cpp", "C++"),

    INL("inl", "cpp", "C++"),

    /**
     * "mm" is grouped with cpp here.
     */
    MM("mm", "cpp", "C++"),

    HH("hh", "cpp", "C++"),

    HXX("hxx", "cpp", "C++"),

    HPLUSPLUS("h++", "cpp", "C++"),

    PH("ph", "cpp", "C++"),

    TPP("tpp", "cpp", "C++"),

    TXX("txx", "cpp", "C++"),

    JAVA("java", "java", "Java"),

    JSP("jsp", "jsp", "JSP"),

    /**
     * Python.
     */
    PY("py", "python", "Python"),

    /**
     * Go.
     */
    GO("go", "go", "Go"),

    /**
     * TypeScript
     */
    TS("ts", "typescript", "TypeScript"),

    /**
     * JavaScript
     */
    JS("js", "javascript", "JavaScript"),

    /**
     * Vue.js
     */
    VUE("vue", "vue", "Vue"),

    /**
     * JavaScript XML
     */
    JSX("jsx", "jsx", "JavaScriptXML"),

    /**
     * TypeScript XML
     */
    TSX("tsx", "tsx", "TypeScriptXML"),

    /**
     * ArkTS
     */
    ETS("ets", "arkts", "ArkTS"),

    /**
     * Empty telemetry label, like most entries after CSS.
     */
    XML("xml", "xml", ""),

    HTML("html", "html", "Html"),

    HTM("htm", "html", "Html"),

    CSS("css", "css", "Css"),

    /**
     * Rust
     */
    RS("rs", "rust", ""),

    /**
     * Kotlin
     */
    KT("kt", "kotlin", ""),

    /**
     * Kotlin Script
     */
    KTS("kts", "kotlin", ""),

    /**
     * PHP
     */
    PHP("php", "php", ""),

    /**
     * Ruby
     */
    RB("rb", "ruby", ""),

    /**
     * C#
     */
    CS("cs", "csharp", ""),

    /**
     * F#
     */
    FS("fs", "fsharp", ""),

    /**
     * SQL
     */
    SQL("sql", "sql", ""),

    JSON("json", "json", ""),

    SH("sh", "bash", ""),

    BAT("bat", "bat", ""),

    CMD("cmd", "bat", ""),

    PS1("ps1", "powershell", ""),

    VB("vb", "vb", ""),

    F("f", "fortran", ""),

    PAS("pas", "pascal", ""),

    ASM("asm", "asm", ""),

    /**
     * Only the extension decides the language, so every ".m" file is reported as matlab.
     */
    M("m", "matlab", ""),

    SWIFT("swift", "swift", ""),

    /**
     * 积木文件
     */
    SB3("sb3", "scratch", ""),

    /**
     * 积木文件角色文件
     */
    SPRITE3("sprite3", "scratch", ""),

    CBL("cbl", "cobol", ""),

    /**
     * 硬件编程语言
     */
    V("v", "verilog", ""),


    /**
     * Scala
     */
    SCALA("scala", "scala", ""),

    /*
     * R
     */
    R("r", "r", ""),

    /*
     * Common Lisp
     */
    LISP("lisp", "lisp", ""),

    /*
     * Perl
     */
    PL("pl", "perl", ""),

    /**
     * Ada
     */
    ADA("ada", "ada", ""),


    /*
     * Scheme
     */
    SCM("scm", "scheme", ""),

    /*
     * Groovy
     */
    GROOVY("groovy", "groovy", ""),

    /*
     * Lua
     */
    LUA("lua", "lua", ""),

    /*
     * Julia
     */
    JULIA("julia", "julia", "");

    /**
     * The three fields are final and set only once, by the constructor.
     */
    private final String extension;
    private final String language;
    private final String telemetry;

    LanguageMapEnum(String extension, String language, String telemetry) {
        this.extension = extension;
        this.language = language;
        this.telemetry = telemetry;
    }

    public String getExtension() {
        return extension;
    }

    public String getLanguage() {
        return language;
    }

    public String getTelemetry() {
        return telemetry;
    }

}
