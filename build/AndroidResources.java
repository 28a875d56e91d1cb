/*
 * Builds one resources apk and the R classes the libraries need, by running the aapt v1 binary as
 * an external process twice. The first run dumps the framework's public resource names. The second
 * run packages the app together with every extracted AAR. main runs the phases in a fixed order:
 * every AAR is extracted before any is rewritten, because extraction fills one shared macro map
 * and a library may use a macro that another library defines. The R.txt from the package run
 * becomes the merged Symbols. writeLibraryR reads that table for each library package, and all
 * packages draw their missing ids from one shared synthetic counter.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Links the app's resources and those of its Android libraries (AARs) with Debian's aapt (v1),
 * as Gradle would with aapt2, and writes the R classes that the libraries' own code loads.
 *
 * <ol>
 *   <li>Copies res/ out of each AAR, rewriting the few aapt2-only forms that aapt v1 rejects:
 *       {@code <id name>} tags, {@code <macro>} and {@code @macro/} references, percent
 *       {@code <dimen>} values, formats on {@code android:} attrs, {@code @id/} forward references
 *       in layouts, and names of framework attributes or resources newer than the framework-res.apk
 *       linked against (those are dropped; so are resource folders for a newer API level).</li>
 *   <li>Runs {@code aapt package} on the app manifest with the app's res/ first, then each library's
 *       (dependents before dependencies): R.java for the app package, the resources apk, and R.txt.</li>
 *   <li>Writes an R class for each library package from the library's own R.txt, with the ids of the
 *       linked table; styleable arrays are rebuilt (framework attribute ids kept, sorted again).</li>
 * </ol>
 *
 * <p>Usage: {@code java build/AndroidResources.java KEY=VALUE...} with keys aapt, framework,
 * manifest, res, aars (a path-separator-joined list file), work, gen, apk.
 */
public final class AndroidResources {
    /**
     * Compared with the -vNN qualifier of each res/ folder in extract: values-v31 is skipped
     * because 31 > 29, while values-v29 and layout-v26 are kept.
     */
    private static final int FRAMEWORK_API = 29; // Debian's android-framework-res (Android 10)

    public static void main(String[] args) throws Exception {
        // All eight keys are required: a missing one gives null to Paths.get, which throws
        // NullPointerException. Every argument must contain '=', or substring(0, -1) throws.
        Map<String, String> a = new HashMap<>();
        for (String s : args) {
            // Splits at the first '=' only, so a value may itself contain '=', e.g. "work=a=b"
            // gives key work and value "a=b".
            int i = s.indexOf('=');
            a.put(s.substring(0, i), s.substring(i + 1));
        }
        String aapt = a.get("aapt");
        Path framework = Paths.get(a.get("framework"));
        Path manifest = Paths.get(a.get("manifest"));
        Path appRes = Paths.get(a.get("res"));
        Path work = Paths.get(a.get("work"));
        Path gen = Paths.get(a.get("gen"));
        Path apk = Paths.get(a.get("apk"));
        // Start time for the elapsed seconds printed in the summary line at the end.
        long t0 = System.nanoTime();

        // Read before the rewrites because fix drops every android: attribute whose "attr/name" is
        // missing from this set. The call throws if aapt listed nothing.
        Set<String> fw = frameworkResources(aapt, framework);

        // 1. library resources
        List<Lib> libs = new ArrayList<>();
        // Filled by extract from every library and read by fix for every library. A macro name
        // defined twice keeps the last definition extracted.
        Map<String, String> macros = new HashMap<>();
        // A missing list file means no libraries. The content is trimmed so that a trailing
        // newline does not add an empty entry.
        String list = Files.exists(Paths.get(a.get("aars"))) ? Files.readString(Paths.get(a.get("aars"))).trim() : "";
        // Entries not ending in .aar are ignored, so jars in the same list cost nothing. The list
        // order becomes the order of the -S directories below.
        for (String p : list.isEmpty() ? new String[0] : list.split(java.io.File.pathSeparator)) {
            if (p.endsWith(".aar")) {
                libs.add(extract(Paths.get(p.trim()), work.resolve("libs"), macros));
            }
        }
        // Runs only after the loop above has extracted every AAR, so that @macro/ references can
        // be expanded with macros from any library.
        for (Lib lib : libs) {
            if (lib.res != null) {
                fix(lib.res, fw, macros);
            }
        }

        // 2. aapt
        Files.createDirectories(gen);
        // aapt writes R.txt here (--output-text-symbols), and step 3 reads it back.
        Path symbols = work.resolve("symbols");
        Files.createDirectories(symbols);
        // toAbsolutePath keeps getParent from returning null when apk is a bare file name.
        Files.createDirectories(apk.toAbsolutePath().getParent());
        // -f overwrites existing output and -m creates the package directories under the -J
        // folder. --auto-add-overlay lets later -S directories add resources that the first one
        // lacks, instead of failing.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework.toString(), "-J", gen.toString(),
                "-F", apk.toString(), "--output-text-symbols", symbols.toString()));
        // The app's res/ is given before any library. With aapt v1 the leftmost -S directory wins
        // a clash, so the app overrides library resources of the same name.
        if (Files.isDirectory(appRes)) {
            cmd.addAll(List.of("-S", appRes.toString()));
        }
        // The app's assets (src/main/assets, beside res) go into the same resources apk.
        Path assets = appRes.resolveSibling("assets");
        if (Files.isDirectory(assets)) {
            cmd.addAll(List.of("-A", assets.toString()));
        }
        // Libraries follow in list order, so an earlier library wins over a later one for a
        // duplicate name.
        for (Lib lib : libs) {
            if (lib.res != null) {
                cmd.addAll(List.of("-S", lib.res.toString()));
            }
        }
        // stderr is merged into stdout, and the output is read fully before waitFor, so a large
        // output cannot fill the pipe and stall aapt. On failure the whole output is printed.
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (pr.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("aapt failed");
        }

        // 3. library R classes
        Symbols merged = Symbols.read(symbols.resolve("R.txt"));
        // aapt has already generated the app package's R.java in gen. Libraries that declare the
        // same package are excluded below so that file is not overwritten.
        String appPackage = packageOf(Files.readString(manifest));
        // Several AARs may declare one package. Their R.txt files are combined into a single R
        // class, with packages kept in order of first appearance.
        Map<String, List<Lib>> byPackage = new LinkedHashMap<>();
        for (Lib lib : libs) {
            if (lib.rTxt != null && lib.pkg != null && !lib.pkg.equals(appPackage)) {
                byPackage.computeIfAbsent(lib.pkg, k -> new ArrayList<>()).add(lib);
            }
        }
        // Held in an array so each writeLibraryR call advances the same counter. Symbols missing
        // from the linked table get 0x7fff0000, 0x7fff0001 and so on, numbered across every
        // library package.
        int[] synthetic = {0x7fff0000};
        for (Map.Entry<String, List<Lib>> e : byPackage.entrySet()) {
            writeLibraryR(e.getKey(), e.getValue(), merged, gen, synthetic);
        }
        // The middle count is the number of AARs whose res/ had at least one file that was copied.
        System.out.printf("[AndroidResources] %d AARs (%d with res), %d library R classes, %.1f s%n",
                libs.size(), libs.stream().filter(l -> l.res != null).count(), byPackage.size(),
                (System.nanoTime() - t0) / 1e9);
    }

    // ---------------------------------------------------------------- AAR contents

    static final class Lib {
        /**
         * AAR file name without ".aar", used as its folder under work/libs.
         */
        String name;
        /**
         * package attribute of the AAR's manifest, or null if it has none.
         */
        String pkg;
        /**
         * Set only once a res/ file has actually been copied, so an AAR without resources (or with
         * only too-new folders) keeps null and gets no -S.
         */
        Path res;
        /**
         * Raw text of the AAR's R.txt. Its ids are never used, only its names.
         */
        String rTxt;
    }

    /**
     * Copies res/ entries to into/<name>/res and keeps the manifest package and the R.txt text.
     * All other entries, such as classes.jar, are ignored.
     */
    static Lib extract(Path aar, Path into, Map<String, String> macros) throws IOException {
        Lib lib = new Lib();
        lib.name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = into.resolve(lib.name);
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                if (n.equals("AndroidManifest.xml")) {
                    lib.pkg = packageOf(read(z, e));
                } else if (n.equals("R.txt")) {
                    lib.rTxt = read(z, e);
                } else if (n.startsWith("res/")) {
                    // The first path segment after "res/": "res/values-v21/values.xml" gives
                    // "values-v21". A file lying directly in res/ gives the empty string.
                    String folder = n.substring(4, n.indexOf('/', 4) < 0 ? 4 : n.indexOf('/', 4));
                    // Matches -vNN only when it is followed by '-' or ends the folder name, so
                    // "values-v21-land" matches 21.
                    Matcher v = Pattern.compile("-v(\\d+)(?:-|$)").matcher(folder);
                    if (v.find() && Integer.parseInt(v.group(1)) > FRAMEWORK_API) {
                        continue; // resources for a newer Android than the framework-res linked against
                    }
                    // After normalize, an entry name containing ".." that would land outside dir
                    // is rejected with IOException instead of being written.
                    Path out = dir.resolve(n).normalize();
                    if (!out.startsWith(dir)) {
                        throw new IOException("entry outside destination: " + n);
                    }
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(e)) {
                        // REPLACE_EXISTING lets a second run reuse the same work directory.
                        Files.copy(in, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    lib.res = dir.resolve("res");
                    // Macros are collected from the copied values*.xml files, and the bodies are
                    // trimmed. Folders skipped above as too new contribute none.
                    if (n.endsWith(".xml") && folder.startsWith("values")) {
                        Matcher m = MACRO.matcher(Files.readString(out));
                        while (m.find()) {
                            macros.put(m.group(1), m.group(2).trim());
                        }
                    }
                }
            }
        }
        return lib;
    }

    /**
     * Reads a whole zip entry as UTF-8 text.
     */
    static String read(ZipFile z, ZipEntry e) throws IOException {
        try (InputStream in = z.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String packageOf(String manifest) {
        // Takes the package attribute of the first <manifest tag, even if the tag spans lines,
        // since [^>] also matches newlines. Returns null when there is none.
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage=\"([^\"]+)\"", Pattern.DOTALL).matcher(manifest);
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- aapt2 -> aapt v1 rewrites

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    /**
     * Matches only empty id tags, self-closed or with nothing before </id>. These become <item
     * type="id" name="..."/>.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
    /**
     * Matches a dimen whose whole value is a percentage such as "50%" or "-12.5%p". It is
     * rewritten as a fraction item with the same text.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
    /**
     * Group 1 and group 3 are the other attributes before and after name, and group 4 is the tag
     * end ("/>" or ">"). A declaration with enum or flag children therefore keeps its body.
     */
    static final Pattern ANDROID_ATTR_DECL = Pattern.compile("<attr\\s+([^>]*?)name=\"android:([A-Za-z0-9_]+)\"([^>]*?)(/>|>)");
    /**
     * A whole <item name="android:x">…</item>. The reluctant body stops at the first </item>.
     */
    static final Pattern STYLE_ITEM = Pattern.compile("<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>.*?</item>", Pattern.DOTALL);
    /**
     * Requires whitespace right before "android:", so xmlns:android="…" is never matched and the
     * namespace declaration survives.
     */
    static final Pattern XML_ATTR = Pattern.compile("\\sandroid:([A-Za-z0-9_]+)=\"[^\"]*\"");

    static void fix(Path res, Set<String> fw, Map<String, String> macros) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            // The first path segment below res, e.g. "values-night" for
            // res/values-night/colors.xml.
            String folder = res.relativize(f).getName(0).toString();
            String s = Files.readString(f);
            String o = s;
            if (folder.startsWith("values")) {
                // Removes the macro definitions. Their uses are replaced below from the shared
                // map, which was filled at extraction.
                s = MACRO.matcher(s).replaceAll("");
                s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                s = PERCENT_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                s = replace(ANDROID_ATTR_DECL, s, m -> {
                    // An <attr name="android:foo"/> unknown to the framework disappears. One with
                    // a body is renamed to a local drop_android_foo, so its children and closing
                    // </attr> still parse.
                    if (!fw.contains("attr/" + m.group(2))) {
                        // undefined in this framework: leave it out (the library's R keeps its real id)
                        return m.group(4).equals("/>") ? "" : "<attr name=\"drop_android_" + m.group(2) + "\">";
                    }
                    // Strips any format from a framework attr reference and keeps the other
                    // attributes: <attr format="color" name="android:textColor"/> becomes <attr
                    // name="android:textColor"/>.
                    String rest = (m.group(1) + m.group(3)).replaceAll("format=\"[^\"]*\"", "").trim();
                    return "<attr " + (rest.isEmpty() ? "" : rest + " ") + "name=\"android:" + m.group(2) + "\"" + m.group(4);
                });
                // Style items that set a framework attribute unknown to this framework are removed
                // whole.
                s = replace(STYLE_ITEM, s, m -> fw.contains("attr/" + m.group(1)) ? m.group() : "");
            } else {
                // Layouts, drawables and other XML lose each android: attribute the framework
                // lacks, together with its value.
                s = replace(XML_ATTR, s, m -> fw.contains("attr/" + m.group(1)) ? m.group() : "");
                if (folder.startsWith("layout")) {
                    // Turns every @id/ reference in an attribute value into @+id/, so an id used
                    // before the view that defines it is still created.
                    s = s.replace("=\"@id/", "=\"@+id/");
                }
            }
            // Unknown macro names are left as they are, because getOrDefault returns the matched
            // text.
            s = replace(Pattern.compile("@macro/([A-Za-z0-9_.]+)"), s,
                    m -> macros.getOrDefault(m.group(1), m.group()));
            // Files are written only when a rewrite changed them.
            if (!s.equals(o)) {
                Files.writeString(f, s);
            }
        }
    }

    /**
     * Callback that computes the replacement text for the current match.
     */
    interface Fn {
        String apply(Matcher m);
    }

    /**
     * Unlike replaceAll with "$1", the returned text is inserted literally, because
     * quoteReplacement escapes '$' and '\'.
     */
    static String replace(Pattern p, String s, Fn fn) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(fn.apply(m)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** "type/name" of every public resource of the framework-res.apk linked against. */
    static Set<String> frameworkResources(String aapt, Path framework) throws Exception {
        // The exit status is not checked. An unusable dump instead shows up as an empty set below.
        Process p = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Set<String> set = new HashSet<>();
        // Keeps "type/name" from lines such as "spec resource 0x… android:attr/theme:
        // flags=0x40000000", giving "attr/theme". Lines with any other flags value are skipped.
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+): flags=0x40000000").matcher(out);
        while (m.find()) {
            set.add(m.group(1));
        }
        // Thrown rather than continuing, since an empty set would make fix drop every android:
        // attribute.
        if (set.isEmpty()) {
            throw new IllegalStateException("no public resources read from " + framework);
        }
        return set;
    }

    // ---------------------------------------------------------------- R classes

    static final class Symbols {
        /**
         * Types are sorted. The styleable index map keeps R.txt order, and the other per-type maps
         * sort by name.
         */
        final Map<String, Map<String, String>> ints = new TreeMap<>();      // type -> name -> value
        final Map<String, List<String>> arrays = new LinkedHashMap<>();     // styleable -> values
        final Map<String, Map<String, Integer>> indexes = new LinkedHashMap<>(); // styleable -> attr -> index

        /**
         * Reads and parses an R.txt file, here the one written by the package run.
         */
        static Symbols read(Path file) throws IOException {
            return parse(Files.readString(file));
        }

        /**
         * Each non-blank line must hold at least a type, a kind and a name, plus a value for int
         * lines. Otherwise t[1] or t[3] is out of range.
         */
        static Symbols parse(String text) {
            Symbols s = new Symbols();
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // With a limit of 4, the whole array text of an int[] line stays in t[3], e.g.
                // "int[] styleable Foo { 0x7f030001, 0x0101009b }".
                String[] t = line.split("\\s+", 4);
                if (t[0].equals("int[]")) {
                    // Takes the text between the first '{' and the last '}'. Empty braces give an
                    // empty list.
                    String body = line.substring(line.indexOf('{') + 1, line.lastIndexOf('}')).trim();
                    List<String> vals = new ArrayList<>();
                    for (String v : body.isEmpty() ? new String[0] : body.split(",")) {
                        vals.add(v.trim());
                    }
                    s.arrays.put(t[2], vals);
                } else if (t[1].equals("styleable")) {
                    // Lines such as "int styleable Foo_bar 1" hold the index of attribute bar
                    // within array Foo.
                    s.ints.computeIfAbsent("styleable", k -> new LinkedHashMap<>()).put(t[2], t[3]);
                } else {
                    s.ints.computeIfAbsent(t[1], k -> new TreeMap<>()).put(t[2], t[3]);
                }
            }
            return s;
        }
    }

    /**
     * Builds one R.java for pkg from the names in each library's R.txt. Ids come from the merged
     * table, or from the synthetic counter when a name is missing there. Styleable arrays and
     * their index fields are recomputed.
     */
    static void writeLibraryR(String pkg, List<Lib> libs, Symbols merged, Path gen, int[] synthetic) throws IOException {
        Map<String, Map<String, String>> fields = new TreeMap<>();
        Map<String, String> arrays = new TreeMap<>();
        for (Lib lib : libs) {
            // Only the names in the library's own R.txt are used. Its ids were assigned when the
            // library was built and differ from the linked ones.
            Symbols own = Symbols.parse(lib.rTxt);
            for (Map.Entry<String, Map<String, String>> t : own.ints.entrySet()) {
                if (t.getKey().equals("styleable")) {
                    continue;
                }
                for (String name : t.getValue().keySet()) {
                    // A name absent from the linked table gets the next synthetic id, formatted as
                    // eight hex digits, e.g. 0x7fff0000. This happens for a resource dropped by
                    // fix or skipped as a newer -v folder.
                    String v = merged.ints.getOrDefault(t.getKey(), Map.of()).get(name);
                    // A name found in two libraries of the same package keeps the value put last.
                    fields.computeIfAbsent(t.getKey(), k -> new TreeMap<>())
                            .put(name, v != null ? v : String.format("0x%08x", synthetic[0]++));
                }
            }
            // Maps "Foo_bar" to the index of bar inside array Foo.
            Map<String, String> idx = own.ints.getOrDefault("styleable", Map.of());
            for (Map.Entry<String, List<String>> st : own.arrays.entrySet()) {
                String s = st.getKey();
                List<String> vals = st.getValue();
                List<long[]> items = new ArrayList<>(); // {id, old index}
                Map<Integer, String> nameAt = new HashMap<>();
                // Finds the attribute name for each array position. Indexes beyond the array are
                // ignored, and the first name seen for a position wins.
                for (Map.Entry<String, String> f : idx.entrySet()) {
                    if (f.getKey().startsWith(s + "_")) {
                        int i = Integer.parseInt(f.getValue());
                        String attr = f.getKey().substring(s.length() + 1);
                        if (i < vals.size() && !nameAt.containsKey(i)) {
                            nameAt.put(i, attr);
                        }
                    }
                }
                for (int i = 0; i < vals.size(); i++) {
                    // Long.decode accepts the "0x…" form of R.txt.
                    long v = Long.decode(vals.get(i));
                    // The top byte is the package id: 0x0101009b >>> 24 is 0x01, a framework
                    // attribute, and keeps its value. Any other value is replaced by the linked
                    // attr id of the same name, or by a synthetic id.
                    if ((v >>> 24) != 0x01) { // not a framework attribute: take the linked id
                        String attr = nameAt.get(i);
                        String mv = attr == null ? null : merged.ints.getOrDefault("attr", Map.of()).get(attr);
                        v = mv != null ? Long.decode(mv) : (long) synthetic[0]++;
                    }
                    items.add(new long[] {v, i});
                }
                // Sorted ascending by id, and each index field is renumbered to its entry's new
                // position. Example: {0x7f030005 a, 0x0101009b b} with linked a = 0x7f020001
                // becomes {0x0101009b, 0x7f020001}, with Foo_b = 0 and Foo_a = 1.
                items.sort((x, y) -> Long.compare(x[0], y[0]));
                StringBuilder arr = new StringBuilder();
                // The renumbered index fields join the other styleable ints, so they are printed
                // after the arrays in the same nested class.
                Map<String, String> sf = fields.computeIfAbsent("styleable", k -> new TreeMap<>());
                for (int n = 0; n < items.size(); n++) {
                    arr.append(n == 0 ? "" : ", ").append(String.format("0x%08x", items.get(n)[0]));
                    String attr = nameAt.get((int) items.get(n)[1]);
                    if (attr != null) {
                        sf.put(s + "_" + attr, Integer.toString(n));
                    }
                }
                // A styleable of the same name from a later library of this package replaces the
                // earlier array.
                arrays.put(s, arr.toString());
            }
        }
        StringBuilder j = new StringBuilder();
        j.append("/* Generated by build/AndroidResources.java from the library's R.txt and the linked table. */\n");
        j.append("package ").append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        // One nested class per resource type, in sorted order. styleable is added even when it has
        // arrays but no int fields.
        Set<String> types = new java.util.TreeSet<>(fields.keySet());
        if (!arrays.isEmpty()) {
            types.add("styleable");
        }
        for (String type : types) {
            j.append("    public static final class ").append(type).append(" {\n        private ").append(type).append("() {}\n");
            if (type.equals("styleable")) {
                for (Map.Entry<String, String> e : arrays.entrySet()) {
                    j.append("        public static final int[] ").append(e.getKey()).append(" = { ").append(e.getValue()).append(" };\n");
                }
            }
            for (Map.Entry<String, String> e : fields.getOrDefault(type, Map.of()).entrySet()) {
                j.append("        public static final int ").append(e.getKey()).append(" = ").append(e.getValue()).append(";\n");
            }
            j.append("    }\n");
        }
        j.append("}\n");
        // e.g. package a.b.c is written to gen/a/b/c/R.java, next to the app's R.java from aapt.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, j.toString());
    }
}
