/*
 * Stand-in for the SimpleGridBag layout of the com.skynamics Swing library, which no registry
 * serves. A GridBagLayout that reads constraint strings such as "x=0 y=1 w=2 wx=.5 f=h a=nw i=5":
 * x, y grid cell; w grid width; wx, wy weights; f fill (h, v, b); a anchor (n, ne, e, se, s, sw,
 * w, nw, c); i all insets, il, ir, it, ib one inset; nl starts a new row. A component added with
 * no string, or with no x, takes the next cell of the current row.
 */
package com.skynamics.lib.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.StringTokenizer;

public class SimpleGridBag extends GridBagLayout {
    private int nextX = 0, nextY = 0;

    public void addLayoutComponent(Component comp, Object constraints) {
        if (constraints instanceof GridBagConstraints) {
            super.addLayoutComponent(comp, constraints);
            return;
        }
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = nextX;
        c.gridy = nextY;
        StringTokenizer tokens = new StringTokenizer(constraints == null ? "" : (String) constraints);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.equals("nl")) {
                c.gridx = 0;
                c.gridy = ++nextY;
                continue;
            }
            int eq = token.indexOf('=');
            String key = token.substring(0, eq), value = token.substring(eq + 1);
            if (key.equals("x")) c.gridx = Integer.parseInt(value);
            else if (key.equals("y")) c.gridy = nextY = Integer.parseInt(value);
            else if (key.equals("w")) c.gridwidth = Integer.parseInt(value);
            else if (key.equals("wx")) c.weightx = Double.parseDouble(value);
            else if (key.equals("wy")) c.weighty = Double.parseDouble(value);
            else if (key.equals("f")) c.fill = value.equals("h") ? GridBagConstraints.HORIZONTAL
                    : value.equals("v") ? GridBagConstraints.VERTICAL : GridBagConstraints.BOTH;
            else if (key.equals("a")) c.anchor = anchor(value);
            else if (key.equals("i")) c.insets.set(Integer.parseInt(value), Integer.parseInt(value),
                    Integer.parseInt(value), Integer.parseInt(value));
            else if (key.equals("il")) c.insets.left = Integer.parseInt(value);
            else if (key.equals("ir")) c.insets.right = Integer.parseInt(value);
            else if (key.equals("it")) c.insets.top = Integer.parseInt(value);
            else if (key.equals("ib")) c.insets.bottom = Integer.parseInt(value);
        }
        nextX = c.gridx + c.gridwidth;
        super.addLayoutComponent(comp, c);
    }

    private static int anchor(String value) {
        String[] names = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        int[] anchors = {GridBagConstraints.NORTH, GridBagConstraints.NORTHEAST, GridBagConstraints.EAST,
                GridBagConstraints.SOUTHEAST, GridBagConstraints.SOUTH, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.WEST, GridBagConstraints.NORTHWEST};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(value)) return anchors[i];
        }
        return GridBagConstraints.CENTER;
    }
}
