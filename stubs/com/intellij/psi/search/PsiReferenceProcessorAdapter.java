/* Stand-in for the IntelliJ Platform's PsiReferenceProcessorAdapter (not in the kotlin-compiler jar): a PsiReferenceProcessor as the Processor a Query takes. */
package com.intellij.psi.search;

import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;

public class PsiReferenceProcessorAdapter implements Processor<PsiReference> {
    private final PsiReferenceProcessor processor;

    public PsiReferenceProcessorAdapter(PsiReferenceProcessor processor) {
        this.processor = processor;
    }

    @Override
    public boolean process(PsiReference reference) {
        return processor.execute(reference);
    }
}
