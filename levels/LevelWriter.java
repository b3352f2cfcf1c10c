import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Writes the game's level files from levels/levels.txt into src/main/resources/res/.
 * Run from the repo root: java levels/LevelWriter.java
 *
 * Every pak: byte count, int offset[count] (from the file start), then the records.
 *   map.pak   record: byte w, byte h, w*h bytes (0 floor, 1 wall, 2 door)
 *   spit.pak  record: byte n, n x (byte type, byte x, byte y), in reading order
 *   event.pak record: byte scripts (1: the intro), script; byte n, n x (byte dir, byte range, script)
 *   script: byte lines, lines x (byte speaker or -1 for a tip, UTF text)
 * 0.mpd: byte n, n x UTF picture name ("" none); index = sprite type, 10 + tile for tiles.
 */
public class LevelWriter {
    static final String SPRITES = "MGkbteX  JA"; // type by position; J = 20, A = 21

    static class Level {
        List<String> rows = new ArrayList<>();
        List<Object[]> intro = new ArrayList<>();
        Map<String, Object[]> extra = new HashMap<>(); // "guard0" -> {dir, range, no lines}, "tip0"/"event0" -> {0, 0, lines}
    }

    public static void main(String[] args) throws Exception {
        List<Level> normal = new ArrayList<>(), special = new ArrayList<>();
        Level cur = null;
        for (String raw : Files.readAllLines(Path.of("levels/levels.txt"), StandardCharsets.UTF_8)) {
            String s = raw.strip();
            if (s.isEmpty() || s.startsWith("//")) continue;
            String[] w = s.split(" ", 3);
            switch (w[0]) {
                case "level", "special" -> {
                    List<Level> list = w[0].equals("level") ? normal : special;
                    cur = new Level();
                    if (w.length > 2 && w[1].equals("like")) { // reuse a normal level's map and sprite data
                        Level src = normal.get(Integer.parseInt(w[2]));
                        cur.rows = src.rows;
                        cur.extra = new HashMap<>(src.extra);
                    }
                    list.add(cur);
                }
                case "say" -> cur.intro.add(line(w[1], w[2]));
                case "guard" -> cur.extra.put("guard" + w[1], new Object[]{"UDLR".indexOf(w[2].charAt(0)), Integer.parseInt(w[2].substring(2)), List.of()});
                case "tip", "event" -> {
                    String[] r = w[2].split(" ", 2);
                    cur.extra.computeIfAbsent(w[0] + w[1], k -> new Object[]{0, 0, new ArrayList<Object[]>()});
                    ((List<Object[]>) cur.extra.get(w[0] + w[1])[2]).add(line(r[0], r[1]));
                }
                default -> cur.rows.add(s);
            }
        }
        String res = "src/main/resources/res/";
        write(res + "map.pak", normal, 0);
        write(res + "spit.pak", normal, 1);
        write(res + "event.pak", normal, 2);
        write(res + "m0.pak", special, 0);
        write(res + "s0.pak", special, 1);
        write(res + "e0.pak", special, 2);
        String[] pics = new String[22];
        String[] names = {"hero", "guard", "key", "bomb", "tip", "event", "exit"};
        for (int i = 0; i < names.length; i++) pics[i] = "m_" + names[i] + ".png";
        pics[10] = "m_floor.png"; pics[11] = "m_wall.png"; pics[12] = "m_door.png";
        pics[20] = "m_doctor.png"; pics[21] = "m_ellen.png";
        DataOutputStream out = new DataOutputStream(new FileOutputStream(res + "0.mpd"));
        out.writeByte(pics.length);
        for (String p : pics) out.writeUTF(p == null ? "" : p);
        out.close();
        System.out.println(normal.size() + " levels, " + special.size() + " specials written");
    }

    static Object[] line(String speaker, String text) {
        return new Object[]{speaker.equals("tip") ? -1 : Integer.parseInt(speaker), text};
    }

    static void write(String path, List<Level> levels, int kind) throws IOException {
        List<byte[]> records = new ArrayList<>();
        for (Level l : levels) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            int h = l.rows.size(), w = l.rows.get(0).length();
            List<int[]> sprites = new ArrayList<>(); // type, x, y
            byte[] tiles = new byte[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                char c = l.rows.get(y).charAt(x);
                tiles[y * w + x] = (byte) (c == '#' ? 1 : c == 'D' ? 2 : 0);
                int t = SPRITES.indexOf(c);
                if (t >= 0 && c != ' ') sprites.add(new int[]{t >= 9 ? t + 11 : t, x, y});
            }
            if (kind == 0) {
                o.writeByte(w); o.writeByte(h); o.write(tiles);
            } else if (kind == 1) {
                o.writeByte(sprites.size());
                for (int[] s : sprites) { o.writeByte(s[0]); o.writeByte(s[1]); o.writeByte(s[2]); }
            } else {
                o.writeByte(1);
                script(o, l.intro);
                o.writeByte(sprites.size());
                Map<Integer, Integer> seen = new HashMap<>();
                for (int[] s : sprites) {
                    int k = seen.merge(s[0], 1, Integer::sum) - 1;
                    String key = (s[0] == 1 ? "guard" : s[0] == 4 ? "tip" : s[0] == 5 ? "event" : "-") + k;
                    if (s[0] == 1 && !l.extra.containsKey(key)) throw new IllegalStateException("guard without data: " + path);
                    Object[] e = l.extra.getOrDefault(key, new Object[]{0, 0, List.of()});
                    o.writeByte((Integer) e[0]); o.writeByte((Integer) e[1]);
                    script(o, (List<Object[]>) e[2]);
                }
            }
            records.add(b.toByteArray());
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
        out.writeByte(records.size());
        int offset = 1 + 4 * records.size();
        for (byte[] r : records) { out.writeInt(offset); offset += r.length; }
        for (byte[] r : records) out.write(r);
        out.close();
    }

    static void script(DataOutputStream o, List<Object[]> lines) throws IOException {
        o.writeByte(lines.size());
        for (Object[] l : lines) { o.writeByte((Integer) l[0]); o.writeUTF((String) l[1]); }
    }
}
