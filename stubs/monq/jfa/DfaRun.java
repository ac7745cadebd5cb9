// Stand-in for the monq library: filters text with a Dfa. At each position the longest match of
// all regexes wins (the first added on a tie) and its action runs on the output; where none
// matches, one character is copied.
package monq.jfa;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;

public class DfaRun {
    public static final Object UNMATCHED_COPY = new Object();

    public Object clientData;

    private final Dfa dfa;
    private InputStream in;

    public DfaRun(Dfa dfa) {
        this.dfa = dfa;
    }

    public void setIn(InputStream in) {
        this.in = in;
    }

    public String filter(String text) {
        Matcher[] matchers = new Matcher[dfa.patterns.length];
        for (int i = 0; i < matchers.length; i++)
            matchers[i] = dfa.patterns[i].matcher(text);
        StringBuffer yytext = new StringBuffer();
        int pos = 0;
        while (pos < text.length()) {
            int end = pos, best = -1;
            for (int i = 0; i < matchers.length; i++) {
                Matcher m = matchers[i].region(pos, text.length());
                if (m.lookingAt() && m.end() > end) {
                    end = m.end();
                    best = i;
                }
            }
            if (best < 0) {
                yytext.append(text.charAt(pos++));
                continue;
            }
            int start = yytext.length();
            yytext.append(text, pos, end);
            dfa.actions[best].invoke(yytext, start, this);
            pos = end;
        }
        return yytext.toString();
    }

    // reads the whole input set by setIn and prints it filtered; a failed write is thrown too
    public void filter(PrintStream out) throws IOException {
        out.print(filter(new String(in.readAllBytes())));
        out.flush();
        if (out.checkError())
            throw new IOException("writing the filtered text failed");
    }
}
