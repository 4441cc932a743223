import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run with the JDK's single-file launcher: Maven puts no .aar on a class path, so this
 * unpacks the classes.jar and libs/*.jar of every AAR in args[0] into the class folder args[1].
 */
public class AarExtract {
    /**
     * The output folder is created before the null check, so it exists even when args[0] is not a
     * readable directory. In that case listFiles returns null and nothing is copied.
     */
    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        if (aars == null) {
            return;
        }
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String n = e.getName();
                    // Only the top-level classes.jar and jars under libs/ are taken. Entries such
                    // as res/ or AndroidManifest.xml are ignored.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), out);
                    }
                }
            }
        }
    }

    private static void unjar(InputStream in, Path out) throws Exception {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = jar.getNextEntry()) != null) {
                // Manifest and signature files under META-INF/ are skipped, so several jars can be
                // merged into one folder without mixing them.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                // Normalizing folds any ".." segments, and entries whose path then falls outside
                // the output folder are skipped. Later jars overwrite files of the same name from
                // earlier ones.
                Path target = out.resolve(e.getName()).normalize();
                if (!target.startsWith(out)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(jar, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
