package com.ibm.cloudoe.cmdLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class ConsoleInput {

    /**
     * One reader for all prompts: what it reads ahead of one answer is the next answer.
     */
    private static final BufferedReader rdr = new BufferedReader(new InputStreamReader(System.in, Charset.forName("utf-8")));
    
    public String prompt(String prompt) {
        System.out.println(prompt + "?>");
        return getInput();
    }
    
    /**
     * Reads one line from standard input. Returns null at end of input or after an IOException.
     */
    protected String getInput() {
        try {
            return rdr.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
