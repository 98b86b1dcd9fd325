import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs each folder src/main/data/pfN into the resource file /pfN that BitmapText
 * reads. One table a file, in name order: .png and .mid files as they are, .lines files as text
 * lines ending in CR LF, .txt files as numbers. The file is a table count, then per table a
 * 3-byte little-endian length and a type byte (0), then every table's bytes XOR 0x59.
 *
 * Number files: tokens split by white space, # to the end of a line is a comment. 12 or -3 is a
 * byte, h300 two bytes high first, l300 two bytes low first, and 'row a row of map tiles: . is
 * 0, 0-9 and a-z are 0-35, A-Z are a-z with bit 7 set.
 */
public class Pack {
    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        File[] dirs = new File(args[0]).listFiles();
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            Arrays.sort(files);
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            head.write(files.length);
            for (File f : files) {
                byte[] table = table(f);
                head.write(table.length);
                head.write(table.length >> 8);
                head.write(table.length >> 16);
                head.write(0);
                for (byte b : table) {
                    body.write(b ^ 0x59);
                }
            }
            try (FileOutputStream o = new FileOutputStream(new File(out, dir.getName()))) {
                head.writeTo(o);
                body.writeTo(o);
            }
        }
    }

    static byte[] table(File f) throws Exception {
        String name = f.getName();
        if (name.endsWith(".png") || name.endsWith(".mid")) {
            return Files.readAllBytes(f.toPath());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (name.endsWith(".lines")) {
            for (String line : Files.readAllLines(f.toPath())) {
                b.write(line.getBytes("US-ASCII"));
                b.write(13);
                b.write(10);
            }
            return b.toByteArray();
        }
        for (String line : Files.readAllLines(f.toPath())) {
            int hash = line.indexOf('#');
            for (String t : (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+")) {
                if (t.isEmpty()) {
                    continue;
                }
                if (t.charAt(0) == '\'') {
                    for (char c : t.substring(1).toCharArray()) {
                        b.write(c == '.' ? 0 : c <= '9' ? c - '0' : c >= 'a' ? c - 'a' + 10 : (c - 'A' + 10) | 128);
                    }
                } else if (t.charAt(0) == 'h' || t.charAt(0) == 'l') {
                    int v = Integer.parseInt(t.substring(1));
                    b.write(t.charAt(0) == 'h' ? v >> 8 : v);
                    b.write(t.charAt(0) == 'h' ? v : v >> 8);
                } else {
                    b.write(Integer.parseInt(t));
                }
            }
        }
        return b.toByteArray();
    }
}
