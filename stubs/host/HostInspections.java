/* Part of the host stand-in: the IDE runs the plug-in's inspections on the open file and offers their quick fixes
   ("inspect" prints the problems, "inspect fix" applies the first fix of the first problem). */
package host;

import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class HostInspections {
    private HostInspections() {
    }

    static void run(Element plugin, Editor editor, boolean fix) throws Exception {
        PsiFile file = editor == null ? null
            : PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
        if (file == null) {
            Host.print("error", "no file is open");
            return;
        }
        ProblemsHolder holder = new ProblemsHolder(file);
        NodeList inspections = plugin.getElementsByTagName("localInspection");
        for (int i = 0; i < inspections.getLength(); i++) {
            String type = ((Element) inspections.item(i)).getAttribute("implementationClass");
            // Every localInspection entry is cast to AbstractBaseJavaLocalInspectionTool and its
            // language attribute is not read, while the IDE runs any LocalInspectionTool
            // registered for the file's language.
            AbstractBaseJavaLocalInspectionTool tool =
                (AbstractBaseJavaLocalInspectionTool) Class.forName(type).getDeclaredConstructor().newInstance();
            PsiElementVisitor visitor = tool.buildVisitor(holder, true);
            ReadAction.run(() -> file.accept(new PsiRecursiveElementWalkingVisitor() {
                @Override
                public void visitElement(com.intellij.psi.PsiElement element) {
                    element.accept(visitor);
                    super.visitElement(element);
                }
            }));
        }
        for (ProblemDescriptor problem : holder.getResults()) {
            Host.print("problem", problem.getDescriptionTemplate() + " at " + problem.getPsiElement().getText());
        }
        if (fix && !holder.getResults().isEmpty() && holder.getResults().get(0).getFixes().length > 0) {
            ProblemDescriptor problem = holder.getResults().get(0);
            Host.print("fix", problem.getFixes()[0].getName());
            // Applied off the host's command thread, which the core treats as its write thread.
            Thread thread = new Thread(() -> problem.getFixes()[0].applyFix(editor.getProject(), problem), "host-fix");
            thread.start();
            thread.join();
        }
    }
}
