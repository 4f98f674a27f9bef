/*
 * Build step for Maven, which puts no AAR on a class path: unpacks each AAR's classes.jar (and
 * libs/*.jar) into the main or test classes folder, gathers every AAR's res/ and, once the app has a
 * manifest, packages the app's and the libraries' resources with aapt for Robolectric and compiles
 * the libraries' R classes. The app's own R.java is committed and stays as it is.
 *
 * Usage: java AndroidLibraries.java BASEDIR MAIN_CLASSES TEST_CLASSES MAIN_AARS TEST_AARS FRAMEWORK_APK
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Unpacks the AARs, or reloads the lists cached by an earlier run, and then runs aapt and compiles
 * the generated R sources into the main classes folder, but only when the app manifest exists.
 * unpack fills two shared lists, packages and resDirs, which feed aapt's --extra-packages and -S
 * options. The cache is keyed on the exact text of the two AAR arguments, so any change to either
 * list reruns unpacking. Test AARs that also appear among the main AARs are dropped, so their
 * classes land only in the main folder.
 */
public class AndroidLibraries {
    /**
     * Matches a resource folder that ends in an API qualifier: "values-v31" captures 31, which
     * unpack skips because it is above 29.
     */
    static final Pattern NEW_QUALIFIER = Pattern.compile(".*-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), mainOut = Paths.get(args[1]), testOut = Paths.get(args[2]);
        List<String> mainAars = split(args[3]), testAars = new ArrayList<>(split(args[4]));
        testAars.removeAll(mainAars);
        // aar-res and both cache files sit in the parent of the main classes folder, so
        // MAIN_CLASSES must have a parent.
        Path target = mainOut.getParent(), resRoot = target.resolve("aar-res");
        Path stamp = target.resolve("aars.txt"), found = target.resolve("aar-res.txt");
        String wanted = args[3] + "\n" + args[4];
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // The cache is reused only when the stamp equals the current arguments and the list file
        // exists; its first line holds the packages and its second the resource folders, as
        // written below.
        if (Files.exists(stamp) && Files.readString(stamp).equals(wanted) && Files.exists(found)) {
            List<String> lines = Files.readAllLines(found);
            packages.addAll(split(lines.get(0)));
            resDirs.addAll(split(lines.get(1)));
        } else {
            // Only the extracted resources are wiped; class files already unpacked into the output
            // folders are overwritten, never removed.
            deleteTree(resRoot);
            for (String aar : mainAars) unpack(Paths.get(aar), mainOut, resRoot, resDirs, packages);
            for (String aar : testAars) unpack(Paths.get(aar), testOut, resRoot, resDirs, packages);
            Files.writeString(found, String.join(File.pathSeparator, packages) + "\n" + String.join(File.pathSeparator, resDirs) + "\n");
            // The stamp is written after the list file, so a later run reuses results only once
            // both are on disk.
            Files.writeString(stamp, wanted);
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // With no manifest, the run stops after unpacking classes and resources.
        if (!Files.exists(manifest)) return;
        Path gen = target.resolve("generated-r");
        // Emptied first so R sources left by an earlier run are not compiled again.
        deleteTree(gen);
        Files.createDirectories(gen);
        // Debian's framework-res.apk (API 29) has no dataExtractionRules (API 31): aapt gets the
        // manifest without it.
        Path aaptManifest = target.resolve("aapt/AndroidManifest.xml");
        Files.createDirectories(aaptManifest.getParent());
        // The regex also removes the whitespace before the attribute.
        Files.writeString(aaptManifest, Files.readString(manifest).replaceAll("\\s*android:dataExtractionRules=\"[^\"]*\"", ""));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-M", aaptManifest.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Each library's res folder is one more -S, in the order unpack met the AARs.
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        // --extra-packages makes aapt also write an R.java for each library package, sharing the
        // app's resource ids.
        cmd.addAll(List.of("--auto-add-overlay", "--non-constant-id", "--extra-packages", String.join(":", packages),
                "-I", args[5], "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log; a nonzero exit stops the build.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Files.delete throws if aapt wrote no R.java at this path.
        Files.delete(gen.resolve("com/alrelia/tv/R.java"));
        List<File> sources = new ArrayList<>();
        try (var walk = Files.walk(gen)) { walk.filter(p -> p.toString().endsWith(".java")).forEach(p -> sources.add(p.toFile())); }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            // Compiled into the main classes folder so library classes find their R classes at run
            // time.
            boolean ok = javac.getTask(null, files, null, List.of("-d", mainOut.toString(), "-nowarn"), null,
                    files.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("R classes failed to compile");
        }
    }

    static List<String> split(String paths) {
        List<String> out = new ArrayList<>();
        // Splits on the platform path separator and drops blanks, so an empty argument gives an
        // empty list.
        for (String p : paths.split(File.pathSeparator)) if (!p.isBlank()) out.add(p);
        return out;
    }

    static void unpack(Path aar, Path classesOut, Path resRoot, List<String> resDirs, List<String> packages) throws IOException {
        // AARs with the same file name write into the same folder.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path res = resRoot.resolve(name);
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Every jar here unpacks into the same folder, and later entries overwrite earlier
                // files of the same name.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, classesOut); }
                } else if (n.equals("AndroidManifest.xml")) {
                    String text = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                    // Only the first package attribute counts, and a package shared by several
                    // AARs is added once.
                    if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    // "res/values-v31/values.xml" gives the folder "values-v31".
                    String folder = n.split("/")[1];
                    Matcher q = NEW_QUALIFIER.matcher(folder);
                    // Debian's framework-res.apk is API 29: later qualifiers use attributes it lacks.
                    if (q.matches() && Integer.parseInt(q.group(1)) > 29) continue;
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (folder.startsWith("values")) {
                        // aapt 1 lacks aapt2's <id/> form, and API 29 has no android:lStar.
                        data = new String(data, "UTF-8").replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "").getBytes("UTF-8");
                    }
                    // Entries land under aar-res/NAME/res/..., which is why the folder added below
                    // ends in "res".
                    Path out = res.resolve(n);
                    Files.createDirectories(out.getParent());
                    Files.write(out, data);
                    hasRes = true;
                }
            }
        }
        // An AAR with no kept resource entries adds no -S folder.
        if (hasRes) resDirs.add(res.resolve("res").toString());
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Directories are skipped because each file's parent folders are created from its own
            // path.
            if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST.MF")) continue;
            Path p = out.resolve(e.getName());
            Files.createDirectories(p.getParent());
            // Copying from the ZipInputStream reads only the current entry.
            Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted; failed deletes are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
