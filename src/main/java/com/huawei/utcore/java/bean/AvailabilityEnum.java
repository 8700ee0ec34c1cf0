/*
 * Availability outcomes, each carrying a description text obtained from I18nBundle.message with a
 * key under the ut.availability prefix. The lookup runs once per constant when the enum class
 * initializes, so getDescription returns that stored text afterwards.
 */
package com.huawei.utcore.java.bean;

import com.huawei.utcore.common.i18n.I18nBundle;

/**
 * AvailabilityEnum类
 *
 */
public enum AvailabilityEnum {
    SUPPORTED(I18nBundle.message("ut.availability.supported")),
    NOT_SUPPORTED(I18nBundle.message("ut.availability.not.supported")),
    
    NOT_A_FILE(I18nBundle.message("ut.availability.not.a.file")),
    NOT_A_CLASS(I18nBundle.message("ut.availability.not.a.class")),
    TEST_FILE(I18nBundle.message("ut.availability.test.file")),
    ABSTRACT_CLASS(I18nBundle.message("ut.availability.abstract.class")),
    INTERFACE(I18nBundle.message("ut.availability.interface")),
    ENUMERATION(I18nBundle.message("ut.availability.enumeration")),
    NO_VALID_METHOD(I18nBundle.message("ut.availability.no.valid.method")),
    NOT_VALID_METHOD(I18nBundle.message("ut.availability.not.valid.method")),
    NO_VALID_METHOD_IN_ENTITY(I18nBundle.message("ut.availability.no.valid.method.in.entity")),

    /**
     * The next three keys concern directories rather than single files or classes.
     */
    NOT_A_DIRECTORY(I18nBundle.message("ut.availability.not.a.directory")),
    TEST_DIRECTORY(I18nBundle.message("ut.availability.test.directory")),
    NO_SOURCE_FILE(I18nBundle.message("ut.availability.no.source.file")),

    NOT_MAIN_CLASS(I18nBundle.message("ut.availability.not.main.class")),

    NOT_PROJECT_CONTAINS_FILE(I18nBundle.message("ut.availability.not.project.contains.file"));

    /**
     * Set once in the constructor and never changed; holds whatever the bundle lookup returned.
     */
    private final String description;

    AvailabilityEnum(String description){
        this.description = description;
    }

    /**
     * Returns the text resolved at class initialization, not a fresh lookup.
     */
    public String getDescription(){
        return this.description;
    }
}
