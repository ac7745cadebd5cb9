/*
 * Streams XML through a monq DFA that finds each text element and rewrites its content, either
 * once from standard input to standard output or for each connection as a TCP service. For each
 * text element, a first inner run keeps a flag for whether a sent or SENT start tag is open and
 * uses it to drop stray sentence and plain end tags. A second inner run finds each plain element
 * and strips its inner markup down to z:-prefixed, plain and ext-link tags, then trims half tags
 * at either end. The DFAs and patterns are built once in the static initialiser and shared by all
 * instances, while each instance owns only its streams and its last run's error.
 */
package ebi.ukpmc.sentenciser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monq.jfa.AbstractFaAction;
import monq.jfa.Dfa;
import monq.jfa.DfaRun;
import monq.jfa.Nfa;
import monq.jfa.Xml;
import monq.net.FilterServiceFactory;
import monq.net.Service;
import monq.net.ServiceCreateException;
import monq.net.ServiceFactory;
import monq.net.TcpServer;

/**
 * Cleans the sentence markup inside each text element in two passes: the first drops unmatched
 * sent and plain end tags, the second cleans each plain element.
 */
public class SentCleaner implements Service {

    /**
     * Holds the TCP server started by main; it is set only in server mode.
     */
    private static TcpServer svr = null;
    /**
     * Name of the element whose content proc_sent cleans and whose stray end tags minus_plain
     * drops.
     */
    private static final String TagWithin = "plain";

    /**
     * These are compiled once in the static block and shared by every instance; if compiling
     * throws, the stack trace is printed and they stay null.
     */
    private static Dfa dfa_proc_text;
    private static Dfa dfa_clean_text;
    private static Dfa dfa_proc_sent;
    private static Dfa dfa_clean_sent;
    private static Dfa dfa_fixer = null;

    private InputStream in = null;

    private OutputStream out = null;

    // the read or write error that ended the last run, if any
    private Exception exception = null;

    // an unclosed tag at the end of a sentence, and a tag remainder at its start
    private static String ill_begin = "(<[^>]*)$";
    private static String ill_end = "^([^<]*>)";
    private static Pattern ill_beginP = null;
    private static Pattern ill_endP = null;


    /**
     * Appends the whole matched article-id element, tags included, to the StringBuffer in the
     * runner's clientData, so that buffer must already be set, as proc_text and proc_article do.
     */
    private static AbstractFaAction get_article_id = new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun runner) {
            StringBuffer sw = (StringBuffer) runner.clientData;
            sw.append(yytext.substring(start));
            runner.clientData = sw;
        }
    };


    /**
     * Starts a fresh article-id buffer at each article start tag, so ids from an earlier article
     * are not carried over; the tag itself is copied unchanged.
     */
    private static AbstractFaAction proc_article = new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun runner) {
            runner.clientData = new StringBuffer();
        }
    };


    private static AbstractFaAction proc_text = new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun runner) {
            try {
                // The map gives the element name under "<" and its content under ">", and both
                // inner runs work on that content only.
                Map<String, String> tags = Xml.splitElement(yytext, start);
                String content = tags.get(">");

                DfaRun sent_counter = new DfaRun(dfa_clean_text);
                // The flag starts false, so no sentence counts as open at the start of each text
                // element. Example: "<sent>A</sent></sent>" keeps the first end tag, which resets
                // the flag, and drops the second.
                sent_counter.clientData = new Boolean(false);
                String counter_result = sent_counter.filter(content);


                DfaRun sent_cleaner = new DfaRun(dfa_proc_sent);
                // The plain-element pass gets its own buffer for the article-id actions.
                sent_cleaner.clientData = new StringBuffer();

                String cleaned_text = sent_cleaner.filter(counter_result);
                // Rebuilds the element with its original start and end tags around the cleaned
                // content and overwrites the match so the outer run emits it; if either pass
                // throws, the trace is printed and the element is emitted as read.
                String new_text = reEmbedContent(cleaned_text, yytext, tags, start);
                yytext.replace(start, yytext.length(), new_text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // remembers that a sentence start tag was seen
    private static AbstractFaAction open_sent = new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun runner) {
            try {
                runner.clientData = new Boolean(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // drops a sentence end tag that has no matching start tag
    private static AbstractFaAction minus_sent = new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun runner) {
            try {
                if (((Boolean) runner.clientData).booleanValue())
                    runner.clientData = new Boolean(false);
                else
                    yytext.replace(start, yytext.length(), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Drops a plain end tag met while no sentence is open, using the flag that open_sent sets and
     * minus_sent clears; inside an open sentence the tag is kept.
     */
    private static AbstractFaAction minus_plain = new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun runner) {
            try {
                if (!((Boolean) runner.clientData).booleanValue()) {
                    yytext.replace(start, yytext.length(), "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Cleans one plain element by stripping disallowed tags from its content and trimming any tag
     * cut in half at either end, then rewrites the element only if the content changed.
     */
    private static AbstractFaAction proc_sent = new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun runner) {
            try {
                Map<String, String> tags = Xml.splitElement(yytext, start);
                String content = tags.get(">");

                DfaRun tag_cleaner = new DfaRun(dfa_clean_sent);
                String output = tag_cleaner.filter(content);

                // Example: "Gene X <ext" ends in an unclosed tag, so everything from its "<" is
                // cut, leaving "Gene X ".
                Matcher m = ill_beginP.matcher(output);
                if (m.find()) {
                    output = output.substring(0, m.start());
                }
                // Example: "href=a>binds" starts with text up to a ">" with no "<" before it, so
                // only "binds" is kept.
                m = ill_endP.matcher(output);
                if (m.find()) {
                    output = output.substring(m.end());
                }
                // Leaving yytext untouched when nothing changed copies the element exactly as
                // read.
                if (!output.equals(content)) {
                    String new_text = reEmbedContent(output, yytext, tags, start);

                    yytext.replace(start, yytext.length(), new_text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // removes every tag except z:*, plain and ext-link
    private static AbstractFaAction clean_sent_begin = new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun runner) {
            String tag = Xml.splitElement(yytext, start).get("<");
            if (!tag.startsWith("z:") && !tag.equals(TagWithin) && !tag.equals("ext-link"))
                yytext.replace(start, yytext.length(), "");
        }
    };

    private static AbstractFaAction clean_sent_end = new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun runner) {
            // Takes the name between "</" and the final ">" (for example "</italic>" gives
            // "italic") and applies the same keep rule as clean_sent_begin.
            String tag = yytext.substring(start + 2, yytext.length() - 1);
            if (!tag.startsWith("z:") && !tag.equals(TagWithin) && !tag.equals("ext-link"))
                yytext.replace(start, yytext.length(), "");
        }
    };

    static {
        try {
            // dfa_proc_text matches only whole text elements, and with UNMATCHED_COPY all other
            // input passes through unchanged.
            Nfa nfa = new Nfa(Nfa.NOTHING);
            nfa.or(Xml.GoofedElement("text"), proc_text);
            dfa_proc_text = nfa.compile(DfaRun.UNMATCHED_COPY);

            Nfa nfa_text = new Nfa(Nfa.NOTHING);
            // Lower- and upper-case sentence tags share the same flag actions.
            nfa_text.or(Xml.STag("sent"), open_sent).or(Xml.STag("SENT"), open_sent).
                    or(Xml.ETag("sent"), minus_sent).or(Xml.ETag("SENT"), minus_sent).
                    or(Xml.ETag(TagWithin), minus_plain);

            dfa_clean_text = nfa_text.compile(DfaRun.UNMATCHED_COPY);

            Nfa nfa_sent = new Nfa(Nfa.NOTHING);
            nfa_sent.or(Xml.GoofedElement(TagWithin), proc_sent).or(Xml.STag("article"), proc_article)
                    .or(Xml.GoofedElement("article-id"), get_article_id);

            dfa_proc_sent = nfa_sent.compile(DfaRun.UNMATCHED_COPY);

            Nfa nfa_clean_sent = new Nfa(Nfa.NOTHING);
            // Empty-element tags go through the same keep rule as start tags.
            nfa_clean_sent.or(Xml.STag(), clean_sent_begin).or(Xml.ETag(), clean_sent_end).
                    or(Xml.EmptyElemTag(), clean_sent_begin);
            dfa_clean_sent = nfa_clean_sent.compile(DfaRun.UNMATCHED_COPY);


            ill_beginP = Pattern.compile(ill_begin);
            ill_endP = Pattern.compile(ill_end);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SentCleaner(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }


    // replaces the element content inside yytext from start on with new_content
    private static String reEmbedContent(String new_content, StringBuffer yytext, Map<String, String> m, int start) {

        // prefix_len is the absolute index where the old content begins, taken as its first
        // occurrence from start; text before it is the start tag and text after it is the end tag.
        // Example: with "<plain>a<b/>c</plain>" at start 0 and new content "ac", prefix_len is 7
        // and the result is "<plain>ac</plain>".
        int prefix_len = yytext.indexOf(m.get(">"), start);
        int n = m.get(">").length();
        StringBuffer new_buf = new StringBuffer();

        new_buf.append(yytext.substring(start, prefix_len));
        new_buf.append(new_content);
        new_buf.append(yytext.substring(prefix_len + n));

        return new_buf.toString();
    }


    /**
     * Returns the IOException from the last run(), or null if there was none or run() has not been
     * called.
     */
    public Exception getException() {
        return exception;
    }

    public void run() {
        // Each run gets its own DfaRun and clientData buffer over the shared DFA.
        DfaRun runner = new DfaRun(dfa_proc_text);
        runner.clientData = new StringBuffer();

        runner.setIn(this.in);
        PrintStream output = new PrintStream(this.out);
        try {
            // Reads the whole input and writes filtered output until end of input; an IOException
            // is printed and kept for getException rather than thrown.
            runner.filter(output);
        } catch (IOException e) {
            e.printStackTrace();
            exception = e;
        }
    }


    public static void main(String[] argv) throws IOException {

        boolean stdPipe = false;

        // Default port, used when the first argument is not a number.
        int port = 9011;
        int start = 0;
        try {
            if (argv.length > 0) {

                // A numeric first argument is the port and option scanning skips it; otherwise the
                // parse fails, start stays 0 and every argument is checked for -stdpipe.
                port = Integer.parseInt(argv[0]);
                start = 1;
            }

        } catch (NumberFormatException e) {
        }
        for (int i = start; i < argv.length; i++) {
            if (argv[i].equals("-stdpipe")) {
                stdPipe = true;
            }
        }

        if (stdPipe) {
            // Pipe mode filters standard input to standard output once and then returns.
            new SentCleaner(System.in, System.out).run();

        } else {
            System.err.println("Information : SentCleaner will listen on " + port + " .");
            ServerSocket serversock;
            try {
                // Each accepted connection gets a new SentCleaner over that connection's streams.
                FilterServiceFactory factory = new FilterServiceFactory(new ServiceFactory() {
                    public Service createService(InputStream stdin, OutputStream stdout, Object o) throws ServiceCreateException {
                        return new SentCleaner(stdin, stdout);
                    }
                });
                serversock = new ServerSocket(port);
                svr = new TcpServer(serversock, factory, 50);
                svr.setLogging(System.out);
                svr.serve();
            } catch (BindException e) {
                // Only a failure to bind the port ends the process with status 1; other IO errors
                // propagate out of main.
                System.err.println("Couldn't start server" + e.toString());
                System.exit(1);

            }



        }
    }
}
