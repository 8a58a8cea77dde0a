/*
 * Single-method contract that turns a value of type T into one of type R.
 */
package converter;

public interface Converter<T, R> {

    public abstract R convert(T value);
}
