// Build step: turns each SQL script under a source folder into an SQLite database asset,
// so the bundled databases are kept in the repository as readable text.
// Usage: java -cp <sqlite-jdbc:xz> BuildDatabases.java <sql folder> <assets folder>
// A script at <sql folder>/a/b.db.sql becomes the database <assets folder>/a/b.db;
// one at a/b.db.xz.sql becomes the xz-packed database a/b.db.xz.

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

public class BuildDatabases {
    public static void main(String[] args) throws Exception {
        Path src = Path.of(args[0]), out = Path.of(args[1]);
        if (!Files.isDirectory(src)) return;
        List<Path> scripts;
        try (Stream<Path> s = Files.walk(src)) {
            scripts = s.filter(p -> p.toString().endsWith(".sql")).toList();
        }
        for (Path script : scripts) {
            String rel = src.relativize(script).toString();
            Path asset = out.resolve(rel.substring(0, rel.length() - 4));
            boolean packed = asset.toString().endsWith(".xz");
            Path db = packed ? Path.of(asset.toString().replaceAll("\\.xz$", "")) : asset;
            // Up to date when the database is newer than its script.
            if (Files.exists(asset) && Files.getLastModifiedTime(asset).compareTo(Files.getLastModifiedTime(script)) > 0) continue;
            Files.createDirectories(db.getParent());
            Files.deleteIfExists(db);
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
                c.setAutoCommit(false);
                for (String sql : statements(Files.readString(script))) st.executeUpdate(sql);
                c.commit();
            }
            if (packed) {
                try (OutputStream o = new XZOutputStream(Files.newOutputStream(asset), new LZMA2Options())) {
                    Files.copy(db, o);
                }
                Files.delete(db);
            }
            System.out.println("built " + asset);
        }
    }

    /** Splits a script at the semicolons that stand outside quoted text. */
    static List<String> statements(String script) {
        List<String> list = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < script.length(); i++) {
            char ch = script.charAt(i);
            // A "--" comment outside quotes runs to the end of its line.
            if (!quoted && ch == '-' && script.startsWith("--", i)) {
                int end = script.indexOf('\n', i);
                i = end < 0 ? script.length() : end;
                continue;
            }
            if (ch == '\'') quoted = !quoted;
            if (ch == ';' && !quoted) {
                if (!cur.toString().isBlank()) list.add(cur.toString());
                cur.setLength(0);
            } else cur.append(ch);
        }
        if (!cur.toString().isBlank()) list.add(cur.toString());
        return list;
    }
}
