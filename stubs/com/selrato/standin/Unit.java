/*
 * Stand-in for the measuring unit (a device, not rebuilt): answers the app's command lines the
 * way CommandProcessor reads them. Its settings come from a data file in stubs/units/.
 */
package com.selrato.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Unit {
    /** How many fields after the name pick the stored row that a set command replaces. */
    static final Map<String, Integer> KEY_FIELDS = new LinkedHashMap<>();
    static {
        for (String k : new String[] {"srangeai", "srangeaicurrent", "sscan", "seventdata", "smltfilehead", "smltfilename"}) {
            KEY_FIELDS.put(k, 1);
        }
        for (String k : new String[] {"salarmio", "srecevent"}) {
            KEY_FIELDS.put(k, 2);
        }
    }

    public final String name;
    public final String address;
    /** Stored rows per lower-case command name, as the unit answers them. */
    final Map<String, List<String>> rows = new LinkedHashMap<>();
    final Map<String, String[]> users = new LinkedHashMap<>();
    String btPassword;
    /** Channels whose input is past their span: reported over range. */
    final Set<String> over = new HashSet<>();
    int reads;
    /** Every command line received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    int key = 1;
    public boolean recording, calculating;
    public boolean[] batchRecording = new boolean[0];

    boolean btOk;
    String[] user;

    public Unit(String file) throws IOException {
        String n = null, a = null;
        for (String line : Files.readAllLines(Paths.get("stubs/units", file + ".txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(" ", 3);
            if (line.startsWith("@name ")) {
                n = line.substring(6);
            } else if (line.startsWith("@address ")) {
                a = line.substring(9);
            } else if (line.startsWith("@btpassword ")) {
                btPassword = line.substring(12);
            } else if (line.startsWith("@over ")) {
                over.add(line.substring(6));
            } else if (line.startsWith("@user ")) {
                users.put(f[1], f[2].split(" ", 2));
            } else {
                int tab = line.indexOf('\t');
                String cmd = tab >= 0 ? line.substring(0, tab) : line.split(",", 2)[0];
                rows(cmd).add(tab >= 0 ? line.substring(tab + 1) : line);
            }
        }
        name = n;
        address = a;
        List<String> mlt = rows("FIsMlt");
        if (!mlt.isEmpty() && mlt.get(0).toLowerCase(Locale.US).startsWith("yes,")) {
            batchRecording = new boolean[Integer.parseInt(mlt.get(0).substring(4))];
        }
    }

    /** The rows the unit holds for a command, as it answers its query. */
    public List<String> rows(String cmd) {
        return rows.computeIfAbsent(cmd.toLowerCase(Locale.US), k -> new ArrayList<String>());
    }

    /** A new link: the Bluetooth password and the login are asked again. */
    void connected() {
        btOk = btPassword == null;
        user = null;
    }

    /** Answers one command line, with the whole reply as the app reads it. */
    public synchronized byte[] answer(String line) {
        received.add(line);
        List<String> commands = splitOutsideQuotes(line, ';');
        List<String> out = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < commands.size(); i++) {
            try {
                Object r = run(commands.get(i));
                if (r instanceof byte[]) {
                    return (byte[]) r;
                } else if (r instanceof Integer) {
                    errors.add(r + ":" + (i + 1) + ":0");
                } else {
                    out.addAll((List<String>) r);
                }
            } catch (RuntimeException e) {
                errors.add("1:" + (i + 1) + ":0");
            }
        }
        if (!errors.isEmpty()) {
            return text("E1 " + String.join(",", errors) + "\r\n");
        }
        if (out.isEmpty()) {
            return text("E0\r\n");
        }
        return text("EA\r\n" + String.join("\r\n", out) + "\r\nEN\r\n");
    }

    /** Returns the rows to answer, an error number, or a whole binary reply. */
    Object run(String command) {
        boolean query = command.endsWith("?");
        List<String> f = splitOutsideQuotes(query ? command.substring(0, command.length() - 1) : command, ',');
        String cmd = f.get(0).toLowerCase(Locale.US);
        List<String> none = new ArrayList<>();
        switch (cmd) {
        case "":
            List<String> status = new ArrayList<>(Arrays.asList("KEY," + key + ":0:0:0:0:0:0",
                    "REC," + (recording ? 1 : 0), "MATH," + (calculating ? 1 : 0)));
            if (batchRecording.length > 0) {
                StringBuilder mb = new StringBuilder("MB_REC");
                for (boolean b : batchRecording) {
                    mb.append(b ? ",1" : ",0");
                }
                status.add(mb.toString());
            }
            return status;
        case "fuser":
            return user == null ? none : Collections.singletonList(user[1]);
        case "_inf":
            if (!btOk) {
                return 266;
            }
            if (!users.isEmpty() && user == null) {
                return 251;
            }
            break;
        case "ocontrol":
            // Record and math: 0 starts, 1 stops, empty leaves it; the batch field names one batch
            // or All, and no batch field means every batch.
            if (!f.get(1).isEmpty()) {
                boolean on = f.get(1).equals("0");
                recording = on && batchRecording.length == 0;
                for (int b = 0; b < batchRecording.length; b++) {
                    if (f.size() < 6 || f.get(5).equals("All") || f.get(5).equals(String.valueOf(b + 1))) {
                        batchRecording[b] = on;
                    }
                    recording |= batchRecording[b];
                }
            }
            if (!f.get(2).isEmpty()) {
                calculating = f.get(2).equals("0");
            }
            return none;
        case "osaveconf":
            return none;
        case "fsysconf":
            if (f.size() > 1) {
                return none;
            }
            break;
        case "ffifocur":
            List<String> group = f.size() > 7 ? row("SMltGroup", f.get(7), f.get(3)) : row("SGroup", f.get(3));
            List<String> ids = new ArrayList<>();
            for (String id : group.get(group.size() - 1).replace("'", "").split("\\.")) {
                ids.add(id.matches("[AC].*") ? String.format("%s%03d", id.charAt(0), Integer.parseInt(id.substring(1)))
                        : String.format("%04d", Integer.parseInt(id)));
            }
            return fifo(8, ids);
        case "fdata":
            List<String> range = new ArrayList<>();
            for (String info : rows("FChInfo")) {
                String id = info.split(" ")[1];
                if (id.equals(f.get(2)) || !range.isEmpty() && !range.contains(f.get(3))) {
                    range.add(id);
                }
            }
            return fifo(16, range);
        case "fcallogalmrng":
            // The alarm range of a LogT channel: -5 % to 105 % of its span, through its log scale.
            double lower = Math.log10(Double.parseDouble(f.get(5)));
            double upper = Math.log10(Double.parseDouble(f.get(6)));
            double margin = (upper - lower) * 0.05;
            int dec = Integer.parseInt(f.get(4));
            return Collections.singletonList(exponent(lower - margin, dec) + "," + exponent(upper + margin, dec));
        case "cbtconnect":
            btOk = btPassword == null || btPassword.equals(f.get(1));
            return btOk ? none : 403;
        case "clogin":
        case "cloginmobile":
            String[] u = users.get(f.get(1));
            if (u == null || !u[0].equals(f.get(2))) {
                return 401;
            }
            user = u;
            return none;
        }
        if (!query && cmd.startsWith("s")) {
            set(cmd, f);
            key++;
            return none;
        }
        List<String> result = new ArrayList<>();
        for (String row : rows(cmd)) {
            if (!query || rowKeyMatches(row, f)) {
                result.add(row);
            }
        }
        return result;
    }

    /** A query with parameters (SEventData,1?) answers the rows whose first fields are those. */
    static boolean rowKeyMatches(String row, List<String> query) {
        List<String> r = splitOutsideQuotes(row, ',');
        for (int i = 1; i < query.size(); i++) {
            if (i >= r.size() || !r.get(i).equals(query.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Replaces the stored row with the same key fields; fields left out keep their value. */
    void set(String cmd, List<String> f) {
        int keys = KEY_FIELDS.getOrDefault(cmd, 0);
        List<String> stored = rows(cmd);
        for (int i = 0; i < stored.size(); i++) {
            List<String> old = splitOutsideQuotes(stored.get(i), ',');
            if (old.size() > keys && old.subList(1, keys + 1).equals(f.subList(1, keys + 1))) {
                List<String> merged = new ArrayList<>(f);
                for (int j = 0; j < old.size(); j++) {
                    if (j >= merged.size()) {
                        merged.add(old.get(j));
                    } else if (merged.get(j).isEmpty()) {
                        merged.set(j, old.get(j));
                    }
                }
                fill(cmd, merged);
                stored.set(i, String.join(",", merged));
                return;
            }
        }
        stored.add(String.join(",", f));
    }

    /** Fills what the app's parser reads and a write left empty, as a unit keeps a full setting. */
    static void fill(String cmd, List<String> row) {
        if (cmd.startsWith("srangeai") && row.size() > 4) {
            if (row.get(4).equals("Delta")) {
                fill(row, 8, row.get(1));
            } else if (row.get(4).startsWith("LogT")) {
                fill(row, 9, "1.00E+000");
                fill(row, 10, "1.00E+015");
            }
        }
    }

    static void fill(List<String> row, int index, String value) {
        while (row.size() <= index) {
            row.add("");
        }
        if (row.get(index).isEmpty()) {
            row.set(index, value);
        }
    }

    /** The stored row of a command whose first fields are the given keys, or null. */
    List<String> row(String cmd, String... keys) {
        for (String r : rows(cmd)) {
            List<String> fields = splitOutsideQuotes(r, ',');
            if (fields.subList(1, keys.length + 1).equals(Arrays.asList(keys))) {
                return fields;
            }
        }
        return null;
    }

    /**
     * One block of live values (EB framing): each channel ramps through its span, one step per
     * read; a channel in over reads over range; an alarm bit is set where a value passes its level.
     */
    byte[] fifo(int blockHeader, List<String> ids) {
        reads++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream body = new DataOutputStream(bytes);
            body.writeShort(1);
            body.writeShort(blockHeader + 12 * ids.size());
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            for (int field : new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND}) {
                body.writeByte(now.get(field) % 100 + (field == Calendar.MONTH ? 1 : 0));
            }
            body.writeShort(now.get(Calendar.MILLISECOND));
            body.write(new byte[8]);
            for (int i = 0; i < ids.size(); i++) {
                channelData(body, ids.get(i), i);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream head = new DataOutputStream(out);
            head.write(text("EB\r\n"));
            head.writeInt(8 + bytes.size());
            head.write(new byte[8]);
            head.write(bytes.toByteArray());
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void channelData(DataOutputStream out, String id, int index) throws IOException {
        boolean math = id.startsWith("A");
        String no = math ? id.substring(1) : id;
        List<String> r = math ? row("SRangeMath", no) : row("SRangeAI", id);
        for (String cmd : new String[] {"SRangeAICurrent", "SRangeDI"}) {
            r = r == null ? row(cmd, id) : r;
        }
        int status = 1;
        boolean log = false;
        double value = 0;
        if (r != null && (math ? r.get(2).equals("On") : !r.get(2).equals("Skip"))) {
            String calc = math ? "Off" : r.get(4);
            log = calc.startsWith("LogT");
            int from = math ? 6 : calc.equals("Off") || calc.equals("Delta") ? 5 : 9;
            double lower = Double.parseDouble(r.get(from));
            double upper = Double.parseDouble(r.get(from + 1));
            double step = (reads + index) % 10 / 10.0;
            value = log ? Math.pow(10, Math.log10(lower) + (Math.log10(upper) - Math.log10(lower)) * step)
                    : Math.round(lower + (upper - lower) * step);
            status = over.contains(id) ? 2 : 0;
        }
        out.writeByte(math ? 0x12 : log ? 0x01 : 0x11);
        out.writeByte(status);
        out.writeShort(Integer.parseInt(no));
        for (int level = 1; level <= 4; level++) {
            List<String> alarm = row(math ? "SAlarmMath" : "SAlarmIO", no, String.valueOf(level));
            int code = 0;
            if (status == 0 && alarm != null && alarm.get(3).equals("On")) {
                double limit = Double.parseDouble(alarm.get(5));
                code = alarm.get(4).equals("H") && value > limit ? 1 : alarm.get(4).equals("L") && value < limit ? 2 : 0;
            }
            out.writeByte(code == 0 ? 0 : 0x40 | code);
        }
        if (log) {
            out.writeFloat((float) value);
        } else {
            out.writeInt((int) value);
        }
    }

    /** 10^log as the unit writes it: a mantissa with dec decimals, a signed 3-digit exponent. */
    static String exponent(double log, int dec) {
        int e = (int) Math.floor(log);
        double m = Math.pow(10, log - e);
        if (Math.round(m * Math.pow(10, dec)) >= 10 * Math.pow(10, dec)) {
            m /= 10;
            e++;
        }
        return String.format(Locale.US, "%." + dec + "fE%+04d", m, e);
    }

    static List<String> splitOutsideQuotes(String s, char sep) {
        List<String> out = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == sep && !quoted) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
