// Stand-in for the sound level meter, not the device: the meter's STIPA store (projects, areas,
// sources, points and their measurements) and its #2,STI commands.
package lantedor.ba.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Project label, area label and source name select a source; CS always makes a new source, which
 * starts with point "1", NP adds the next point, and a finished M19 run is stored under the last
 * point of the selected source. Point and measurement indexes in the commands are 0-based.
 */
final class Stipa {

    static final class Result {
        double sti, stiMeas, laeq, lceq, las;
        int flags;
        boolean use = true;
        final double[] lzq = new double[7], mf1 = new double[7], mf2 = new double[7];
        final int[] err = new int[7];

        String value(String code) {
            switch (code) {
                case "STI": return String.format(Locale.US, "%.2f", sti);
                case "STM": return String.format(Locale.US, "%.2f", stiMeas);
                case "LAQ": return Meter.f1(laeq);
                case "LCQ": return Meter.f1(lceq);
                case "LAS": return Meter.f1(las);
                case "FLG": return String.valueOf(flags);
                default: return null;
            }
        }

        /** ",125:v,...,8k:v" for LZQ, MF1, MF2 or Err. */
        String band(String q) {
            StringBuilder s = new StringBuilder();
            for (int k = 0; k < 7; k++) {
                String v;
                switch (q) {
                    case "LZQ": v = Meter.f1(lzq[k]); break;
                    case "MF1": v = String.format(Locale.US, "%.2f", mf1[k]); break;
                    case "MF2": v = String.format(Locale.US, "%.2f", mf2[k]); break;
                    case "Err": v = String.valueOf(err[k]); break;
                    default: return null;
                }
                s.append(',').append(Signal.NOMINAL[Signal.OCT7[k]]).append(':').append(v);
            }
            return s.toString();
        }
    }

    static final class Point {
        final String name;
        boolean enabled = true;
        final List<Result> results = new ArrayList<>();

        Point(String name) {
            this.name = name;
        }
    }

    static final class Source {
        boolean noiseOn;
        final double[] noise = new double[7];
        final List<Point> points = new ArrayList<>();
        int next = 1;

        Point add() {
            Point p = new Point(String.valueOf(next++));
            points.add(p);
            return p;
        }
    }

    private final Map<String, Map<String, Map<String, Source>>> projects = new LinkedHashMap<>();
    private String project, area, source;

    private Map<String, Map<String, Source>> areas() {
        return project == null ? null : projects.get(project);
    }

    private Map<String, Source> sources() {
        return area == null ? null : areas().get(area);
    }

    private Source src() {
        return source == null ? null : sources().get(source);
    }

    /** #S,QR / QS / QX: selects an existing project, area or source. */
    boolean select(String code, String label) {
        if (code.equals("QR") && projects.containsKey(label)) {
            project = label;
            area = source = null;
        } else if (code.equals("QS") && areas() != null && areas().containsKey(label)) {
            area = label;
            source = null;
        } else if (code.equals("QX") && sources() != null && sources().containsKey(label)) {
            source = label;
        } else {
            return false;
        }
        return true;
    }

    /** Stored ambient noise per octave when enabled with SN, else null. */
    double[] noise() {
        Source s = src();
        return s != null && s.noiseOn ? s.noise : null;
    }

    boolean isCurrent(int p) {
        return src() != null && p == src().points.size() - 1;
    }

    /** Measurements at point p of the selected source, -1 when there is no such point. */
    int count(int p) {
        Point pt = point(p);
        return pt == null ? -1 : pt.results.size();
    }

    Result result(int p, int m) {
        return point(p).results.get(m);
    }

    void store(Result r) {
        Source s = src();
        if (s != null && !s.points.isEmpty()) s.points.get(s.points.size() - 1).results.add(r);
    }

    private Point point(int p) {
        Source s = src();
        return s == null || p < 0 || p >= s.points.size() ? null : s.points.get(p);
    }

    /**
     * The #2,STI,<code>,<arg> commands other than MR and FR: null for an invalid request, "" for
     * an acknowledgement, else the text that follows the code in the reply.
     */
    String command(String code, String arg) {
        String[] a = arg.split(",");
        int p = a[0].matches("[0-9]+") ? Integer.parseInt(a[0]) : -1;
        Point pt = point(p);
        switch (code) {
            case "CP":
                if (arg.isEmpty()) return null;
                projects.putIfAbsent(arg, new LinkedHashMap<>());
                project = arg;
                area = source = null;
                return arg;
            case "PL":
                return list(projects.keySet());
            case "CA":
                if (areas() == null || arg.isEmpty()) return null;
                areas().putIfAbsent(arg, new LinkedHashMap<>());
                area = arg;
                source = null;
                return arg;
            case "AL":
                return areas() == null ? null : list(areas().keySet());
            case "CS":
                if (sources() == null || arg.isEmpty()) return null;
                // always a new source: the asked name where it is free, else the first free S<n>
                String name = arg;
                for (int n = 1; sources().containsKey(name); n++) name = "S" + n;
                Source s = new Source();
                s.add();
                sources().put(name, s);
                source = name;
                return name;
            case "SL":
                return sources() == null ? null : list(sources().keySet());
            case "SN":
                if (src() == null || a.length != 8) return null;
                src().noiseOn = a[0].equals("1");
                for (int k = 0; k < 7; k++) src().noise[k] = Double.parseDouble(a[k + 1]);
                return "";
            case "PC":
                if (src() == null) return null;
                List<String> names = new ArrayList<>();
                for (Point x : src().points) names.add(x.name);
                return list(names);
            case "NP":
                return src() == null ? null : src().add().name;
            case "MC":
                return pt == null ? null : p + "," + pt.results.size();
            case "AP":
                if (pt == null) return null;
                if (a.length == 1) return p + "," + (pt.enabled ? 1 : 0);
                pt.enabled = a[1].equals("1");
                return "";
            case "DP":
                if (pt == null) return null;
                src().points.remove(p);
                return "";
            case "AM":
            case "DM":
                int m = a.length > 1 && a[1].matches("[0-9]+") ? Integer.parseInt(a[1]) : -1;
                if (pt == null || m < 0 || m >= pt.results.size()) return null;
                if (code.equals("DM")) pt.results.remove(m);
                else if (a.length == 2) return p + "," + m + "," + (pt.results.get(m).use ? 1 : 0);
                else pt.results.get(m).use = a[2].equals("1");
                return "";
            default:
                return null;
        }
    }

    private static String list(Iterable<String> items) {
        StringBuilder s = new StringBuilder();
        int n = 0;
        for (String x : items) {
            s.append(',').append(x);
            n++;
        }
        return n + s.toString();
    }
}
