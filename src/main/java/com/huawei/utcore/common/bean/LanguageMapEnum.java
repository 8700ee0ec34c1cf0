/*
 * Table of file extensions, each tied to a language id and a telemetry label; several extensions
 * share one id, and no lookup method is defined here, so callers search values() themselves.
 */
package com.huawei.utcore.common.bean;

/**
 * 语言后缀枚举
 *
 */
public enum LanguageMapEnum {

    C("c", "c", "C"),
    /**
     * Header files with "h" are counted as C++, not C; only "c" yields the "c" id.
     */
    H("h", "cpp", "C++"),
    CPP("cpp", "cpp", "C++"),
    CC("cc", "cpp", "C++"),
    HPP("hpp", "cpp", "C++"),
    CXX("cxx", "cpp", "C++"),
    CP("cp", "cpp", "C++"),
    CPLUSPLUS("c++", "cpp", "C++"),
    INC("inc", "cpp", "C++"),
    INL("inl", "cpp", "C++"),
    MM("mm", "cpp", "C++"),
    HH("hh", "cpp", "C++"),
    HXX("hxx", "cpp", "C++"),
    HPLUSPLUS("h++", "cpp", "C++"),
    PH("ph", "cpp", "C++"),
    TPP("tpp", "cpp", "C++"),
    TXX("txx", "cpp", "C++"),
    JAVA("java", "java", "Java"),
    JSP("jsp", "java", "Java"),
    PY("py", "python", "Python"),
    GO("go", "go", "Go"),
    TS("ts", "typescript", "TypeScript"),
    JS("js", "javascript", "JavaScript"),
    /**
     * Ids such as "vue", "jsx", "tsx" and "rust" have no alias in Language, so Language.parse
     * turns them into UNDEFINED.
     */
    VUE("vue", "vue", "Vue"),
    JSX("jsx", "jsx", "JavaScriptXML"),
    TSX("tsx", "tsx", "TypeScriptXML"),
    ETS("ets", "arkts", "ArkTS"),
    /**
     * From here on most entries have an empty telemetry label, so code using getTelemetry must
     * accept the empty string.
     */
    XML("xml", "xml", ""),
    HTML("html", "html", "Html"),
    HTM("htm", "html", "Html"),
    CSS("css", "css", "Css"),
    RS("rs", "rust", ""),
    KT("kt", "kotlin", ""),
    KTS("kts", "kotlin", ""),
    PHP("php", "php", ""),
    RB("rb", "ruby", ""),
    CS("cs", "csharp", ""),
    FS("fs", "fsharp", ""),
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
    M("m", "matlab", ""),
    SWIFT("swift", "swift", ""),
    SB3("sb3", "scratch", ""),
    SPRITE3("sprite3", "scratch", ""),
    CBL("cbl", "cobol", ""),
    V("v", "verilog", ""),
    SCALA("scala", "scala", ""),
    R("r", "r", ""),
    LISP("lisp", "lisp", ""),
    PL("pl", "perl", ""),
    ADA("ada", "ada", ""),
    SCM("scm", "scheme", ""),
    GROOVY("groovy", "groovy", ""),
    LUA("lua", "lua", ""),
    JULIA("julia", "julia", "");

    /**
     * Stored lowercase and without a leading dot, for example "hpp" rather than ".hpp".
     */
    private final String extension;

    /**
     * Language id as a plain string, for example "cpp" for every C++ extension; it is not a
     * Language constant.
     */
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
