package com.ibm.cloudoe.cmdLine;

import java.util.List;

public class ConsoleChoiceInput<T> extends ConsoleInput {
    
    /**
     * Lists the choices numbered from 1 and keeps asking until the answer is one of those numbers.
     * With three choices, "2" returns choices.get(1); "0", "4" or "abc" asks again. At the end
     * of input, the command fails.
     */
    public T promptChoice(String prompt, List<T> choices, ChoicePrinter<T> printer) {
        int n = 1;
        for(T choice : choices) {
            String desc = printer.getChoice(choice);
            System.out.println(" " + n++ + ": " + desc);
        }
        System.out.print(prompt + "?>");
        String choiceStr;
        Integer choice;
        for(;;) {
            choiceStr = getInput();
            if (choiceStr == null) {
                // no answer can come any more
                CommandRunner.printError("No answer: the input has ended");
            }
            try {
                choice = Integer.valueOf(choiceStr);
                if(choice - 1 < choices.size() && choice > 0) {
                    return choices.get(choice - 1);
                }
            } catch(NumberFormatException e) {
                // fall through to retry
            }
            System.out.println("Unknown answer, please try again!");
        }
    }

}
