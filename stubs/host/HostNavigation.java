/*
 * Host stand-in: the IDE's PsiNavigationSupport (the core jar has the class but no implementation), for a PSI
 * element's navigate(): its file opens in an editor with the caret at the element.
 */
package host;

import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/**
 * Turns a PSI element into a navigatable that opens its file's editor at the element's text
 * offset; an element without a virtual file gets none, and directory navigation throws.
 */
final class HostNavigation extends PsiNavigationSupport {
    @Override
    public Navigatable getDescriptor(PsiElement element) {
        PsiFile file = element.getContainingFile();
        VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
        return virtualFile == null ? null : createNavigatable(element.getProject(), virtualFile, element.getTextOffset());
    }

    @Override
    public Navigatable createNavigatable(Project project, VirtualFile file, int offset) {
        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, file, offset);
        return new Navigatable() {
            @Override
            public void navigate(boolean requestFocus) {
                descriptor.navigate(requestFocus);
            }

            @Override
            public boolean canNavigate() {
                return file.isValid();
            }

            @Override
            public boolean canNavigateToSource() {
                return file.isValid();
            }
        };
    }

    @Override
    public boolean canNavigate(PsiElement element) {
        return getDescriptor(element) != null;
    }

    @Override
    public void navigateToDirectory(PsiDirectory directory, boolean requestFocus) {
        throw new UnsupportedOperationException("the host shows no directories");
    }
}
