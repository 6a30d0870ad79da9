// Stand-in for the platform (kd.bos): reads fa-registry.txt, which says which plug-ins, validators, close checks and services the host runs.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every {@code fa-registry.txt} on the class path, in class-path order. A line is
 * {@code <kind> <key> [<key>] <class> [<argument>...]}; {@code #} starts a comment; the arguments
 * (words) go to the class's constructor that takes as many Strings:
 * <pre>
 * op         &lt;entity&gt; &lt;operation&gt; &lt;plug-in class&gt;
 * validator  &lt;entity&gt; &lt;operation&gt; &lt;validator class&gt;
 * convert    &lt;source entity&gt; &lt;target entity&gt; &lt;convert plug-in class&gt;
 * service    &lt;service name&gt; &lt;class&gt;
 * closecheck &lt;name&gt; &lt;close-check plug-in class&gt;
 * </pre>
 */
public final class Registry {

    public static final String RESOURCE = "fa-registry.txt";

    private static List<String[]> lines;

    private Registry() {
    }

    /** The classes (with their arguments) of the lines of this kind whose keys are these, in file order. */
    public static List<String> classes(String kind, String... keys) {
        List<String> found = new ArrayList<>();
        for (String[] line : lines()) {
            if (line[0].equals(kind) && line.length >= keys.length + 2) {
                boolean match = true;
                for (int i = 0; i < keys.length; i++) {
                    match &= line[i + 1].equals(keys[i]);
                }
                if (match) {
                    found.add(String.join(" ", Arrays.copyOfRange(line, keys.length + 1, line.length)));
                }
            }
        }
        return found;
    }

    /** A new instance of a class, given as "class [argument...]": through its constructor that takes as many Strings. */
    public static <T> T create(String classAndArguments, Class<T> type) {
        String[] words = classAndArguments.trim().split("\\s+");
        Object[] args = Arrays.copyOfRange(words, 1, words.length);
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        try {
            return type.cast(Class.forName(words[0]).getDeclaredConstructor(types).newInstance(args));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + classAndArguments + ": " + e, e);
        }
    }

    private static synchronized List<String[]> lines() {
        if (lines == null) {
            List<String[]> read = new ArrayList<>();
            Resources.texts(RESOURCE).forEach((url, file) -> {
                for (String line : file.split("\\R")) {
                    int hash = line.indexOf('#');
                    String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
                    if (!text.isEmpty()) {
                        read.add(parse(text, url));
                    }
                }
            });
            lines = read;
        }
        return lines;
    }

    private static String[] parse(String text, String url) {
        String[] words = text.split("\\s+");
        int size = "service".equals(words[0]) || "closecheck".equals(words[0]) ? 3 : 4;
        if (words.length < size || !List.of("op", "validator", "convert", "service", "closecheck").contains(words[0])) {
            throw new IllegalStateException("bad line in " + url + ": " + text);
        }
        return words;
    }
}
