package de.ralvoria.bedwars.libraries.com.google.gson;

import de.ralvoria.bedwars.libraries.com.google.gson.internal.bind.JsonTreeReader;
import de.ralvoria.bedwars.libraries.com.google.gson.internal.bind.JsonTreeWriter;
import de.ralvoria.bedwars.libraries.com.google.gson.stream.JsonReader;
import de.ralvoria.bedwars.libraries.com.google.gson.stream.JsonToken;
import de.ralvoria.bedwars.libraries.com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Converts Java objects to and from JSON.
 */
public abstract class TypeAdapter<T> {

  /**
   * Writes one JSON value (an array, object, string, number, boolean or null) for {@code value}.
   *
   * @param value the Java object to write. May be null.
   */
  public abstract void write(JsonWriter out, T value) throws IOException;

  /**
   * Converts {@code value} to a JSON document and writes it to {@code out}.
   *
   * @param value the Java object to convert. May be null.
   */
  public final void toJson(Writer out, T value) throws IOException {
    // The writer is neither flushed nor closed here; out stays owned by the caller.
    JsonWriter writer = new JsonWriter(out);
    write(writer, value);
  }

  /**
   * Wraps this type adapter so that it tolerates nulls: a null value is written as
   * JSON null, and a JSON null is read as null without calling this adapter.
   */
  public final TypeAdapter<T> nullSafe() {
    // Every call returns a new wrapper around this adapter.
    return new TypeAdapter<T>() {
      @Override
      public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
          out.nullValue();
        } else {
          TypeAdapter.this.write(out, value);
        }
      }
      @Override
      public T read(JsonReader reader) throws IOException {
        // Only a JSON null token is consumed here. Any other token is left for the wrapped adapter
        // to read.
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull();
          return null;
        }
        return TypeAdapter.this.read(reader);
      }
    };
  }

  /**
   * Converts {@code value} to a JSON document.
   *
   * @param value the Java object to convert. May be {@code null}.
   */
  public final String toJson(T value) {
    StringWriter stringWriter = new StringWriter();
    try {
      toJson(stringWriter, value);
    } catch (IOException e) {
      throw new AssertionError(e); // No I/O writing to a StringWriter.
    }
    return stringWriter.toString();
  }

  /**
   * Converts {@code value} to a JSON tree.
   *
   * @param value the Java object to convert. May be {@code null}.
   * @return the converted JSON tree.
   */
  public final JsonElement toJsonTree(T value) {
    try {
      // The value is built as an in-memory tree. Any IOException is rethrown unchecked as
      // JsonIOException.
      JsonTreeWriter jsonWriter = new JsonTreeWriter();
      write(jsonWriter, value);
      return jsonWriter.get();
    } catch (IOException e) {
      throw new JsonIOException(e);
    }
  }

  /**
   * Reads one JSON value (an array, object, string, number, boolean or null)
   * and converts it to a Java object. Returns the converted object.
   *
   * @return the converted Java object. May be null.
   */
  public abstract T read(JsonReader in) throws IOException;

  /**
   * Converts the JSON document in {@code in} to a Java object.
   *
   * @return the converted Java object. May be {@code null}.
   */
  public final T fromJson(Reader in) throws IOException {
    // Exactly one JSON value is read, and the reader is not closed.
    JsonReader reader = new JsonReader(in);
    return read(reader);
  }

  /**
   * Converts the JSON document in {@code json} to a Java object.
   *
   * @return the converted Java object. May be {@code null}.
   */
  public final T fromJson(String json) throws IOException {
    // A null json string fails inside StringReader with a NullPointerException.
    return fromJson(new StringReader(json));
  }

  /**
   * Converts the JSON tree in {@code jsonTree} to a Java object.
   *
   * @return the converted Java object. May be {@code null}.
   */
  public final T fromJsonTree(JsonElement jsonTree) {
    try {
      // The tree is read through the streaming API. Any IOException is rethrown unchecked as
      // JsonIOException.
      JsonReader jsonReader = new JsonTreeReader(jsonTree);
      return read(jsonReader);
    } catch (IOException e) {
      throw new JsonIOException(e);
    }
  }
}
