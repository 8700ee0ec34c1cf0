/*
 * Part of the host stand-in: where the IDE's Java PSI puts an import or member added without an anchor (the core's
 * helper has no answer). As the IDE's default code style arranges them: other imports before the static imports, static
 * imports at the end; a field before the first method or inner class, other members before the class's closing brace.
 */
package host;

import com.intellij.core.CoreJavaPsiImplementationHelper;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiImportStaticStatement;
import com.intellij.psi.PsiMember;

import java.util.Arrays;

final class HostJavaPsiHelper extends CoreJavaPsiImplementationHelper {
    HostJavaPsiHelper(Project project) {
        super(project);
    }

    @Override
    public ASTNode getDefaultImportAnchor(PsiImportList list, PsiImportStatementBase statement) {
        // The IDE sorts a new import into its import layout; here it only goes before statics.
        if (statement instanceof PsiImportStaticStatement || list.getImportStaticStatements().length == 0) {
            return null;
        }
        return list.getImportStaticStatements()[0].getNode();
    }

    @Override
    public PsiElement getDefaultMemberAnchor(PsiClass aClass, PsiMember member) {
        if (!(member instanceof PsiField)) {
            return aClass.getRBrace();
        }
        return Arrays.stream(aClass.getChildren())
            .filter(child -> child instanceof PsiMember && !(child instanceof PsiField))
            .findFirst().orElse(aClass.getRBrace());
    }
}
