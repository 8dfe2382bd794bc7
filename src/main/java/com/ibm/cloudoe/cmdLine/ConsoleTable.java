/*
 * Prints rows of text as aligned columns on standard output. Rows are collected with addRow, then
 * print measures each column's widest entry (heading included), pads the headings and builds one
 * printf format string. It writes the heading line first, then each row in the order it was added.
 */
package com.ibm.cloudoe.cmdLine;

import java.util.ArrayList;
import java.util.List;

public class ConsoleTable {
    int spacing = 2;
    /**
     * Shown in place of null cells; addRow writes it into the caller's array, so print never meets
     * a null cell.
     */
    String nullValue = "-";
    String[] headings;
    List<String[]> rows = new ArrayList<String[]>();

    public ConsoleTable(String[] headings) {
        this.headings = headings;
    }

    public void print() {
        // Each row must have at least as many cells as there are headings, since columns are
        // indexed by the heading count.
        int[] maxWidth = new int[headings.length];
        for (int i = 0; i < headings.length; i++) {
            maxWidth[i] = headings[i].length();
            for (String[] row : rows) {
                int length = row[i].length();
                if (row[i].length() > maxWidth[i]) maxWidth[i] = row[i].length();
            }
        }

        for (int i = 0; i < headings.length; i++) {
            int length = headings[i].length();
            int headingPad = maxWidth[i] - length;
            // Appends half the slack as trailing spaces so a right-aligned heading sits near the
            // middle of its column; e.g. heading "Size" over values up to 10 wide has slack 6 and
            // gets 3 spaces. The headings array itself is changed. The second test keeps the
            // substring inside the blank literal.
            if (headingPad > 1 && headingPad / 2 < 50) {
                headings[i] += "                                                  ".substring(0, headingPad / 2);
            }
            maxWidth[i] += spacing;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < maxWidth.length; i++) {
            sb.append('%');
            // Only the first column is left-justified and the rest are right-justified; e.g.
            // widths 8 and 6 give "%-8s%6s".
            if (i == 0) sb.append("-");
            sb.append(maxWidth[i]).append('s');
        }
        String format = sb.toString();
        // Arguments are passed one by one for one to six columns; the rows below use the same
        // column count.
        switch (maxWidth.length) {
        case 1:
            System.out.format(format, headings[0]);
            break;
        case 2:
            System.out.format(format, headings[0], headings[1]);
            break;
        case 3:
            System.out.format(format, headings[0], headings[1], headings[2]);
            break;
        case 4:
            System.out.format(format, headings[0], headings[1], headings[2], headings[3]);
            break;
        case 5:
            System.out.format(format, headings[0], headings[1], headings[2], headings[3], headings[4]);
            break;
        case 6:
            System.out.format(format, headings[0], headings[1], headings[2], headings[3], headings[4], headings[5]);
            break;
        }
        System.out.println();
        for (String[] row : rows) {
            switch (maxWidth.length) {
            case 1:
                System.out.format(format, row[0]);
                break;
            case 2:
                System.out.format(format, row[0], row[1]);
                break;
            case 3:
                System.out.format(format, row[0], row[1], row[2]);
                break;
            case 4:
                System.out.format(format, row[0], row[1], row[2], row[3]);
                break;
            case 5:
                System.out.format(format, row[0], row[1], row[2], row[3], row[4]);
                break;
            case 6:
                System.out.format(format, row[0], row[1], row[2], row[3], row[4], row[5]);
                break;
            }
            System.out.println();
        }
    }

    public void addRow(String[] row) {
        for (int i = 0; i < row.length; i++) {
            if (row[i] == null) row[i] = nullValue;
        }
        rows.add(row);
    }
}
