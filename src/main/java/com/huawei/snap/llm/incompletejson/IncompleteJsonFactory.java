/*
 * Jackson factory that exposes non-blocking parser construction. It returns IncompleteJsonParser
 * instances, which take byte chunks through feedInput instead of reading a stream.
 */
package com.huawei.snap.llm.incompletejson;

import com.fasterxml.jackson.core.io.IOContext;
import com.fasterxml.jackson.core.sym.ByteQuadsCanonicalizer;
import com.fasterxml.jackson.databind.MappingJsonFactory;

public class IncompleteJsonFactory extends MappingJsonFactory {
    /**
     * Method for constructing a non-blocking JSON parser instance
     *
     * @return Non-blocking {@link IncompleteJsonParser}
     */
    public IncompleteJsonParser createIncompleteJsonParser() {
        IOContext ctxt = _createNonBlockingContext(null);
        // Each parser gets a child symbol table derived from the factory's root canonicalizer
        // under the factory features.
        ByteQuadsCanonicalizer can = _byteSymbolCanonicalizer.makeChildOrPlaceholder(_factoryFeatures);
        return new IncompleteJsonParser(ctxt, _parserFeatures, can);
    }
}
