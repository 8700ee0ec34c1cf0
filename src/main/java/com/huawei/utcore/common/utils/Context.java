/*
 * Declares only string constants, which in an interface are implicitly public, static and final,
 * so any class can read them as Context.NAME or inherit them by implementing the interface. Most
 * values are the constant name in lower snake_case, but a few use other spellings and several
 * pairs differ only by a plural s or a suffix, so callers should refer to the constant rather than
 * retype its text. Some names come in numbered series, each with its own fixed length.
 */
package com.huawei.utcore.common.utils;

/**
 * 公共通用常量
 */
public interface Context {
    /**
     * Values are literal text, so renaming a constant leaves its string unchanged, while editing a
     * value changes every string built or compared with it; because these are constant
     * expressions, classes that use them must be recompiled to see a new value.
     */
    String LANGUAGE = "language";
    String SUB_TASK = "sub_task";
    String FIX_STAGE = "fix_stage";
    String IDE = "ide";
    String CODE = "code";
    String UT_SCENE = "ut_scene";
    String TEST_FRAMEWORK = "test_framework";
    String MOCK_FRAMEWORK = "mock_framework";

    /**
     * Plural and singular forms in this interface are different strings, for example CALLEE_NAMES,
     * CALLEES, CALLEE_LIST and CALLEE_INFOS, so each must be referred to by its own constant.
     */
    String SOURCE_METHOD_NAME = "source_method_name";
    String CALLEE_NAMES = "callee_names";
    String PARAMETERS_DEFINITIONS = "parameters_definitions";
    String SOURCE_METHOD_RETURN_TYPE_CLASS_CONSTRUCTORS = "source_method_return_type_class_constructors";
    String SOURCE_METHOD_RETURN_TYPE_CLASS_FIELDS = "source_method_return_type_class_fields";
    String OTHER_FUNCTIONS = "other_functions";
    String STATIC_CALLEES = "static_callees";
    String PRIVATE_CALLEES = "private_callees";
    String FIELDS = "fields";
    String SOURCE_CLASS_CONSTRUCTORS = "source_class_constructors";
    String CLS = "cls";
    String SOURCE_CLASS_IMPORTS = "source_class_imports";
    String TEST_CLASS_IMPORTS = "test_class_imports";
    String TEST_CLASS_CONTEXT = "test_class_context";
    String PACKAGE_INFO = "package_info";
    String CALLEES = "callees";
    String TEST_CLASS_FIELDS = "test_class_fields";

    String HAS_NON_STATIC_SOURCE_CLASS_CALLEE = "has_non_static_source_class_callee";
    String IS_PRIVATE_METHOD = "is_private_method";
    String IS_STATIC_METHOD = "is_static_method";

    String USE_RAG = "use_rag";
    String BRANCH_INFOS = "branch_infos";
    String SIMPLE_SOURCE_CODE = "simple_source_code";

    String SOURCE_METHOD_FILE_PATH = "source_method_file_path";
    String METHOD_RETURN_TYPE = "method_return_type";
    String SOURCE_METHOD_CLASS = "source_method_class";
    /**
     * Its text differs from SOURCE_CLASS_CONSTRUCTOR_MAP below, so the two names are not
     * interchangeable.
     */
    String SOURCE_CLASS_TYPE_CONSTRUCTORS_MAP ="source_class_type_constructors_map";
    String SOURCE_FILE_INCLUDE_INFO = "source_file_include_info";
    /**
     * Differs from BRANCH_INFOS only by the trailing s; they are separate strings.
     */
    String BRANCH_INFO = "branch_info";
    String SOURCE_METHOD_SIGNATURE = "source_method_signature";
    String SOURCE_METHOD_SIGNATURE_WITH_COMMENT = "source_method_signature_with_comment";
    String SOURCE_FILE_NAMESPACE_LIST = "source_file_namespace_list";
    /**
     * Plural counterpart of SOURCE_CLASS_SINGLETON_METHOD further down; the two values differ by
     * one letter.
     */
    String SOURCE_CLASS_SINGLETON_METHODS = "source_class_singleton_methods";
    String SOURCE_CLASS_FIELDS = "source_class_fields";
    String SOURCE_FILE_GLOBAL_FIELDS = "source_file_global_fields";
    String PARAM_TYPE_AND_DEFINITION = "param_type_and_definition";
    String RELATED_INFOS = "related_infos";
    String RETURN_TYPE_AND_DEFINITION = "return_type_and_definition";
    String CALLEES_MAP = "callees_map";
    String START_ROW = "start_row";
    String END_ROW = "end_row";
    String SOURCE_METHOD_CLASS_NAME = "source_method_class_name";
    String SOURCE_FILE_CODE = "source_file_code";
    String COMPOSING_SOURCE_CODE = "composing_source_code";
    String SOURCE_METHOD_CLASS_CODE = "source_method_class_code";
    String SOURCE_FILE_PATH = "source_file_path";
    String SOURCE_FILE_IMPORTS = "source_file_imports";
    String USED_GLOBAL_VARIABLES = "used_global_variables";
    String TEST_METHOD_NAME = "test_method_name";
    String CALLEE_MOCK_TYPE = "callee_mock_type";
    String CALLEE_METHOD_CLASS_DEF = "callee_method_class_def";
    String CPP_STUB_TEMPLATE_STR = "cpp_stub_template_str";
    String GMOCK_TEMPLATE_STR = "gmock_template_str";
    String SOURCE_CLS_NAMESPACE_NAME = "source_cls_namespace_name";
    String MACRO_DEFINITIONS = "macro_definitions";
    String EXISTING_TEST_CASE = "existing_test_case";
    /**
     * Unlike most neighbours this value is camelCase, so matching on text needs
     * enableCoverageReport exactly.
     */
    String ENABLE_COVERAGE_REPORT = "enableCoverageReport";
    String TEST_CODE = "test_code";
    String INTERFACE_DEFINITIONS = "interface_definitions";
    String SOURCE_CLASS_MEMBERS = "source_class_members";
    String SOURCE_METHOD_BRANCH_INSTRUCT = "source_method_branch_instruct";
    String VARIABLE_FIELDS = "variable_fields";
    /**
     * Singular form, distinct from SOURCE_CLASS_CONSTRUCTORS near the top.
     */
    String SOURCE_CLASS_CONSTRUCTOR = "source_class_constructor";
    String SOURCE_FILE_IMPORT_INFO = "source_file_import_info";
    String IS_SINGLETON = "is_singleton";
    String IS_CLASS_METHOD = "is_class_method";
    String NAMESPACE = "namespace";
    /**
     * Value is isNamespace in camelCase, not is_namespace, and does not follow the spelling of
     * NAMESPACE above it.
     */
    String IS_NAMESPACE = "isNamespace";
    String SOURCE_METHOD_CODE_FORMAT = "source_method_code_format";
    /**
     * Also camelCase: returnTypeConstructor.
     */
    String RETURN_TYPE_CONSTRUCTOR = "returnTypeConstructor";
    /**
     * Plural of SOURCE_METHOD_BRANCH_INSTRUCT above; the two are separate strings.
     */
    String SOURCE_METHOD_BRANCH_INSTRUCTS = "source_method_branch_instructs";
    String SOURCE_CALLEE_SIGNATURES = "source_callee_signatures";
    String CALLEE_LIST = "callee_list";
    String SOURCE_METHOD_PARAMETER_CONSTRUCTORS = "source_method_parameter_constructors";
    /**
     * Value mixes styles as test_FilePath, so it is not the lower-cased constant name.
     */
    String TEST_FILE_PATH = "test_FilePath";
    String SOURCE_CLASS_CONSTRUCTOR_MAP = "source_class_constructor_map";
    String USED_FIELDS = "used_fields";
    String ENUM_INFOS = "enum_infos";
    String TIPS_TEXT = "tips_text";
    String LOWER_CLS = "lower_cls";
    String SOURCE_CLASS_OBJ_NAME = "source_class_obj_name";
    String TEST_SUITE_NAME = "test_suite_name";
    String PREFERRED_LANGUAGE = "preferred_language";
    String LEN_STATIC_CALL = "len_static_call";
    String LEN_PRIVATE = "len_private";
    String LEN_STATIC_PRIVATE = "len_static_private";
    String LEN_STATIC_NOT_VOID = "len_static_not_void";
    String LOCAL_VARIABLE_DECLARATION = "local_variable_declaration";
    String NON_LOCAL_VARIABLE_DECLARATION = "non_local_variable_declaration";
    String INIT_INFO = "init_info";

    /**
     * Values in this block end in _str and are separate from the related names above; for example
     * CALLEE_NAMES_STR is callee_names_str while CALLEE_NAMES is callee_names.
     */
    String METHOD_RETURN_TYPE_CONSTRUCTORS_STR = "method_return_type_constructors_str";
    String METHOD_RETURN_TYPE_FIELDS_STR = "method_return_type_fields_str";
    String FIELDS_LIST_STR = "fields_list_str";
    String OTHER_FUNCTIONS_LIST_STR = "other_functions_list_str";
    String SOURCE_CLASS_IMPORTS_LIST_STR = "source_class_imports_list_str";
    String STATIC_CALLEES_STR = "static_callees_str";
    String NON_STATIC_CALLEES_STR = "non_static_callees_str";
    String SOURCE_CLASS_CONSTRUCTORS_STR = "source_class_constructors_str";
    String PARAMETERS_DEFINITIONS_STR = "parameters_definitions_str";
    String CALLEE_NAMES_STR = "callee_names_str";

    String OTHER_PUBLIC_METHODS = "other_public_methods";
    String OTHER_PRIVATE_METHODS = "other_private_methods";
    String BRANCH_CALLEE_CONTENT = "branch_callee_content";
    /**
     * A numbered series from 1 to 9 with no 0; the number is part of the text, so an index outside
     * that range has no constant here.
     */
    String PM_BRANCH_1 = "pm_branch_1";
    String PM_BRANCH_2 = "pm_branch_2";
    String PM_BRANCH_3 = "pm_branch_3";
    String PM_BRANCH_4 = "pm_branch_4";
    String PM_BRANCH_5 = "pm_branch_5";
    String PM_BRANCH_6 = "pm_branch_6";
    String PM_BRANCH_7 = "pm_branch_7";
    String PM_BRANCH_8 = "pm_branch_8";
    String PM_BRANCH_9 = "pm_branch_9";

    /**
     * Same pattern with eight entries, 1 to 8.
     */
    String MK_BRANCH_1 = "mk_branch_1";
    String MK_BRANCH_2 = "mk_branch_2";
    String MK_BRANCH_3 = "mk_branch_3";
    String MK_BRANCH_4 = "mk_branch_4";
    String MK_BRANCH_5 = "mk_branch_5";
    String MK_BRANCH_6 = "mk_branch_6";
    String MK_BRANCH_7 = "mk_branch_7";
    String MK_BRANCH_8 = "mk_branch_8";

    /**
     * Shortest series, four entries from 1 to 4.
     */
    String JMOCKIT_BRANCH_1 = "jmockit_branch_1";
    String JMOCKIT_BRANCH_2 = "jmockit_branch_2";
    String JMOCKIT_BRANCH_3 = "jmockit_branch_3";
    String JMOCKIT_BRANCH_4 = "jmockit_branch_4";

    String SOURCE_CLASS_SINGLETON_METHOD = "source_class_singleton_method";
    String DEFINITIONS_STR = "definitions_str";
    String CLASS_FIELDS_STR = "class_fields_str";
    String GLOBAL_FIELDS_STR = "global_fields_str";
    String CALLEE_INFOS = "callee_infos";
    String IS_TEMPLATE_METHOD = "is_template_method";
    String INCLUDE_PART = "include_part";
    String SINGLETON_SOURCE_CLASS_CREATE_METHOD = "singleton_source_class_create_method";
    String PARAM_VIRTUAL_CLASS_NAMES = "param_virtual_class_names";

    /**
     * return_type is its own string, separate from method_return_type and
     * return_type_and_definition.
     */
    String RETURN_TYPE = "return_type";
    String RETURN_TYPE_DEFINITION = "return_type_definition";

    String RAG_STATIC = "rag_static";
    String RAG_PRIVATE = "rag_private";
    String IS_CONTINUE = "is_continue";
}
