/*
 * Stand-in for the NumEdit number field of the com.skynamics Swing library, which no registry
 * serves: a text field holding a number, and AddSpinPanel, the field with up and down buttons
 * that step its value by one.
 */
package com.skynamics.lib.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NumEdit extends JTextField {

    public NumEdit() {
        super("0");
        setHorizontalAlignment(RIGHT);
    }

    public void setValue(double value) {
        setText(value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value));
    }

    /** The number in the field, or 0 when it holds none. */
    public double getValue() {
        try {
            return Double.parseDouble(getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static class AddSpinPanel extends JPanel {
        public AddSpinPanel(final NumEdit field) {
            super(new BorderLayout());
            add(field, BorderLayout.CENTER);
            JPanel buttons = new JPanel(new GridLayout(2, 1));
            add(buttons, BorderLayout.EAST);
            for (final int step : new int[]{1, -1}) {
                JButton button = new JButton(step > 0 ? "+" : "-");
                // The field keeps the focus, so its focus listeners see the stepped value when
                // the user leaves it.
                button.setFocusable(false);
                button.addActionListener(e -> field.setValue(field.getValue() + step));
                buttons.add(button);
            }
        }
    }
}
