// Build step run by exec-maven-plugin: unpacks the AARs that target/aars.txt lists, puts their
// classes into target/classes, and runs Debian's aapt for R.java and the resource APK.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        // args[0] is the build's target directory; every path written below lies under it.
        Path target = Paths.get(args[0]);
        Path classes = Files.createDirectories(target.resolve("classes"));
        // -f overwrites old output, -m puts R.java into package directories under the -J folder,
        // and --auto-add-overlay lets the later -S folders add resources that the app's own res
        // does not declare. -I supplies the framework resources that android: references resolve
        // against.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        // aars.txt holds the AAR paths joined by the platform path separator; trim drops the
        // trailing newline so the last path stays exact.
        for (String aar : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            // Each AAR is unpacked into target/aars/<its file name>.
            Path dir = target.resolve("aars").resolve(Paths.get(aar).getFileName().toString());
            unzip(new FileInputStream(aar), dir);
            // classes.jar and any libs/*.jar
            try (var jars = Files.walk(dir)) {
                // Casting the stream to Iterable allows a for-each loop, so an IOException from
                // unzip propagates; a forEach lambda could not throw it.
                for (Path j : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                    // Classes from every jar of every AAR land in the one classes folder, and a
                    // class that appears twice keeps the copy written last.
                    unzip(new FileInputStream(j.toFile()), classes);
                }
            }
            Path res = dir.resolve("res");
            // An AAR without resources adds no -S folder.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                command.addAll(List.of("-S", res.toString()));
            }
            Path rTxt = dir.resolve("R.txt");
            // A non-empty R.txt means the library has resources. Its manifest package goes to
            // --extra-packages so that aapt writes an R class for that package as well.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // aapt takes the extra packages as a single colon-joined argument.
        if (!packages.isEmpty()) command.addAll(List.of("--extra-packages", String.join(":", packages)));
        Path r = Files.createDirectories(target.resolve("generated-sources/r"));
        // -J receives the generated R.java files and -F the packaged resources.
        command.addAll(List.of("-J", r.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log, and a non-zero exit code fails the build
        // step.
        int status = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (status != 0) throw new IllegalStateException("aapt failed: " + status);
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Directory entries are skipped because the parent is created for each file
                // anyway. META-INF entries such as jar manifests and signatures stay out of
                // classes.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Files.createDirectories(out.getParent());
                // ZipInputStream reads only the current entry's bytes here, so each file gets
                // exactly its own content.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
