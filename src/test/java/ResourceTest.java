/*
 * Checks that the game's resources match what its code asks for: every file name in the string
 * table opens and yields at least one byte, and every literal (screen, entry) pair in GameCanvas's
 * script calls is found by findEntry. The second test reads GameCanvas's source as text, finds
 * each call with a regular expression, splits its top-level arguments with a bracket-depth
 * counter, and checks only the pairs where both arguments are plain decimal numbers. Both tests
 * bring the game to its main menu before reading its state.
 */
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** The shipped resources hold what the code asks for. */
public class ResourceTest {
    @Test
    public void everyFileNameInTheStringTableOpens() throws Exception {
        Emulator.toMainMenu();
        String[] strings = (String[]) Emulator.get("stringTable");
        int files = 0;
        // Only the first 53 entries are scanned, and an entry counts as a file name only when it
        // starts with "/".
        for (int i = 0; i < 53; i++) {
            if (strings[i].startsWith("/")) {
                DataInputStream in = (DataInputStream) Emulator.call(null, "openResource", strings[i]);
                // A first read of -1 means the resource opened but is empty; the name itself is
                // the failure message.
                assertTrue(strings[i], in.read() != -1);
                in.close();
                files++;
            }
        }
        // The lower bound stops the test from passing with nothing checked, for example if no
        // entry started with "/".
        assertTrue(files >= 30);
    }

    // screen and entry argument positions of the script calls
    private static final String[][] CALLS = {{"drawScriptText", "1", "2"}, {"drawScriptImage", "1", "2"},
            {"drawScriptBox", "1", "2"}, {"drawScriptAnim", "2", "3"}};

    /** Every (screen, entry) pair written as literals in GameCanvas's script calls has an entry. */
    @Test
    public void scriptsHoldEveryEntryTheCodeCalls() throws Exception {
        Emulator.toMainMenu();
        String src = new String(Files.readAllBytes(Paths.get("src/main/java/GameCanvas.java")), "UTF-8");
        int pairs = 0;
        for (String[] call : CALLS) {
            // The \b keeps a longer name ending in the same text from matching, and m.end() falls
            // just after the '(' so arguments starts inside the call.
            Matcher m = Pattern.compile("\\b" + call[0] + "\\(").matcher(src);
            while (m.find()) {
                List<String> args = arguments(src, m.end());
                // CALLS holds the argument indexes as strings; for drawScriptAnim the screen is
                // argument 2 and the entry is argument 3.
                String screen = args.get(Integer.parseInt(call[1]));
                String entry = args.get(Integer.parseInt(call[2]));
                // Arguments that are variables or expressions are skipped, so only literal pairs
                // are checked and counted.
                if (screen.matches("\\d+") && entry.matches("\\d+")) {
                    Object pos = Emulator.call(null, "findEntry", Integer.parseInt(screen), Integer.parseInt(entry));
                    assertNotEquals(call[0] + "(screen " + screen + ", entry " + entry + ")", -1, pos);
                    pairs++;
                }
            }
        }
        // As with the file count, this bound makes sure the pattern still finds calls in the
        // source.
        assertTrue(pairs > 100);
    }

    /** The top-level arguments of the call whose '(' ends just before start. */
    private static List<String> arguments(String src, int start) {
        List<String> args = new ArrayList<>();
        int depth = 0;
        StringBuilder arg = new StringBuilder();
        // The loop has no end test and stops only at the call's own ')' at depth 0.
        for (int i = start; ; i++) {
            char c = src.charAt(i);
            // Only separators at depth 0 split arguments; starting after "f(" in "f(a, g(b, c),
            // 3)" gives "a", "g(b, c)" and "3".
            if (depth == 0 && (c == ',' || c == ')')) {
                args.add(arg.toString().trim());
                arg.setLength(0);
                if (c == ')') {
                    return args;
                }
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            arg.append(c);
        }
    }
}
