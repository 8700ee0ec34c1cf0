package com.huawei.utcore.common.bean;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.w3c.dom.Document;

/**
 * Result of parsing an XML text: the document, or the exception that stopped the parse.
 */
@Getter
@AllArgsConstructor
public class XmlParseResult {
    /**
     * parseXml always sets exactly one of document and exception; the other is null.
     */
    private Document document;

    private Exception exception;
}
