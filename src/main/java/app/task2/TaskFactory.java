/*
 * Factory contract that turns a JsonParser and a TaskBody<T> into a Task<T>.
 */
package app.task2;

import app.body.TaskBody;

public interface TaskFactory {
    <T> Task<T> create(JsonParser parser, TaskBody<T> body);
}
