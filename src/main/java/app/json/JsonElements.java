package app.json;

import java.io.EOFException;
import java.io.IOException;

import app.task2.JsonElement;
import app.task2.JsonIoException;
import app.task2.JsonNull;
import app.task2.JsonParseException;

import jsonbind.TypeAdapters;

import jsonstream.JsonReader2;
import jsonstream.JsonWriter;
import jsonstream.MalformedJsonException;

public final class JsonElements {

    /**
     * Returns JsonNull for an empty document. Any other end-of-input, malformed text or bad number
     * becomes a JsonParseException, and other I/O failures become a JsonIoException.
     */
    public static JsonElement read(JsonReader2 reader) {
        boolean isEmpty = true;
        try {
            // The peek must come before isEmpty is cleared, so an EOFException here means there
            // was no token at all, while a later one means the document was cut short.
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
            throw new JsonIoException(e);
        } catch (NumberFormatException e) {
            throw new JsonParseException(e);
        }
    }

    public static void write(JsonElement src, JsonWriter writer) throws IOException {
        TypeAdapters.JSON_ELEMENT.write(writer, src);
    }
}
