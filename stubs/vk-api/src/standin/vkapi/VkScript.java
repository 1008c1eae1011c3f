// Stand-in for the VK API server, used by the tests and the start command: runs the VKScript code of the
// "execute" method (var, while, if/else, return, arithmetic, comparisons, literals, member access, .push,
// .length, array + array, API.<section>.<method>({...}) calls into the stand-in's own methods).
package standin.vkapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VkScript {

    /**
     * No `@` token exists, so VKScript's `@.` operator (taking one field from every element of an
     * array) stops tokenizing at the `@`. The script then answers error 12 instead of running.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s+|//[^\\n]*|/\\*.*?\\*/|(\\d+(?:\\.\\d+)?|\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'"
            + "|[A-Za-z_$][\\w$]*|==|!=|<=|>=|&&|\\|\\||[{}()\\[\\];,.:=+\\-*/%<>!])", Pattern.DOTALL);

    private final VkApi api;
    private final int user;
    private final List<String> t = new ArrayList<>();
    private final Map<String, Object> vars = new HashMap<>();
    private int p, calls, steps;
    private boolean returned;
    private Object result;

    VkScript(VkApi api, int user, String code) throws VkApi.ApiError {
        this.api = api;
        this.user = user;
        String src = code == null ? "" : code;
        Matcher m = TOKEN.matcher(src);
        for (int at = 0; at < src.length(); ) {
            if (!m.region(at, src.length()).lookingAt()) throw new VkApi.ApiError(12, "Unable to compile code: unexpected symbol at " + at);
            if (m.group(1) != null) t.add(m.group(1));
            at = m.end();
        }
    }

    Object run() throws Exception {
        try {
            while (p < t.size() && !returned) statement(true);
        } catch (IndexOutOfBoundsException | IllegalStateException e) {
            throw new VkApi.ApiError(12, "Unable to compile code: " + e.getMessage());
        }
        return result;
    }

    private String peek() { return p < t.size() ? t.get(p) : ""; }

    private String next() { return t.get(p++); }

    private void expect(String s) {
        if (!next().equals(s)) throw new IllegalStateException("'" + s + "' expected at token " + (p - 1));
    }

    private void end() { if (peek().equals(";")) p++; }

    private static boolean isName(String s) { return !s.isEmpty() && (Character.isLetter(s.charAt(0)) || s.charAt(0) == '_' || s.charAt(0) == '$'); }

    /** Runs one statement, or only parses it when on is false. */
    private void statement(boolean on) throws Exception {
        on &= !returned;
        String s = peek();
        if (s.equals("{")) {
            p++;
            while (!peek().equals("}")) statement(on);
            p++;
        } else if (s.equals(";")) {
            p++;
        } else if (s.equals("var")) {
            p++;
            String name = next();
            Object v = null;
            if (peek().equals("=")) { p++; v = expr(on); }
            if (on) vars.put(name, v);
            end();
        } else if (s.equals("if")) {
            p++;
            expect("(");
            boolean c = truthy(expr(on));
            expect(")");
            statement(on && c);
            if (peek().equals("else")) { p++; statement(on && !c); }
        } else if (s.equals("while")) {
            p++;
            int start = p;
            while (true) {
                p = start;
                expect("(");
                boolean c = on && !returned && truthy(expr(on));
                expect(")");
                statement(c);
                if (!c) break;
                // Only loop iterations are counted here, shared by all loops of one script.
                // Straight-line work and API calls don't add to this count.
                if (++steps > 10000) throw new VkApi.ApiError(13, "Runtime error occurred during code invocation: too many operations");
            }
        } else if (s.equals("return")) {
            p++;
            Object v = expr(on);
            end();
            if (on) { result = v; returned = true; }
        } else if (isName(s) && isAssignment()) {
            assign(on);
            end();
        } else {
            expr(on);
            end();
        }
    }

    private boolean isAssignment() throws Exception {
        int save = p;
        p++;
        while (peek().equals(".") || peek().equals("[")) {
            if (next().equals(".")) p++;
            else { expr(false); expect("]"); }
        }
        boolean yes = peek().equals("=");
        p = save;
        return yes;
    }

    private void assign(boolean on) throws Exception {
        String name = next();
        List<Object> keys = new ArrayList<>();
        while (!peek().equals("=")) {
            if (next().equals(".")) keys.add(next());
            else { keys.add(expr(on)); expect("]"); }
        }
        p++;
        Object v = expr(on);
        if (!on) return;
        if (keys.isEmpty()) { vars.put(name, v); return; }
        Object box = vars.get(name);
        for (int i = 0; i < keys.size() - 1; i++) box = member(box, keys.get(i));
        Object key = keys.get(keys.size() - 1);
        if (box instanceof JSONArray && key instanceof String && keys.size() == 1) {
            box = new JSONObject();  // like VK, naming a field of an array turns it into an object
            vars.put(name, box);
        }
        if (box instanceof JSONArray) ((JSONArray) box).put(((Number) key).intValue(), v == null ? JSONObject.NULL : v);
        else if (box instanceof JSONObject) ((JSONObject) box).put(String.valueOf(key), v == null ? JSONObject.NULL : v);
        else throw new VkApi.ApiError(13, "Runtime error occurred during code invocation: cannot set " + key);
    }

    // expression levels: || && (== !=) (< > <= >=) (+ -) (* / %) unary postfix primary

    private Object expr(boolean on) throws Exception {
        Object a = and(on);
        while (peek().equals("||")) { p++; boolean l = truthy(a); Object b = and(on && !l); a = l || truthy(b); }
        return a;
    }

    private Object and(boolean on) throws Exception {
        Object a = equality(on);
        while (peek().equals("&&")) { p++; boolean l = truthy(a); Object b = equality(on && l); a = l && truthy(b); }
        return a;
    }

    private Object equality(boolean on) throws Exception {
        Object a = relation(on);
        while (peek().equals("==") || peek().equals("!=")) {
            boolean eq = next().equals("==");
            Object b = relation(on);
            a = on && (equal(a, b) == eq);
        }
        return a;
    }

    private Object relation(boolean on) throws Exception {
        Object a = additive(on);
        while (Arrays.asList("<", ">", "<=", ">=").contains(peek())) {
            String op = next();
            Object b = additive(on);
            if (!on) continue;
            int c = Double.compare(num(a), num(b));
            a = op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
        }
        return a;
    }

    private Object additive(boolean on) throws Exception {
        Object a = multiplicative(on);
        while (peek().equals("+") || peek().equals("-")) {
            String op = next();
            Object b = multiplicative(on);
            if (!on) continue;
            if (op.equals("+") && (a instanceof JSONArray || b instanceof JSONArray)) {
                JSONArray sum = new JSONArray();
                for (Object part : new Object[]{a, b})
                    if (part instanceof JSONArray) for (int i = 0; i < ((JSONArray) part).length(); i++) sum.put(((JSONArray) part).get(i));
                a = sum;
            } else if (op.equals("+") && (a instanceof String || b instanceof String)) {
                a = text(a) + text(b);
            } else a = arithmetic(op, a, b);
        }
        return a;
    }

    private Object multiplicative(boolean on) throws Exception {
        Object a = unary(on);
        while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
            String op = next();
            Object b = unary(on);
            if (on) a = arithmetic(op, a, b);
        }
        return a;
    }

    private Object unary(boolean on) throws Exception {
        if (peek().equals("!")) { p++; Object v = unary(on); return on && !truthy(v); }
        if (peek().equals("-")) { p++; Object v = unary(on); return on ? arithmetic("-", 0L, v) : null; }
        return postfix(on);
    }

    private Object postfix(boolean on) throws Exception {
        Object v = primary(on);
        while (peek().equals(".") || peek().equals("[")) {
            if (next().equals("[")) {
                Object k = expr(on);
                expect("]");
                v = on ? member(v, k) : null;
            } else {
                String name = next();
                // Only push runs as a method. Any other name after a dot, such as VKScript's pop
                // or shift, is read as a field, which gives null on arrays. A following `(...)` is
                // not taken as its call.
                if (name.equals("push") && peek().equals("(")) {
                    p++;
                    Object item = expr(on);
                    expect(")");
                    if (on && v instanceof JSONArray) { ((JSONArray) v).put(item == null ? JSONObject.NULL : item); v = (long) ((JSONArray) v).length(); }
                } else v = on ? member(v, name) : null;
            }
        }
        return v;
    }

    private Object primary(boolean on) throws Exception {
        String s = next();
        if (s.equals("(")) { Object v = expr(on); expect(")"); return v; }
        if (s.equals("[")) {
            JSONArray a = new JSONArray();
            while (!peek().equals("]")) { Object v = expr(on); a.put(v == null ? JSONObject.NULL : v); if (peek().equals(",")) p++; }
            p++;
            return a;
        }
        if (s.equals("{")) {
            JSONObject o = new JSONObject();
            while (!peek().equals("}")) {
                String k = next();
                expect(":");
                Object v = expr(on);
                if (v != null) o.put(k.startsWith("\"") || k.startsWith("'") ? unquote(k) : k, v);
                if (peek().equals(",")) p++;
            }
            p++;
            return o;
        }
        if (s.startsWith("\"") || s.startsWith("'")) return unquote(s);
        if (Character.isDigit(s.charAt(0))) return s.contains(".") ? (Object) Double.parseDouble(s) : (Object) Long.parseLong(s);
        if (s.equals("true") || s.equals("false")) return Boolean.parseBoolean(s);
        if (s.equals("null")) return null;
        if (s.equals("API")) {
            expect(".");
            String method = next();
            expect(".");
            method += "." + next();
            expect("(");
            Object arg = peek().equals(")") ? new JSONObject() : expr(on);
            expect(")");
            return on ? callApi(method, arg) : null;
        }
        if (!isName(s)) throw new IllegalStateException("unexpected '" + s + "'");
        // The only function calls parsed are `API.*` calls. A name followed by `(` reads as a
        // variable, null when unset, and the parenthesised part then runs as a separate statement.
        // VKScript helpers such as `parseInt("5")` therefore quietly give null, and an unset
        // variable is null rather than an error.
        return vars.get(s);
    }

    private Object callApi(String method, Object arg) throws Exception {
        if (++calls > 25) throw new VkApi.ApiError(13, "Runtime error occurred during code invocation: Too many API calls");
        Map<String, String> params = new LinkedHashMap<>();
        if (arg instanceof JSONObject)
            for (Iterator<String> k = ((JSONObject) arg).keys(); k.hasNext(); ) {
                String key = k.next();
                params.put(key, text(((JSONObject) arg).get(key)));
            }
        try {
            return api.call(method, params, user);
        } catch (VkApi.ApiError e) {
            return false;  // as VK: a failed call inside execute gives false
        }
    }

    private static Object member(Object v, Object key) {
        if (key.equals("length")) {
            if (v instanceof JSONArray) return (long) ((JSONArray) v).length();
            if (v instanceof String) return (long) ((String) v).length();
        }
        Object r = null;
        if (v instanceof JSONObject) r = ((JSONObject) v).opt(String.valueOf(key));
        if (v instanceof JSONArray && key instanceof Number) r = ((JSONArray) v).opt(((Number) key).intValue());
        return r == JSONObject.NULL ? null : r;
    }

    private static String unquote(String s) {
        // Only `\n` becomes a line break. Every other backslash pair keeps just its second
        // character, so `\t` gives a plain `t`.
        return s.substring(1, s.length() - 1).replaceAll("\\\\n", "\n").replaceAll("\\\\(.)", "$1");
    }

    private static boolean truthy(Object v) {
        if (v == null || v == JSONObject.NULL || Boolean.FALSE.equals(v) || "".equals(v)) return false;
        return !(v instanceof Number) || ((Number) v).doubleValue() != 0;
    }

    private static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    private static double num(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        try { return Double.parseDouble(String.valueOf(v)); } catch (NumberFormatException e) { return 0; }
    }

    private static Object arithmetic(String op, Object a, Object b) {
        double x = num(a), y = num(b);
        double r = op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : op.equals("/") ? x / y : x % y;
        return r == Math.rint(r) && !Double.isInfinite(r) ? (Object) (long) r : (Object) r;
    }

    /** A value as a request parameter: integral numbers without ".0", arrays as comma lists. */
    private static String text(Object v) throws Exception {
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        if (v instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((JSONArray) v).length(); i++) sb.append(i > 0 ? "," : "").append(text(((JSONArray) v).get(i)));
            return sb.toString();
        }
        return String.valueOf(v);
    }
}
