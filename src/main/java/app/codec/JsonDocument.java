package app.codec;

import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JSON file opened for reading and editing by path. Paths start at the root "$" and go down
 * by ".name" and "[index]" steps, as in "$.users[0].name". select makes a node the current one;
 * currentValue, size, setValue and insertField act on it. Jackson parses and writes the text.
 */
public class JsonDocument {
  /** Value type: the value is a string. Any other type takes the value as JSON text. */
  public static final int TYPE_STRING = 2;
  /** Insert position: after the last field of the current object. */
  public static final int INSERT_LAST = 3;

  private static final Pattern STEP = Pattern.compile("\\.([^.\\[]+)|\\[(\\d+)\\]");

  private boolean strict;
  private String path;
  private JsonMapper mapper;
  private JsonNode root;
  private JsonNode current;
  private JsonNode currentParent;
  private Object currentKey;
  private JsonNode foundParent;
  private Object foundKey;

  /** Strict: plain JSON and nothing after it. Otherwise comments, single quotes, bare names and trailing commas pass. */
  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  public void open(String path) {
    this.path = path;
  }

  public void parse() throws IOException {
    JsonMapper.Builder builder = JsonMapper.builder();
    if (strict)
      builder.enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION);
    else
      builder.enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_SINGLE_QUOTES,
          JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_TRAILING_COMMA);
    mapper = builder.build();
    root = mapper.readTree(new File(path));
  }

  public boolean hasPath(String path) {
    return find(path) != null;
  }

  /** Makes the node at the path the current one; none when the path leads nowhere. */
  public void select(String path) {
    current = find(path);
    currentParent = foundParent;
    currentKey = foundKey;
  }

  public void deselect() {
    current = null;
    currentParent = null;
    currentKey = null;
  }

  /** The JSON text of the current node: a string comes with its quotes. */
  public String currentValue() {
    return current == null ? null : current.toString();
  }

  /** The number of entries of the current node, or of the root when none is selected. */
  public int size() {
    return current != null ? current.size() : root.size();
  }

  /** Replaces the current node by the value. */
  public void setValue(String value, int type) throws IOException {
    JsonNode node = toNode(value, type);
    if (currentParent == null)
      root = node;
    else if (currentKey instanceof Integer)
      ((ArrayNode) currentParent).set((Integer) currentKey, node);
    else
      ((ObjectNode) currentParent).set((String) currentKey, node);
    current = node;
  }

  /** Adds a field to the current object; a field of that name is replaced where it stands. */
  public void insertField(String name, String value, int type, int position) throws IOException {
    if (position != INSERT_LAST)
      throw new IllegalArgumentException("Unsupported insert position: " + position);
    ((ObjectNode) current).set(name, toNode(value, type));
  }

  public String toText() {
    return root.toString();
  }

  public void close() {
    deselect();
    root = null;
    mapper = null;
  }

  private JsonNode toNode(String value, int type) throws IOException {
    return type == TYPE_STRING ? TextNode.valueOf(value) : mapper.readTree(value);
  }

  private JsonNode find(String path) {
    foundParent = null;
    foundKey = null;
    if (root == null || path == null || !path.startsWith("$"))
      return null;
    JsonNode node = root;
    Matcher step = STEP.matcher(path);
    int end = 1;
    while (node != null && end < path.length() && step.find(end) && step.start() == end) {
      foundParent = node;
      foundKey = step.group(1) != null ? step.group(1) : Integer.valueOf(step.group(2));
      node = step.group(1) != null ? node.get(step.group(1)) : node.get(Integer.parseInt(step.group(2)));
      end = step.end();
    }
    return end == path.length() ? node : null;
  }
}
