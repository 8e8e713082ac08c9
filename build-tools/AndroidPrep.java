// Build step run by Maven before compile (see pom.xml). Maven puts no AAR on a class path, so this:
// unpacks each AAR listed in target/aars.txt, runs Debian's aapt once over the app's and the AARs'
// resources (R for com.fentevik.soko and com.solrino.delivery, and target/resources.ap_), writes a
// small R.java for each AAR from its own R.txt with aapt's ids, unpacks the AARs' classes into
// target/classes (test-scope ones into target/test-classes) and writes Robolectric's test config.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * main sets the shared base and target paths first. writeR, manifestPackage and the unzip helpers
 * get everything else as arguments.
 */
public class AndroidPrep {
    static Path base, target;

    /**
     * args[0] is the project folder and args[1] is the framework resources passed to aapt with -I.
     * The steps run in this order: read the AAR list, unpack, one aapt run, library R classes from
     * aapt's symbols, then the Robolectric config.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        target = base.resolve("target");
        List<String[]> aars = new ArrayList<>(); // {scope, path}
        for (String line : Files.readAllLines(target.resolve("aars.txt"))) {
            // Surrounding spaces and any trailing ' -- ' note are dropped, and only lines with an
            // aar type are kept.
            line = line.trim().replaceAll(" -- .*$", "");
            if (!line.contains(":aar:")) continue;
            String[] p = line.split(":");
            if (p.length < 6) continue;
            // Scope and path are read from the end, and the folder key from the first two parts.
            // For example 'g:a:aar:1.0:compile:/tmp/a.aar' splits into six parts and gives scope
            // 'compile', path '/tmp/a.aar' and folder 'g-a'.
            aars.add(new String[]{p[p.length - 2], p[p.length - 1], p[0] + "-" + p[1]});
        }
        // -f overwrites earlier output and -m writes R.java under package folders in the -J
        // folder. --auto-add-overlay lets the AAR folders added later bring resources the app
        // lacks. aapt favours earlier -S folders, so the app's own resources win over same-named
        // library ones.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        Map<Path, String> libraries = new LinkedHashMap<>(); // unpacked folder -> package
        for (String[] aar : aars) {
            Path dir = target.resolve("aars").resolve(aar[2]);
            boolean test = aar[0].equals("test");
            // The .done marker is created only after every unpack step has returned, so a run that
            // failed halfway unpacks that AAR again.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(Paths.get(aar[1]), dir);
                // Library XML is rewritten in the unpacked copy before aapt reads it.
                if (Files.isDirectory(dir.resolve("res"))) fixResources(dir.resolve("res"));
                // Test-scope AARs go to test-classes so their classes are on the test class path
                // only.
                Path classesOut = target.resolve(test ? "test-classes" : "classes");
                if (Files.exists(dir.resolve("classes.jar"))) unzipClasses(dir.resolve("classes.jar"), classesOut);
                if (Files.isDirectory(dir.resolve("libs")))
                    try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                        for (Path jar : jars) unzipClasses(jar, classesOut);
                    }
                Files.createFile(dir.resolve(".done"));
            }
            // Test-scope AARs supply classes only: their resources are not given to aapt and no R
            // class is written for them.
            if (test) continue;
            if (Files.isDirectory(dir.resolve("res"))) aapt.addAll(List.of("-S", dir.resolve("res").toString()));
            // Only AARs that ship an R.txt get an R class, named after the package in their
            // manifest.
            if (Files.exists(dir.resolve("R.txt"))) libraries.put(dir, manifestPackage(dir.resolve("AndroidManifest.xml")));
        }
        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("r-symbols");
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        // --extra-packages makes aapt write a second R.java for com.solrino.delivery with the same
        // ids. --output-text-symbols writes the R.txt read below, and -F writes the packed
        // resources that Robolectric loads.
        aapt.addAll(List.of("--extra-packages", "com.solrino.delivery", "-J", gen.toString(),
                "--output-text-symbols", symbols.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's messages to the Maven log; a non-zero exit ends the build before
        // any library R is written.
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>(); // "type name" -> value
        // Each line is 'javaType type name value'; for example 'int id title 0x7f080001' is stored
        // under 'id title'. The split limit of four keeps an int[] value such as '{ 0x7f010000,
        // 0x7f010001 }' whole.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[3]);
        }
        // Every library R takes the ids aapt gave the merged resources, so library classes and the
        // app agree on one value per name.
        for (Map.Entry<Path, String> lib : libraries.entrySet()) writeR(lib.getKey().resolve("R.txt"), lib.getValue(), gen, ids);

        // Robolectric reads this file from the test class path under com/android/tools. It points
        // at the app manifest, the resources.ap_ written by aapt and the app's package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.fentevik.soko\n");
    }

    /**
     * Builds one R.java with a nested class per resource type. Each R.txt line's value is looked
     * up in aapt's table by 'type name', and a name aapt did not emit keeps the library's own
     * value.
     */
    static void writeR(Path rTxt, String pkg, Path gen, Map<String, String> ids) throws IOException {
        // TreeMap orders the nested classes by type name, so the output is the same between runs.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String value = ids.get(p[1] + " " + p[2]);
            if (value == null) value = p[3];
            // An int[] value is rewrapped without inner braces: '{ 0x7f010000, 0x7f010001 }'
            // becomes '{0x7f010000, 0x7f010001}'. Other values are printed as they are.
            types.computeIfAbsent(p[1], t -> new StringBuilder())
                    .append("    public static final ").append(p[0]).append(' ').append(p[2]).append(" = ")
                    .append(p[0].equals("int[]") ? "{" + value.replaceAll("[{}]", "").trim() + "}" : value).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet())
            out.append("  public static final class ").append(type.getKey()).append(" {\n").append(type.getValue()).append("  }\n");
        out.append("}\n");
        // The package becomes folders, so a.b.c lands in a/b/c/R.java under generated-sources/r,
        // beside aapt's own output.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out);
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package attribute found by regex in the manifest text, without parsing
        // XML; a manifest with none stops the build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    // aapt v1 rejects a few newer forms in library resources; these rewrites touch the unpacked copies only.
    static void fixResources(Path res) throws IOException {
        try (var files = Files.walk(res)) {
            // The cast to Iterable lets the loop body throw IOException, which a forEach lambda
            // could not.
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                String s = Files.readString(f, StandardCharsets.UTF_8), t = s;
                // The parent folder name picks the rules: any values* folder, such as values-v21,
                // gets the value rewrites, and any layout* folder gets the id rewrite.
                String folder = f.getParent().getFileName().toString();
                if (folder.startsWith("values")) {
                    // An id tag, whether self-closing or with an empty body, becomes an item of
                    // type id with the same name.
                    t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                    // The format is removed from attrs in the android namespace, whether it stands
                    // after or before the name.
                    t = t.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                    t = t.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                    // A dimen whose text ends in %, such as 50%, becomes a fraction item with that
                    // text.
                    t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                } else if (folder.startsWith("layout")) {
                    // Layout references written @id/ become @+id/, so the layout declares the id
                    // itself.
                    t = t.replace("\"@id/", "\"@+id/");
                }
                // Every @android:color/system_ reference, in any XML folder, becomes one fixed
                // grey.
                t = t.replaceAll("@android:color/system_[a-z0-9_]+", "#FF888888");
                if (!t.equals(s)) Files.writeString(f, t, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Copies each entry of the AAR into dir, replacing files left by an earlier unpack. An entry
     * whose normalised path leaves dir, such as '../x', is skipped.
     */
    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Merges a jar's files into a classes folder, and a later jar overwrites same-named files from
     * an earlier one. module-info.class and META-INF .SF, .RSA and .DSA files are not copied.
     */
    static void unzipClasses(Path jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory() || name.endsWith("module-info.class") || name.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                Path out = dir.resolve(name).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
