// Stand-in for the IntelliJ Platform API: a file and a place in it to open.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public record OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
}
