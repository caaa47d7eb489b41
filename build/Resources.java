// Build step (generate-sources): unpacks the AndroidX AARs that Maven copied, puts their classes into
// the class output folder, and runs Debian's aapt over the app's res/ and the libraries' res/ folders,
// giving R.java for each package and the resource APK that Robolectric loads.
// Run as: java build/Resources.java --aars=<folder of .aar files> --out=<build folder> --project=<project folder>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Everything runs in main; unzip is the one helper, used both to open each AAR into
 * out/aars/<name> and to merge that AAR's jars into the shared out/classes folder.
 */
public class Resources {
    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        // Each argument must look like --key=value. The first two characters are dropped as the
        // dashes and the rest is split at the first '='. An argument without '=' gives indexOf -1,
        // so substring throws. A repeated key keeps its last value.
        for (String a : args) {
            int eq = a.indexOf('=');
            opt.put(a.substring(2, eq), a.substring(eq + 1));
        }
        // A missing option gives null here, and Paths.get throws a NullPointerException before
        // anything is unpacked.
        Path aars = Paths.get(opt.get("aars"));
        Path out = Paths.get(opt.get("out"));
        Path project = Paths.get(opt.get("project"));
        Path classes = out.resolve("classes");
        Files.createDirectories(classes);

        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Path> archives = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path p : ds) archives.add(p);
        }
        // Sorting fixes two orders: the order in which jars land in the shared classes folder,
        // where a later jar replaces a same-named file, and the order of the library -S folders
        // given to aapt.
        Collections.sort(archives);
        // Captures the quoted value of package="..." in an AAR manifest. For example,
        // package="androidx.core" yields androidx.core; only the first match is used.
        Pattern pkg = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
        for (Path aar : archives) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = out.resolve("aars").resolve(name);
            unzip(Files.newInputStream(aar), dir, false);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                    for (Path p : ds) jars.add(p);
                }
            }
            // Jars are merged with skipManifest true, so no META-INF/MANIFEST.MF from any jar
            // reaches the classes folder.
            for (Path jar : jars) unzip(Files.newInputStream(jar), classes, true);
            // Only AARs with a res folder add an -S folder and an extra package. Such an AAR must
            // also hold AndroidManifest.xml, or readAllBytes throws.
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res").toString());
                Matcher m = pkg.matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8"));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // Packages are sorted by name for --extra-packages, while resDirs keep the archive order.
        Collections.sort(packages);

        Path rOut = out.resolve("generated-sources").resolve("r");
        Files.createDirectories(rOut);
        // -f overwrites earlier outputs, -m writes R.java into package folders under -J, and
        // --auto-add-overlay lets the library folders add resources the app's res lacks. The app's
        // own res is the first -S, ahead of every library folder.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", project.resolve("src/main/res").toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        if (Files.isDirectory(project.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(project.resolve("src/main/assets").toString());
        }
        cmd.add("--extra-packages");
        // The names are joined with ':'. With no library res this passes an empty argument.
        cmd.add(String.join(":", packages));
        cmd.addAll(Arrays.asList("-J", rOut.toString(), "-F", out.resolve("resources.ap_").toString()));
        System.out.println(String.join(" ", cmd));
        // inheritIO sends aapt's output to this process's console, and waitFor blocks until aapt
        // ends.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println("aapt failed with exit code " + rc);
            // A nonzero aapt exit code becomes this program's exit code, which fails the build
            // step.
            System.exit(rc);
        }
    }

    /**
     * Reads the stream to its end, writing each entry under target. The try-with-resources closes
     * the ZipInputStream and with it the stream the caller opened.
     */
    static void unzip(InputStream in, Path target, boolean skipManifest) throws IOException {
        Path root = target.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (skipManifest && e.getName().equals("META-INF/MANIFEST.MF")) continue;
                // Entry names are resolved against the absolute, normalized root. A name such as
                // ../x normalizes outside root and is refused with an IOException instead of being
                // written.
                Path dest = root.resolve(e.getName()).normalize();
                if (!dest.startsWith(root)) throw new IOException("entry outside the target folder: " + e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    // Parent folders are created here because an archive may list a file without
                    // its folder entries.
                    Files.createDirectories(dest.getParent());
                    // Files.copy reads only the current entry from the ZipInputStream.
                    // REPLACE_EXISTING lets a rerun, or a later jar with the same path, overwrite
                    // the file.
                    Files.copy(zip, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
