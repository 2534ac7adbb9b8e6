// Stand-in for the IntelliJ Platform API: the title and description of a save dialog.
package com.intellij.openapi.fileChooser;

public record FileSaverDescriptor(String title, String description) {
}
