// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.parser;

import armrlang.api.*;
import armrlang.api.core.ArmrApp;
import armrlang.api.core.ArmrRuleType;
import armrlang.java.ArmrPrimitives;
import armrlang.java.InvalidArmrAppException;
import armrlang.java.InvalidArmrSyntaxError;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads ARMR text: app+ where app = 'app' STRING '{' item* '}', item = KEY ':' value | RULETYPE STRING '{' item* '}',
 * value = STRING | INT | FLOAT | true | false | WORD | '[' item* ']' | '{' item* '}'. Commas optional, '#' comments.
 */
public class StringArmrAppReader {
  /**
   * A recursive-descent reader with one shared cursor p: readApps resets it and calls item until
   * ws returns 0 at the end, and item builds plain values, key: value pairs, apps or typed rules.
   * Errors report a line and column derived from p.
   */
  private final String s;
  private int p;

  public StringArmrAppReader(String text) { s = text == null ? "" : text; }

  public List<ArmrApp> readApps() throws IOException {
    p = 0;
    List<ArmrApp> apps = new ArrayList<>();
    while (ws() != 0) {
      if (!(item() instanceof ArmrApp app)) throw syntax("expected app \"name\" { ... }");
      apps.add(app);
    }
    if (apps.isEmpty()) throw new InvalidArmrAppException("The text contains no ARMR app");
    return apps;
  }

  private ArmrObject item() {
    ArmrObject v = value();
    char c = ws();
    if (c == ':' && !(v instanceof ArmrList)) {
      p++;
      return new ArmrNamedValue(new ArmrConstant(v.toString()), value());
    }
    if (c != '"' || !(v instanceof ArmrConstant)) return v;
    ArmrString name = (ArmrString) value();
    if (ws() != '{') throw syntax("expected '{'");
    List<ArmrObject> body = items();
    try {
      if (v.toString().equals("app")) return new ArmrApp(name, body);
      return ArmrPrimitives.enumOf(ArmrRuleType.class, v).create(name, ArmrRecord.map(v.toString(), new ArmrList(body)));
    } catch (IllegalArgumentException | InvalidArmrAppException e) {
      throw new InvalidArmrAppException(v + " " + ArmrRecord.lit(name) + ": " + e.getMessage());
    }
  }

  private List<ArmrObject> items() {
    char close = s.charAt(p++) == '[' ? ']' : '}';
    List<ArmrObject> l = new ArrayList<>();
    for (char c = ws(); c != close; c = ws()) {
      if (c == 0) throw syntax("missing '" + close + "'");
      l.add(item());
      if (ws() == ',') p++;
    }
    p++;
    return l;
  }

  private ArmrObject value() {
    char c = ws();
    if (c == '"') return string();
    if (c == '[' || c == '{') return new ArmrList(items());
    int start = p;
    while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || "_.-".indexOf(s.charAt(p)) >= 0)) p++;
    String t = s.substring(start, p);
    try {
      if (t.matches("-?\\d+")) return new ArmrInteger(Integer.parseInt(t));
    } catch (NumberFormatException e) {
      p = start;
      throw syntax("integer out of range");
    }
    if (t.matches("-?\\d+\\.\\d+")) return new ArmrFloat(t);
    if (t.equals("true") || t.equals("false")) return ArmrBoolean.of(t.equals("true"));
    if (t.matches("[A-Za-z_][A-Za-z0-9_.-]*")) return new ArmrConstant(t);
    p = start;
    throw syntax(c == 0 ? "unexpected end of text" : "unexpected '" + (t.isEmpty() ? String.valueOf(c) : t) + "'");
  }

  private ArmrString string() {
    StringBuilder b = new StringBuilder();
    for (p++; p < s.length() && s.charAt(p) != '"'; p++) {
      char c = s.charAt(p);
      if (c == '\\' && ++p < s.length()) c = switch (s.charAt(p)) { case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; default -> s.charAt(p); };
      b.append(c);
    }
    if (p++ >= s.length()) throw syntax("unterminated string");
    return new ArmrString(b.toString());
  }

  private char ws() {
    while (p < s.length() && (Character.isWhitespace(s.charAt(p)) || s.charAt(p) == '#')) {
      if (s.charAt(p) == '#') while (p < s.length() && s.charAt(p) != '\n') p++;
      else p++;
    }
    return p < s.length() ? s.charAt(p) : 0;
  }

  private InvalidArmrSyntaxError syntax(String message) {
    int line = 1, col = 1;
    // col restarts at 0 on a newline so the loop's col++ makes the next character column 1.
    for (int i = 0; i < Math.min(p, s.length()); i++, col++) if (s.charAt(i) == '\n') { line++; col = 0; }
    return new InvalidArmrSyntaxError("ARMR syntax error at line " + line + ", column " + col + ": " + message);
  }
}
