// Stand-in for the monq library: java.util.regex builders for XML tags, and a tag splitter.
package monq.jfa;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Xml {
    private static final String NAME = "[A-Za-z_:][-A-Za-z0-9_:.]*";
    private static final String ATTRS = "((?:\\s+" + NAME + "\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*";
    private static final Pattern TAG = Pattern.compile("<(" + NAME + ")" + ATTRS + "/?>");
    private static final Pattern ATTR = Pattern.compile("(" + NAME + ")\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    public static String STag() {
        return STag(NAME);
    }

    public static String STag(String name) {
        return "<" + name + ATTRS + ">";
    }

    public static String EmptyElemTag() {
        return "<" + NAME + ATTRS + "/>";
    }

    public static String ETag() {
        return ETag(NAME);
    }

    public static String ETag(String name) {
        return "</" + name + "\\s*>";
    }

    // a start tag, any text and the first end tag of that name after it
    public static String GoofedElement(String name) {
        return STag(name) + "[\\s\\S]*?" + ETag(name);
    }

    /**
     * Splits the element or tag at start: "<" maps to its name, ">" to the content up to the end
     * tag (when there is one), and each attribute to its value.
     */
    public static Map<String, String> splitElement(StringBuffer text, int start) {
        Matcher tag = TAG.matcher(text).region(start, text.length());
        tag.lookingAt();
        Map<String, String> map = new HashMap<>();
        map.put("<", tag.group(1));
        Matcher attr = ATTR.matcher(tag.group(2));
        while (attr.find())
            map.put(attr.group(1), attr.group(2) != null ? attr.group(2) : attr.group(3));
        int end = text.lastIndexOf("</");
        if (end >= tag.end())
            map.put(">", text.substring(tag.end(), end));
        return map;
    }
}
