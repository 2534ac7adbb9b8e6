// Stand-in for the IntelliJ Platform API: lays out a form one row at a time; a labelled row's label
// is a JLabel whose labelFor is the field.
package com.intellij.util.ui;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class FormBuilder {
    private final JPanel panel = new JPanel();

    private FormBuilder() { panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); }

    public static FormBuilder createFormBuilder() { return new FormBuilder(); }

    public FormBuilder addLabeledComponent(String label, JComponent field) {
        JLabel l = new JLabel(label);
        l.setLabelFor(field);
        panel.add(l);
        panel.add(field);
        return this;
    }

    public FormBuilder addComponent(JComponent c) {
        panel.add(c);
        return this;
    }

    public FormBuilder addComponentFillVertically(JComponent c, int gap) { return addComponent(c); }

    public JPanel getPanel() { return panel; }
}
