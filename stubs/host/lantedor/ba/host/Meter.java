// Stand-in for the sound level meter, not the device: a plain model of an SVAN-type meter that
// keeps its own state and answers the app's text protocol (#0/#1/#2/#3/#7/#S/#D groups) from that
// state and from a seeded signal model. Transport-free; RfcommLink and MeterGattShadow carry it.
package lantedor.ba.host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Meter {

    /** Sound field the meter stands in; null lets the meter pick it from its mode and range. */
    public enum Scene { SOURCE, RECEIVING, BACKGROUND, IMPACT, STIPA, CALIBRATION }

    public final String name;
    public final int type;
    public final String serial;
    public final String firmware;
    private final long seed;
    private final Signal signal;

    private double timeScale = 1;
    private long wallBase = System.currentTimeMillis();
    private long meterBase;

    private volatile Scene scene;
    private volatile boolean sourceOn = true;
    private String pin = "1234";
    private volatile String pinReceived = "";
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    /** Group 1 items (code to value), group 7 settings and group S parameters. */
    private final Map<String, String> set1 = new HashMap<>();
    private final Map<String, String> set7 = new HashMap<>();
    private final Map<String, String> setS = new HashMap<>();

    private long frames;
    private double[] last;
    private final Map<Scene, double[]> bases = new HashMap<>();

    private boolean running;
    private long runStart;
    private int runs;
    private int fileNo;
    private final double[] energy = new double[Signal.BANDS];
    private final double[] max = new double[Signal.BANDS];
    private double energyA, energyC;
    private int count;
    private boolean overload;

    /** Reverberation: 0 nothing, 1 waiting, 4 stable, 2 measuring, 3 calculating, 5 result. */
    private int rtState;
    private double[][] rt;

    private final Stipa stipa = new Stipa();

    private String uploadName;
    private int uploadLeft;
    private ByteArrayOutputStream upload;
    private boolean skipZeros;

    public Meter(String name, long seed) {
        this.name = name;
        this.seed = seed;
        this.signal = new Signal(seed);
        this.type = name.contains("979") ? 979 : name.contains("973") ? 973 : name.contains("971") ? 971
                : name.contains("975") ? 975 : 977;
        String[] s = name.split("#");
        this.serial = s.length == 2 ? s[1].replaceAll("[^0-9]", "") : "1";
        this.firmware = type == 979 ? "3.21.6" : type == 977 ? "2.03.04" : "1.06.02";
        for (String item : "u0,y0,T1,Z1,M3,F2:1,f1,C1:1,B15:1,d1s,D15s,K1,R1,L0,Y0,A1,Xk0,XXB0,XB0,XXC0".split(",")) {
            set1.put(code(item), item.substring(code(item).length()));
        }
        for (String kv : "DN=2,4 UN= RZ=0 MC=2 FF=2 FC=2 WD=0 AC=1 AB=1".split(" ")) {
            set7.put(kv.substring(0, 2), kv.substring(3));
        }
        for (String kv : "DD=2 CX=1 DC=10 CW=90 DE=2 CE=94 QZ=0 IH=29 XA=16".split(" ")) {
            setS.put(kv.substring(0, 2), kv.substring(3));
        }
    }

    // ---------------------------------------------------------------- test switches and readings

    /** Meter time runs this many times faster than the wall clock (D15s takes 15 s / factor). */
    public synchronized Meter timeScale(double factor) {
        meterBase = now();
        wallBase = System.currentTimeMillis();
        timeScale = factor;
        return this;
    }

    public Meter scene(Scene s) {
        scene = s;
        return this;
    }

    /** The sound source in the room: receiving setups measure background noise while it is off. */
    public Meter source(boolean on) {
        sourceOn = on;
        return this;
    }

    /** The meter's own PIN, which it answers to #7,bp; (1234 unless set). */
    public synchronized Meter pin(String p) {
        pin = p;
        return this;
    }

    /** The PIN the app wrote to the password characteristic, as hex digits. */
    public String pinReceived() {
        return pinReceived;
    }

    public synchronized Map<String, byte[]> files() {
        return new LinkedHashMap<>(files);
    }

    public synchronized String setting(String code) {
        return set1.get(code);
    }

    public synchronized boolean isRunning() {
        advance();
        return running;
    }

    // ---------------------------------------------------------------- transport entry points

    /** Called with the bytes of the password characteristic: one hex digit per byte. */
    synchronized void password(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(Integer.toHexString(x & 15).toUpperCase(Locale.US));
        pinReceived = s.toString();
    }

    /** One write on the command characteristic: file data, padding zeros or one request. */
    synchronized byte[] write(byte[] v) {
        byte[] reply = null;
        int i = 0;
        for (; i < v.length && (uploading() || skipping(v[i])); i++) {
            if (uploading()) reply = fileByte(v[i]);
        }
        return i < v.length ? request(new String(v, i, v.length - i, StandardCharsets.ISO_8859_1)) : reply;
    }

    synchronized boolean uploading() {
        return uploadLeft > 0;
    }

    synchronized boolean skipping(int b) {
        return skipZeros && b == 0;
    }

    /** One byte of an announced file; the completed file is answered with #D,w;. */
    synchronized byte[] fileByte(int b) {
        upload.write(b);
        if (--uploadLeft > 0) return null;
        files.put(uploadName, upload.toByteArray());
        skipZeros = true;
        return ascii("#D,w;");
    }

    /**
     * One request as the app writes it: one command, a burst of commands, or a command without
     * its final ';'. The reply is the answer to the last command holding a '?', else the answer
     * to the first; null only while a file upload starts.
     */
    public synchronized byte[] request(String text) {
        skipZeros = false;
        advance();
        byte[] first = null, asked = null;
        boolean any = false;
        for (String cmd : text.split(";")) {
            int at = cmd.indexOf('#');
            if (at < 0) continue;
            cmd = cmd.substring(at);
            byte[] r = command(cmd);
            if (!any) first = r;
            any = true;
            if (cmd.contains("?")) asked = r;
        }
        return asked != null ? asked : first;
    }

    // ---------------------------------------------------------------- commands

    private byte[] command(String cmd) {
        int comma = cmd.indexOf(',');
        String group = comma < 0 ? cmd.substring(1) : cmd.substring(1, comma);
        String rest = comma < 0 ? "" : cmd.substring(comma + 1);
        String reply;
        try {
            reply = command(group, rest, cmd);
        } catch (RuntimeException e) {
            reply = "#" + group + ",?;";
        }
        return reply == null ? null : ascii(reply);
    }

    private String command(String group, String rest, String cmd) {
        String reply;
        switch (group) {
            case "0":
                if (rest.equals("b") && running && mode() == 8) {
                    running = false;
                    rtState = 0;
                }
                reply = "#0,b;";
                break;
            case "1":
                reply = group1(rest);
                break;
            case "2":
                reply = group2(rest);
                break;
            case "3":
                if (rest.equals("A") || rest.equals("M")) return new String(spectrum(rest.equals("M")), StandardCharsets.ISO_8859_1);
                reply = "#3,?;";
                break;
            case "7":
                reply = group7(rest);
                break;
            case "S":
                reply = groupS(cmd, rest);
                break;
            case "D":
                reply = groupD(rest);
                break;
            default:
                reply = "#" + group + ",?;";
        }
        return reply;
    }

    private static final List<String> CODES1 = Arrays.asList(
            "u", "y", "T", "Z", "M", "F", "f", "C", "B", "d", "D", "K", "R", "L", "Y", "A", "Xk", "XXB", "XB", "XXC");

    private String group1(String rest) {
        List<String> answers = new ArrayList<>();
        String first = null;
        for (String item : rest.split(",")) {
            String c = code(item), v = item.substring(c.length());
            if (first == null) first = c;
            if (v.equals("?")) {
                String a = query1(c);
                if (a == null) return "#1,?;";
                answers.add(c + a);
            } else if (c.equals("S")) {
                if (v.equals("1") && !running) start();
                if (v.equals("0") && running) stop();
            } else if (CODES1.contains(c) && v.matches(c.equals("M") ? "[0-9]+" : c.equals("D") ? "[0-9]+s" : ".+")) {
                set1.put(c, v);
            } else {
                return "#1,?;";
            }
        }
        return answers.isEmpty() ? "#1," + first + ";" : "#1," + String.join(",", answers) + ";";
    }

    private String query1(String c) {
        switch (c) {
            case "U": return String.valueOf(type);
            case "N": return serial;
            case "W": return firmware;
            case "S": return running ? "1" : "0";
            default: return CODES1.contains(c) ? set1.get(c) : null;
        }
    }

    private String group2(String rest) {
        String[] it = rest.split(",", -1);
        if (it[0].equals("1")) {
            StringBuilder r = new StringBuilder("#2,1");
            for (int i = 1; i < it.length; i++) {
                if (it[i].equals("S")) r.append(",S").append(f1(Signal.sum(last, Signal.A)));
                else if (it[i].equals("R")) r.append(",R").append(f1(count > 0 ? 10 * Math.log10(energyA / count) : Signal.sum(last, Signal.A)));
                else if (it[i].equals("V?")) r.append(",V").append(overload ? 1 : 0);
                else return "#2,?;";
            }
            return r + ";";
        }
        if (rest.equals("T30") || rest.equals("T20") || rest.equals("EDT")) return reverb(rest);
        if (it[0].equals("STI")) return stipa(it);
        return "#2,?;";
    }

    private String group7(String rest) {
        int comma = rest.indexOf(',');
        String c = comma < 0 ? rest : rest.substring(0, comma);
        String v = comma < 0 ? null : rest.substring(comma + 1);
        if (v == null) {
            switch (c) {
                case "LL": return "#7,LL," + f1(Signal.sum(last, Signal.A)) + ";";
                case "BS": return "#7,BS," + Math.max(50, 95 - (int) (now() / 600000)) + ";";
                case "bp": return "#7,bp," + pin + ";";
                case "NB": return "#7,NB," + fileName(fileNo + 1) + ";";
            }
        }
        boolean small = type == 971 || type == 973 || type == 975;
        boolean known = c.equals("DN") || c.equals("UN") || c.equals("RZ") || c.equals("WD")
                || (c.equals("MC") && !small) || (c.equals("FC") && type == 977) || (c.equals("FF") && small)
                || (c.equals("AB") && type == 979) || (c.equals("AC") && type != 979);
        if (!known) return "#7,?;";
        if (v == null) return "#7," + c + "," + set7.get(c) + ";";
        set7.put(c, v);
        return "#7," + c + ";";
    }

    /** Group S: CODE:value setters are echoed whole, bare codes are answered CODE:value. */
    private String groupS(String cmd, String rest) {
        boolean small = type == 971 || type == 973 || type == 975;
        List<String> answers = new ArrayList<>();
        for (String item : rest.split(",")) {
            int colon = item.indexOf(':');
            String c = colon < 0 ? item : item.substring(0, colon);
            if (colon < 0 && c.equals(small ? "DC" : "JT")) {
                answers.add(c + ":" + fileName(fileNo + 1));
                continue;
            }
            if (c.equals("QR") || c.equals("QS") || c.equals("QX")) {
                if (colon < 0 || !stipa.select(c, item.substring(colon + 1))) return "#S,?;";
                continue;
            }
            String key = c.equals("QZ") || c.equals(small ? "XA" : "IH") ? c
                    : small ? SMALL.get(c) : SMALL.containsValue(c) ? c : null;
            if (key == null) return "#S,?;";
            if (colon < 0) answers.add(c + ":" + setS.get(key));
            else setS.put(key, item.substring(colon + 1));
        }
        return answers.isEmpty() ? cmd + ";" : "#S," + String.join(",", answers) + ";";
    }

    /** Reverberation parameter codes of the SV 971/973/975 and the codes of the larger units. */
    private static final Map<String, String> SMALL = new HashMap<>();
    static {
        String[] s = {"VG", "VA", "VB", "VF", "VC", "GI"}, b = {"DD", "CX", "DC", "CW", "DE", "CE"};
        for (int i = 0; i < s.length; i++) SMALL.put(s[i], b[i]);
    }

    private String groupD(String rest) {
        String[] it = rest.split(",");
        String folder = fileNo == 0 ? "0,0" : (1 + (fileNo - 1) / 100) + "," + fileNo;
        if (rest.equals("d,?")) return "#D,d," + folder + ";";
        if (rest.equals("M")) return "#D,M," + folder + ";";
        if (rest.equals("i")) return "#D,i," + folder + ";";
        if (it[0].equals("e") && it.length == 2) return "#D,e;";
        if (it[0].equals("w") && it.length == 3 && it[2].matches("[0-9]+") && Integer.parseInt(it[2]) > 0) {
            uploadName = it[1];
            uploadLeft = Integer.parseInt(it[2]);
            upload = new ByteArrayOutputStream();
            return null;
        }
        return "#D,?;";
    }

    // ---------------------------------------------------------------- time, frames and runs

    private long now() {
        return meterBase + (long) ((System.currentTimeMillis() - wallBase) * timeScale);
    }

    private int mode() {
        return Integer.parseInt(set1.get("M"));
    }

    private double seconds() {
        String d = set1.get("D");
        return d.endsWith("s") ? Integer.parseInt(d.substring(0, d.length() - 1)) : 0;
    }

    private boolean impulse() {
        return "2".equals(setS.get("CX"));
    }

    private Scene currentScene() {
        if (scene != null) return scene;
        switch (mode()) {
            case 1: return Scene.CALIBRATION;
            case 2: return Scene.BACKGROUND;
            case 19: return Scene.STIPA;
            case 8: return Scene.SOURCE;
            default:
                if ("1".equals(set1.get("XXB")) || "1".equals(set1.get("XB"))) return Scene.IMPACT;
                if ("2".equals(set1.get("R"))) return Scene.SOURCE;
                return sourceOn ? Scene.RECEIVING : Scene.BACKGROUND;
        }
    }

    private double[] base(Scene s) {
        double[] b = bases.get(s);
        if (b == null) {
            b = new double[Signal.BANDS];
            for (int i = 0; i < b.length; i++) b[i] = Signal.base(s, i);
            bases.put(s, b);
        }
        return b;
    }

    /** Generates the 100 ms frames up to the meter time now and moves the run along. */
    private void advance() {
        long t = now();
        while (frames * 100 <= t) {
            long ft = frames * 100;
            last = signal.frame(base(currentScene()));
            frames++;
            if (!running || ft < runStart) continue;
            if (mode() != 8 && seconds() > 0 && ft >= runStart + seconds() * 1000) {
                stop();
                continue;
            }
            double z = Signal.sum(last, Signal.Z);
            overload |= z > ("2".equals(set1.get("R")) ? 130 : 100);
            for (int i = 0; i < Signal.BANDS; i++) {
                energy[i] += Math.pow(10, last[i] / 10);
                max[i] = Math.max(max[i], last[i]);
            }
            energyA += Math.pow(10, Signal.sum(last, Signal.A) / 10);
            energyC += Math.pow(10, Signal.sum(last, Signal.C) / 10);
            count++;
        }
        if (running && mode() == 8) {
            long e = t - runStart;
            int[] steps = impulse() ? new int[] {1, 600, 2, 1200, 3, 1500} : new int[] {1, 300, 4, 900, 2, 1500, 3, 1800};
            rtState = 5;
            for (int i = 0; i < steps.length; i += 2) {
                if (e < steps[i + 1]) {
                    rtState = steps[i];
                    break;
                }
            }
            if (rtState == 5) running = false;
        }
    }

    private void start() {
        running = true;
        runStart = now();
        runs++;
        fileNo++;
        Arrays.fill(energy, 0);
        Arrays.fill(max, 0);
        energyA = energyC = 0;
        count = 0;
        overload = false;
        if (mode() == 8) {
            rt = reverbTimes();
            rtState = 1;
        }
    }

    private void stop() {
        running = false;
        if (mode() == 8 && rtState != 5) rtState = 0;
        if (mode() == 19 && count > 0) stipa.store(stipaResult());
    }

    private static String fileName(int n) {
        return String.format(Locale.US, "L%04d", n);
    }

    // ---------------------------------------------------------------- spectra

    /**
     * Binary frame: '#','3',';', one unused byte, payload length (little-endian), then 16-bit
     * samples of dB * 100. 31 third-octave bands, or in M2 the 10 octaves 31.5 Hz - 16 kHz plus
     * the A, C and Z totals.
     */
    private byte[] spectrum(boolean maxima) {
        double[] l = new double[Signal.BANDS];
        for (int i = 0; i < l.length; i++) {
            l[i] = count == 0 ? last[i] : maxima ? max[i] : 10 * Math.log10(energy[i] / count);
        }
        double[] v = l;
        if (mode() == 2) {
            v = new double[13];
            for (int k = 0; k < 10; k++) v[k] = Signal.sum(l, Signal.Z, 3 * k + 1, 3 * k + 3);
            v[10] = Signal.sum(l, Signal.A);
            v[11] = Signal.sum(l, Signal.C);
            v[12] = Signal.sum(l, Signal.Z);
        }
        byte[] b = new byte[6 + 2 * v.length];
        b[0] = '#';
        b[1] = '3';
        b[2] = ';';
        b[4] = (byte) (2 * v.length);
        for (int i = 0; i < v.length; i++) {
            int x = (int) Math.round(v[i] * 100);
            b[6 + 2 * i] = (byte) x;
            b[7 + 2 * i] = (byte) (x >> 8);
        }
        return b;
    }

    // ---------------------------------------------------------------- reverberation time

    /** T30, T20 and EDT per band of this run (index 0..30), NaN where the decay range is too small. */
    private double[][] reverbTimes() {
        Random r = new Random(seed * 7919 + runs);
        double[][] t = new double[3][Signal.BANDS];
        for (int i = 0; i < Signal.BANDS; i++) {
            double excite = impulse() ? Math.min(95, 60 + 5 * Signal.octaves(i, 50)) : Signal.base(Scene.SOURCE, i);
            double range = excite - Signal.base(Scene.BACKGROUND, i) + r.nextGaussian();
            double t30 = Signal.reverb(seed, i) * (1 + 0.03 * r.nextGaussian());
            t[0][i] = range >= 45 ? t30 : Double.NaN;
            t[1][i] = range >= 35 ? t30 * (1 + 0.1 * (r.nextDouble() - 0.5)) : Double.NaN;
            t[2][i] = range >= 15 ? t30 * (1 + 0.1 * (r.nextDouble() - 0.5)) : Double.NaN;
        }
        return t;
    }

    /** Status "#2,T30,0,<state>;" while measuring, else the bands (1/3 or 1/1 octave after DD). */
    private String reverb(String kind) {
        if (mode() != 8) return "#2,?;";
        if (rtState != 5) return "#2," + kind + ",0," + (running ? rtState : 0) + ";";
        double[] t = rt[kind.equals("T30") ? 0 : kind.equals("T20") ? 1 : 2];
        boolean octave = "1".equals(setS.get("DD"));
        StringBuilder s = new StringBuilder("#2," + kind + ",1");
        double sum = 0;
        int n = 0;
        for (int k = 0; k < (octave ? 7 : 21); k++) {
            int i = octave ? Signal.OCT7[k] : 4 + k;
            String label = Signal.NOMINAL[i];
            s.append(',').append(label).append(':').append(Double.isNaN(t[i]) ? "--" : String.format(Locale.US, "%.2f", t[i])).append('s');
            if (i >= 11 && i <= 20 && !Double.isNaN(t[i])) {
                sum += t[i];
                n++;
            }
        }
        double mean = n == 0 ? 0.5 : sum / n;
        s.append(String.format(Locale.US, ",A:%.2fs,C:%.2fs,Z:%.2fs;", mean, mean * 1.01, mean * 1.02));
        return s.toString();
    }

    // ---------------------------------------------------------------- STIPA

    /** STIPA figures of the run so far, from the measured octaves, the room and the stored noise. */
    private Stipa.Result stipaResult() {
        Stipa.Result res = new Stipa.Result();
        double[] l = new double[Signal.BANDS];
        for (int i = 0; i < l.length; i++) l[i] = count == 0 ? last[i] : 10 * Math.log10(energy[i] / count);
        double[][] m = new double[7][2], mMeas = new double[7][2];
        double[] noise = stipa.noise();
        for (int k = 0; k < 7; k++) {
            int c = Signal.OCT7[k];
            res.lzq[k] = Signal.sum(l, Signal.Z, c - 1, c + 1);
            double bg = Signal.sum(base(Scene.BACKGROUND), Signal.Z, c - 1, c + 1);
            double diff = Math.pow(10, res.lzq[k] / 10) - Math.pow(10, bg / 10);
            double signalLevel = diff > 0 ? 10 * Math.log10(diff) : bg - 30;
            double snrMeas = signalLevel - bg;
            double snr = noise == null ? snrMeas : signalLevel - Signal.add(bg, noise[k]);
            double t = Signal.reverb(seed, c);
            for (int j = 0; j < 2; j++) {
                m[k][j] = Signal.m(Signal.MOD[k][j], t, snr);
                mMeas[k][j] = Signal.m(Signal.MOD[k][j], t, snrMeas);
            }
            res.mf1[k] = m[k][0];
            res.mf2[k] = m[k][1];
            res.err[k] = snrMeas < 3 ? 1 : 0;
            if (res.err[k] == 1) res.flags |= 4;
        }
        res.sti = Signal.sti(m);
        res.stiMeas = Signal.sti(mMeas);
        res.laeq = count == 0 ? Signal.sum(last, Signal.A) : 10 * Math.log10(energyA / count);
        res.lceq = count == 0 ? Signal.sum(last, Signal.C) : 10 * Math.log10(energyC / count);
        res.las = Signal.sum(last, Signal.A);
        if (overload) res.flags |= 2;
        if (res.laeq < 40) res.flags |= 1;
        return res;
    }

    private String stipa(String[] it) {
        String c = it.length > 1 ? it[1] : "";
        String arg = it.length > 2 ? String.join(",", Arrays.copyOfRange(it, 2, it.length)).replace("\"", "") : "";
        String head = "#2,STI," + c;
        if (c.equals("MR") || c.equals("FR")) {
            Stipa.Result r = null;
            int p = it.length > 3 ? num(it[2]) : -1, m = it.length > 3 ? num(it[3]) : -1;
            if (running && mode() == 19 && stipa.isCurrent(p) && m == stipa.count(p)) r = stipaResult();
            else if (stipa.count(p) > m && m >= 0) r = stipa.result(p, m);
            if (r == null) return "#2,?;";
            String pm = head + "," + p + "," + m;
            if (c.equals("FR")) {
                String band = it.length == 5 ? r.band(it[4]) : null;
                return band == null ? "#2,?;" : pm + "," + it[4] + band + ";";
            }
            StringBuilder s = new StringBuilder(pm);
            for (int i = 4; i < it.length; i++) {
                String v = r.value(it[i]);
                if (v == null) return "#2,?;";
                s.append(',').append(v);
            }
            return s + ";";
        }
        String r = stipa.command(c, arg);
        return r == null ? "#2,?;" : r.isEmpty() ? head + ";" : head + "," + r + ";";
    }

    // ---------------------------------------------------------------- helpers

    private static String code(String item) {
        int i = 0;
        while (i < item.length() && Character.isLetter(item.charAt(i))) i++;
        return item.substring(0, i);
    }

    private static int num(String s) {
        return s.matches("[0-9]+") ? Integer.parseInt(s) : -1;
    }

    static String f1(double v) {
        return String.format(Locale.US, "%.1f", v);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
