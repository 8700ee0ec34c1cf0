/*
 * Holds public string constants whose values are lowercase dotted identifiers rather than display
 * text, grouped by the existing comments into dialog, settings, notification, action, evolution,
 * menu and validation entries. Nothing here computes or looks anything up; each constant fixes one
 * identifier so that every place naming it uses the same text. Related entries share a dotted
 * stem, and help, note or confirm variants add one more segment to a base value.
 */
package com.huawei.utcore.common.utils;

/**
 * Every field is static final and set from a literal, so each is a compile-time constant whose
 * value Java copies into every class that reads it; after changing a value, the classes that use
 * it must be rebuilt as well.
 */
public class I18nConstant {
    /**
     * Unlike every other value in the class, this one does not begin with "ut.", so anything that
     * selects entries by that prefix passes over it.
     */
    public static final String DEVECO_ARKTS_NOT_SUPPORT_TIP = "deveco.arkts.not.support.tip";

    // Generate UnitTest Dialog
    public static final String GENERATE_UNIT_TEST = "ut.generate.unit.test";
    /**
     * Both class entries share the "ut.test.class." stem and differ only in their last segment.
     */
    public static final String TEST_CLASS_PACKAGE = "ut.test.class.package";
    public static final String TEST_CLASS_NAME = "ut.test.class.name";

    public static final String TEST_SOURCE_ROOT = "ut.test.source.root";
    /**
     * The note entry is the root entry's value plus ".note", the same base-plus-segment pattern
     * the ".help" entries below follow.
     */
    public static final String TEST_SOURCE_ROOT_NOTE = "ut.test.source.root.note";
    public static final String GENERATE_STRATEGY = "ut.generate.strategy";
    public static final String TEMPLATE_BASIC = "ut.template.basic";
    public static final String TEMPLATE_EMPTY = "ut.template.empty";
    public static final String TEST_FRAMEWORK = "ut.test.framework";
    public static final String MOCK_FRAMEWORK = "ut.mock.framework";
    public static final String MOCK_STATIC = "ut.mock.static";
    public static final String TEST_DATA_ENHANCEMENT = "ut.test.data.enhancement";
    /**
     * A help value is its option's value with ".help" appended, e.g. "ut.test.data.enhancement"
     * becomes "ut.test.data.enhancement.help"; changing one without the other leaves the two no
     * longer paired by text.
     */
    public static final String TEST_DATA_ENHANCEMENT_HELP = "ut.test.data.enhancement.help";
    public static final String ASSERTION_FRAMEWORK = "ut.assertion.framework";


    /**
     * The select entries share "ut.select."; SELECTED's value "ut.selected" starts with
     * "ut.select" but not with that dotted stem.
     */
    public static final String SELECT_METHOD = "ut.select.method";
    public static final String SELECT_ALL = "ut.select.all";
    public static final String SELECT_NONE = "ut.select.none";
    public static final String SELECT_INVERT = "ut.select.invert";
    public static final String SELECTED = "ut.selected";
    public static final String SELECT_MOCK = "ut.select.mock";
    public static final String COVERED = "ut.covered";
    public static final String UNCOVERED = "ut.uncovered";
    public static final String TEST_DIRECTORY = "ut.test.directory";
    public static final String TEST_FILE_NAME = "ut.test.file.name";
    public static final String PARAMETERIZED_TEST = "ut.parameterized.test";
    public static final String MOCK_STRATEGY = "ut.mock.strategy";

    /**
     * The value is "ut.enable.generate", without the second "ut" the constant name carries, so
     * search for its text by value, not by name.
     */
    public static final String ENABLE_UT_GENERATE = "ut.enable.generate";
    public static final String USE_LLM_ENHANCE = "ut.use.llm.enhance";
    public static final String USE_LLM_ENHANCE_HELP = "ut.use.llm.enhance.help";
    public static final String ENABLE_BRANCH_DEPTH_COVERAGE = "ut.enable.branch.depth.coverage";
    public static final String ENABLE_BRANCH_DEPTH_COVERAGE_HELP = "ut.enable.branch.depth.coverage.help";
    /**
     * Three levels hang off one stem here: the option, its help (".help") and the help's
     * ".suffix"; the declaration wraps onto the next line only for length.
     */
    public static final String ENABLE_BRANCH_DEPTH_COVERAGE_HELP_SUFFIX =
        "ut.enable.branch.depth.coverage.help.suffix";
    public static final String USE_RAG = "ut.use.rag";
    public static final String USE_RAG_HELP = "ut.use.rag.help";
    public static final String ENABLE_DIRECTORY_GENERATE = "ut.enable.directory.generate";
    public static final String AUTO_CHECK = "ut.auto.check";
    public static final String HINT_ON_CLASS_NAME = "ut.hint.on.class.name";
    public static final String HINT_ON_METHOD_NAME = "ut.hint.on.method.name";
    public static final String HINT_ON_LINE_MARKER = "ut.hint.on.line.marker";
    public static final String HINT_ON_NOTIFICATION = "ut.hint.on.notification";
    public static final String CHECK_DATA_ENTITY = "ut.check.data.entity";
    public static final String CHECK_TEST_FRAMEWORK = "ut.check.test.framework";
    /**
     * The disable entry is the check-framework value plus ".disable".
     */
    public static final String CHECK_TEST_FRAMEWORK_DISABLE = "ut.check.test.framework.disable";
    public static final String GENERATE_CONTENT = "ut.generate.content";
    public static final String GENERATE_ASSERT_THROW = "ut.generate.assert.throw";
    public static final String GENERATE_ASSERT_THROW_HELP = "ut.generate.assert.throw.help";
    public static final String GENERATE_CASE_DESCRIPTION = "ut.generate.case.description";
    public static final String GENERATE_PUBLIC_MODIFIER = "ut.generate.public.modifier";
    public static final String GENERATE_ASSERTION = "ut.generate.assertion";
    public static final String GENERATE_ASSERTION_MESSAGE = "ut.generate.assertion.message";
    public static final String GENERATE_ASSERTIONS_WITH_ASSERTJ = "ut.generate.assertions.with.assertj";
    public static final String GENERATE_METHOD_NAME_WITH_LLM = "ut.generate.method.name.with.llm";
    public static final String GENERATE_METHOD_NAME_WITH_LLM_HELP = "ut.generate.method.name.with.llm.help";
    public static final String GENERATE_CASE_JAVADOC = "ut.generate.case.javadoc";
    public static final String GENERATE_VERIFICATION = "ut.generate.verification";
    public static final String GENERATE_VERIFICATION_HELP = "ut.generate.verification.help";
    public static final String FILE_AND_CLASS_HEADER_TEMPLATE = "ut.file.and.class.header.template";
    public static final String FILE_AND_CODE_TEMPLATE = "ut.file.and.code.template";
    public static final String METHOD_NAME_STYLE = "ut.method.name.style";
    public static final String METHOD_NAME_STYLE_HELP = "ut.method.name.style.help";
    public static final String METHOD_NAME_SUFFIX = "ut.method.name.suffix";
    public static final String METHOD_NAME_TEMPLATE = "ut.method.name.template";
    public static final String METHODS_HELP_TEXT = "ut.methods.help.text";
    public static final String OTHER_CONFIG = "ut.other.config";
    public static final String AUTO_UPDATE_PLUGIN = "ut.auto.update.plugin";
    public static final String EDIT_METHOD_NAME_TEMPLATE = "ut.edit.method.name.template";
    public static final String EXAMPLE = "ut.example";
    /**
     * "ut.method.name" is itself the leading part of the style, suffix and template values above,
     * so only an exact comparison tells it apart from them.
     */
    public static final String METHOD_NAME = "ut.method.name";
    public static final String EXECUTION_RESULT = "ut.execution.result";
    public static final String CONDITIONS_GIVEN = "ut.conditions.given";
    public static final String INVALID_NOTICE = "ut.invalid.notice";
    /**
     * The exist, confirm, overwrite, append, merge and create entries all begin with
     * "ut.test.file."; the confirm value is the exist value plus ".confirm".
     */
    public static final String TEST_FILE_EXIST = "ut.test.file.exist";
    public static final String TEST_FILE_EXIST_CONFIRM = "ut.test.file.exist.confirm";
    public static final String TEST_FILE_OVERWRITE = "ut.test.file.overwrite";
    public static final String TEST_FILE_APPEND = "ut.test.file.append";
    public static final String TEST_FILE_MERGE = "ut.test.file.merge";
    public static final String TEST_FILE_CREATE = "ut.test.file.create";

    // notification
    public static final String OK = "ut.ok";

    public static final String CANCEL = "ut.cancel";

    /**
     * This value is GENERATE_UNIT_TEST's value with ".failed" added, so a prefix match on
     * "ut.generate.unit.test" also hits this entry and the LLM menu entry.
     */
    public static final String GENERATE_UNIT_TEST_FAILED = "ut.generate.unit.test.failed";

    public static final String WRITE_TEST_FILE_FAILED = "ut.write.test.file.failed";

    public static final String UNIT_TEST_NOT_FOUND = "ut.unit.test.not.found";

    public static final String NO_METHOD_NAME_RECOMMENDED = "ut.no.method.name.recommended";

    public static final String UNIT_TEST_COPIED = "ut.unit.test.copied";

    public static final String EXECUTE_UNIT_TEST = "ut.execute.unit.test";

    public static final String NO_ASSERTION_TO_FIX = "ut.no.assertion.to.fix";

    /**
     * NO_ASSERTION_TO_FIX and ASSERTION_FIXED use different stems, "ut.no.assertion" and
     * "ut.assertion", so they do not group under one prefix.
     */
    public static final String ASSERTION_FIXED = "ut.assertion.fixed";

    public static final String ADD_DEPENDENCY = "ut.add.dependency";

    public static final String ADD_DEPENDENCY_MSG = "ut.add.dependency.msg";

    public static final String RENAME_METHOD_NAME = "ut.rename.method.name";

    // action text
    public static final String AVAILABILITY_SUPPORTED = "ut.availability.supported";
    /**
     * Each availability value is "ut.availability." followed by the rest of the constant name in
     * lowercase dotted form.
     */
    public static final String AVAILABILITY_NOT_SUPPORTED = "ut.availability.not.supported";
    public static final String AVAILABILITY_NOT_A_FILE = "ut.availability.not.a.file";
    public static final String AVAILABILITY_NOT_A_CLASS = "ut.availability.not.a.class";
    public static final String AVAILABILITY_TEST_FILE = "ut.availability.test.file";
    public static final String AVAILABILITY_ABSTRACT_CLASS = "ut.availability.abstract.class";
    public static final String AVAILABILITY_INTERFACE = "ut.availability.interface";
    public static final String AVAILABILITY_ENUMERATION = "ut.availability.enumeration";
    public static final String AVAILABILITY_NO_VALID_METHOD = "ut.availability.no.valid.method";
    public static final String AVAILABILITY_NOT_VALID_METHOD = "ut.availability.not.valid.method";
    public static final String AVAILABILITY_NO_VALID_METHOD_IN_ENTITY = "ut.availability.no.valid.method.in.entity";
    public static final String AVAILABILITY_NOT_A_DIRECTORY = "ut.availability.not.a.directory";
    public static final String AVAILABILITY_TEST_DIRECTORY = "ut.availability.test.directory";
    public static final String AVAILABILITY_NO_SOURCE_FILE = "ut.availability.no.source.file";
    public static final String AVAILABILITY_NOT_MAIN_CLASS = "ut.availability.not.main.class";
    public static final String AVAILABILITY_NOT_PROJECT_CONTAINS_FILE = "ut.availability.not.project.contains.file";
    /**
     * These two entries sit among the availability ones, but their values do not carry the
     * "ut.availability." stem.
     */
    public static final String GENERATE_TEST_CASE_WITH_NULL_TEST_DATA = "ut.generate.test.case.with.null.test.data";
    public static final String USE_H2_DATABASE = "ut.use.h2.database";

    // test case evolution
    public static final String TEST_CASE_EVOLUTION = "ut.test.case.evolution";
    /**
     * The dialog and not-found entries use the "ut.evolution." stem, while the group's first entry
     * uses "ut.test.case.evolution".
     */
    public static final String EVOLUTION_DIALOG_TITLE = "ut.evolution.dialog.title";
    public static final String EVOLUTION_NOT_FOUND_MSG = "ut.evolution.not.found.msg";


    // menu
    public static final String UT_OPEN_TEST_FILE = "ut.open.test.file";
    /**
     * The value extends GENERATE_UNIT_TEST's value with ".with.llm" rather than echoing the
     * constant name; RENAME_WITH_LLM likewise maps to "ut.rename.method.with.llm".
     */
    public static final String GENERATE_WITH_LLM = "ut.generate.unit.test.with.llm";
    public static final String RENAME_WITH_LLM = "ut.rename.method.with.llm";
    public static final String FIX_ASSERTION = "ut.fix.assertion";
    public static final String PRE_PROCESS = "ut.pre.process";
    public static final String POST_PROCESS = "ut.post.process";
    public static final String UT_SETTINGS = "ut.settings";
    public static final String UT_HELP = "ut.help";


    // valid test package or class name
    public static final String VALID_PKG_NONCOMPLIANCE = "ut.valid.pkg.noncompliance";
    /**
     * All three validation values share the "ut.valid." stem and end in ".noncompliance".
     */
    public static final String VALID_CLS_NONCOMPLIANCE = "ut.valid.cls.noncompliance";
    public static final String VALID_METHOD_NAME_TEMPLATE_NONCOMPLIANCE = "ut.valid.method.name.template.noncompliance";

    public static final String NOTHING_TO_SHOW = "ut.nothing.to.show";

    public static final String NOT_MAVEN_PROJECT = "ut.not.maven.project";

    // directory permission
    public static final String ERR_DIR_PERMISSION = "ut.not.dir.permission";

    /**
     * Like the rest of the class, this is a plain literal with no state or methods around it, so
     * adding an entry needs only one more declaration of the same form.
     */
    public static final String SKIP_MUTATION_TEST = "ut.skip.mutation.test";

}
