/*
 * Reads and writes one Gson JsonElement through Gson's built-in element adapter, turning checked
 * stream failures on read into Gson's unchecked exceptions.
 */
package app.json;

import java.io.EOFException;
import java.io.IOException;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;

import com.google.gson.internal.bind.TypeAdapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

public final class JsonElements {

    /**
     * peek reads the first token, so an EOF there means there was no content at all. An EOF after
     * peek succeeded means truncated input and becomes a parse error. Malformed syntax and bad
     * numbers become JsonParseException; other I/O errors become JsonIOException.
     */
    public static JsonElement read(JsonReader reader) {
        boolean isEmpty = true;
        try {
            reader.peek();
            isEmpty = false;
            return TypeAdapters.JSON_ELEMENT.read(reader);
        } catch (EOFException e) {
            // An empty document yields JsonNull instead of an error.
            if (isEmpty) {
                return JsonNull.INSTANCE;
            }
            throw new JsonParseException(e);
        } catch (MalformedJsonException e) {
            throw new JsonParseException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new JsonParseException(e);
        }
    }

    /**
     * Unlike read, I/O errors pass to the caller unchanged.
     */
    public static void write(JsonElement src, JsonWriter writer) throws IOException {
        TypeAdapters.JSON_ELEMENT.write(writer, src);
    }
}
