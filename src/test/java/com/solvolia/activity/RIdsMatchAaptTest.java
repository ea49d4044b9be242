/*
 * Reads the R.txt that aapt wrote under target/aapt and compares each "int" line's hex id with the
 * same-named static field of the committed R class, found by reflection as R$<type>. A missing
 * class or field throws, which fails the test just as a differing value does.
 */
package com.solvolia.activity;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;

/** Plain JUnit: every id aapt assigned (target/aapt/R.txt) equals the committed R.java. */
public class RIdsMatchAaptTest {

    @Test
    public void aaptIdsEqualCommittedR() throws Exception {
        Path rTxt = Paths.get("target", "aapt", "R.txt");
        List<String> lines = Files.readAllLines(rTxt);
        int checked = 0;
        for (String line : lines) {
            String[] p = line.trim().split("\\s+");
            if (p.length != 4 || !p[0].equals("int")) {
                continue; // int[] styleable lines, if any, are not ids
            }
            Class<?> type = Class.forName("com.solvolia.activity.R$" + p[1]);
            int committed = type.getField(p[2]).getInt(null);
            // The "0x" prefix is cut off and the rest parsed as a long before the cast, so a hex
            // value with the top bit set still converts; the whole line is the failure message.
            assertEquals(line, (int) Long.parseLong(p[3].substring(2), 16), committed);
            checked++;
        }
        System.out.println("R.txt ids checked: " + checked);
    }
}
