/*
 * Fixed table that maps a file extension to a language identifier and a telemetry name, the same
 * three values LanguageMap holds. Each constant stores the strings from its declaration and
 * exposes them through plain getters. Several extensions share one language: every C++ source and
 * header extension maps to cpp. Many constants carry an empty telemetry name.
 */
package com.huawei.localcore.common.model;

/**
 * LanguageMapEnum
 */
public enum LanguageMapEnum {

    C("c", "c", "C"),
    /**
     * Plain h headers map to cpp, not c, while C sources use the c language.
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
    JSP("jsp", "jsp", "JSP"),
    PY("py", "python", "Python"),
    GO("go", "go", "Go"),
    TS("ts", "typescript", "TypeScript"),
    JS("js", "javascript", "JavaScript"),
    VUE("vue", "vue", "Vue"),
    JSX("jsx", "jsx", "JavaScriptXML"),
    TSX("tsx", "tsx", "TypeScriptXML"),
    ETS("ets", "arkts", "ArkTS"),
    /**
     * From here down most entries have an empty telemetry string, so getTelemetry returns ""
     * rather than null for them.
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
    /**
     * sb3 and sprite3 are two extensions for one language.
     */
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
     * Extensions are stored lowercase without a leading dot, for example "java" or "c++".
     */
    private final String extension;

    private final String language;

    private final String telemetry;

    LanguageMapEnum(String extension, String language, String telemetry) {
        this.extension = extension;
        this.language = language;
        this.telemetry = telemetry;
    }

    /**
     * getter of extension
     * @return extension
     */
    public String getExtension() {
        return extension;
    }

    /**
     * getter of language
     * @return language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * getter of telemetry
     * @return telemetry
     */
    public String getTelemetry() {
        return telemetry;
    }
}
