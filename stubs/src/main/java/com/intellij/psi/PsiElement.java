// Stand-in for the IntelliJ Platform's PSI element, written from this project's calls: a node of a
// syntax tree whose text is its leaves' text. An edit moves the element it is given and returns it.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PsiElement {
    private final List<PsiElement> children = new ArrayList<>();
    private final IElementType elementType;
    private PsiElement parent;
    private Project project;
    /** A leaf's text; null for an element made of children. */
    public String leafText;

    public PsiElement(IElementType elementType, String leafText) {
        this.elementType = elementType;
        this.leafText = leafText;
    }

    public PsiElement() {
        this(null, null);
    }

    public IElementType getElementType() {
        return elementType;
    }

    public PsiElement getParent() {
        return parent;
    }

    public List<PsiElement> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public PsiElement getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    public PsiElement getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    public PsiElement getPrevSibling() {
        return sibling(-1);
    }

    public PsiElement getNextSibling() {
        return sibling(1);
    }

    private PsiElement sibling(int step) {
        if (parent == null) return null;
        int index = parent.children.indexOf(this) + step;
        return index >= 0 && index < parent.children.size() ? parent.children.get(index) : null;
    }

    public String getText() {
        if (leafText != null) return leafText;
        StringBuilder text = new StringBuilder();
        for (PsiElement child : children) text.append(child.getText());
        return text.toString();
    }

    public Project getProject() {
        return project != null || parent == null ? project : parent.getProject();
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public PsiFile getContainingFile() {
        return this instanceof PsiFile ? (PsiFile) this : parent == null ? null : parent.getContainingFile();
    }

    public PsiElement add(PsiElement element) {
        return insert(element, null, 0);
    }

    public PsiElement addBefore(PsiElement element, PsiElement anchor) {
        return insert(element, anchor, 0);
    }

    public PsiElement addAfter(PsiElement element, PsiElement anchor) {
        return insert(element, anchor, 1);
    }

    public PsiElement replace(PsiElement element) {
        PsiElement added = parent.addBefore(element, this);
        delete();
        return added;
    }

    public void delete() {
        if (parent != null) parent.children.remove(this);
        parent = null;
    }

    /** Puts element before anchor (after it when after is 1), or last when anchor is null. */
    protected PsiElement insert(PsiElement element, PsiElement anchor, int after) {
        element.delete();
        children.add(anchor == null ? children.size() : children.indexOf(anchor) + after, element);
        element.parent = this;
        return element;
    }

    /** Adds a new element last, as a parser builds a tree: no edit follows from it. */
    public final PsiElement append(PsiElement element) {
        children.add(element);
        element.parent = this;
        return element;
    }
}
