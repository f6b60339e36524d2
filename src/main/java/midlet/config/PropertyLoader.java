/*
 * Parses a classpath resource in the Java .properties text format into a Hashtable of string keys
 * and values. load opens the resource and closes it in a finally block. loadStream reads it line
 * by line through readLine, joins continued lines using isContinued, splits each line into key and
 * value, and passes both through unescape. A later duplicate key replaces the earlier one.
 */
package midlet.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public final class PropertyLoader {

  private Hashtable properties = new Hashtable();

  public PropertyLoader() {
  }

  public final void load(String filename) throws IOException {
      InputStream inStream = getClass().getResourceAsStream(filename);
      try {
        loadStream(inStream);
      }
      finally {
        inStream.close();
      }
  }

  public final String get(String key) {
    return (String) properties.get(key);
  }

  private void loadStream(InputStream inStream) throws IOException {
    // Uses the platform default encoding.
    InputStreamReader in = new InputStreamReader(inStream);
    String line;

    while((line = readLine(in)) != null) {
      // Blank lines, whitespace-only lines, and lines whose first non-blank character is # or !
      // are skipped.
      if (line.length() == 0) {
        continue;
      }
      int limit = line.length();
      int start = 0;
      while (start < limit && " \t\r\n\f".indexOf(line.charAt(start)) != -1) {
        start++;
      }
      if (start == limit) {// line holds only whitespace
        continue;
      }
      char firstChar = line.charAt(start);
      if (firstChar == '#' || firstChar == '!') {
        continue;
      }
      // An odd run of trailing backslashes joins the next line. The last backslash is dropped and
      // the next line's leading whitespace removed, so "a=b\" followed by "  c" gives "a=bc". End
      // of input counts as an empty line.
      while (isContinued(line)) {
        String nextLine = readLine(in);
        if (nextLine == null) {
          nextLine = "";
        }
        String loppedLine = line.substring(0, limit - 1);
        int startIndex = 0;
        while (startIndex < nextLine.length() && " \t\r\n\f".indexOf(nextLine.charAt(startIndex)) != -1) {
          startIndex++;
        }
        String nextLineRemainder = nextLine.substring(startIndex, nextLine.length());
        line = new StringBuffer(loppedLine).append(nextLineRemainder).toString();
        limit = line.length();
      }
      // find the end of the key, skipping escaped characters
      int keyLen;
      // A backslash skips the character after it, so in "a\:b=c" the colon stays in the key.
      for (keyLen = start; keyLen < limit; keyLen++) {
        char c = line.charAt(keyLen);
        if (c == '\\') {
          keyLen++;
        }
        else if ("=: \t\r\n\f".indexOf(c) != -1) {
          break;
        }
      }
      // The value starts after whitespace, at most one = or :, and more whitespace. Both "k = v"
      // and "k v" give the value "v".
      int valueStart = keyLen;
      while (valueStart < limit && " \t\r\n\f".indexOf(line.charAt(valueStart)) != -1) {
        valueStart++;
      }
      if (valueStart < limit && "=:".indexOf(line.charAt(valueStart)) != -1) {
        valueStart++;
      }
      while (valueStart < limit && " \t\r\n\f".indexOf(line.charAt(valueStart)) != -1) {
        valueStart++;
      }
      String firstPart = line.substring(start, keyLen);
      // A key that runs to the line end gets an empty value.
      String secondPart = keyLen < limit ? line.substring(valueStart, limit) : "";
      firstPart = unescape(firstPart);
      secondPart = unescape(secondPart);
      properties.put(firstPart, secondPart);
    }
  }

  private static boolean isContinued(String line) {
    int slashCount = 0;
    int index = line.length() - 1;
    while (index >= 0 && line.charAt(index--) == '\\') {
      slashCount++;
    }
    // Two trailing backslashes are an escaped backslash, not a continuation.
    return (slashCount % 2 == 1);
  }

  private static String unescape(String str) {
    int len = str.length();
    StringBuffer outBuffer = new StringBuffer(len);
    int idx = 0;
    while (idx < len) {
      char aChar = str.charAt(idx++);
      if (aChar == '\\') {
        aChar = str.charAt(idx++);
        if (aChar == 'u') {
          int value = 0;
          for (int i = 0; i < 4; i++) {
            aChar = str.charAt(idx++);
            switch (aChar) {
              case '0':
              case '1':
              case '2':
              case '3':
              case '4':
              case '5':
              case '6':
              case '7':
              case '8':
              case '9':
                value = (value << 4) + aChar - '0';
                break;
              case 'a':
              case 'b':
              case 'c':
              case 'd':
              case 'e':
              case 'f':
                value = (value << 4) + 10 + aChar - 'a';
                break;
              case 'A':
              case 'B':
              case 'C':
              case 'D':
              case 'E':
              case 'F':
                value = (value << 4) + 10 + aChar - 'A';
                break;
              default:
                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");

            }
          }
          outBuffer.append( (char) value);
        }
        else {
          // Other escaped characters stand for themselves, so \= gives =.
          if (aChar == 't') aChar = '\t';
          else if (aChar == 'r') aChar = '\r';
          else if (aChar == 'n') aChar = '\n';
          else if (aChar == 'f') aChar = '\f';
          outBuffer.append(aChar);
        }
      }
      else {
        outBuffer.append(aChar);
      }
    }
    return outBuffer.toString();
  }

  private static String readLine(Reader reader) throws IOException {
    int read = reader.read();
    if (read < 0) {
      return null;
    }
    StringBuffer result = new StringBuffer();
    // Stops at \n and drops every \r, so CRLF and LF endings read alike. A last line without a
    // newline is still returned.
    for (; read >= 0 && read != '\n'; read = reader.read()) {
      if (read != '\r') {
        result.append((char) read);
      }
    }
    return result.toString();
  }
}
