/*
 * Callback interface that turns a file name into an object; the meaning of the returned object is
 * left to implementations.
 */
package ini;

public interface Resolver {
    Object resolve(String fileName);
}
